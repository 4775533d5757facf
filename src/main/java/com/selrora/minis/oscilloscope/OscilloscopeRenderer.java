/*
 * Renders the oscilloscope with OpenGL ES 1.0 and routes user gestures to the traces and the
 * device link. The constructor creates two sine test channels; onSurfaceChanged then builds the
 * graticule and marker, sets the world-per-pixel zoomScale and starts a background thread that
 * sends range packets whenever the time or channel scales change. Gestures act on
 * Trace.selectedTrace when one is set, otherwise on every channel, and are ignored while paused.
 * Much of the state lives in static fields of Trace and Signal, shared with the drawing and buffer
 * code. The graticule, axisView and sender must be set before the methods that use them.
 */
package com.selrora.minis.oscilloscope;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selrora.minis.Metrics;
import com.selrora.minis.R;
import com.selrora.minis.touch.Vec2;
import com.selrora.minis.utilities.Utils;
import com.selrora.minis.utilities.WindowAverageStat;
import com.selrora.minis.utilities.packet.PacketBuilder;
import com.selrora.minis.utilities.packet.UsbConnectionThread;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OscilloscopeRenderer implements GLSurfaceView.Renderer {

    public static boolean enabled = false;
    public static int bufferSize = 2048;
    public static int triggerPosition = 1024;
    public static int samplingRate = 0;
    public static Trace primaryChannel;
    public static Trace secondaryChannel;
    /**
     * World units per screen pixel, set in onSurfaceChanged as the bounds width divided by the
     * pixel width. Since the bounds are 10 * aspectRatio wide, this equals 10 / height, e.g. 0.01
     * at 1000 px tall.
     */
    private static float zoomScale = 1f;
    Thread senderThread;
    Graticule graticule;
    public Marker marker;
    public UsbConnectionThread sender;
    public PacketBuilder packetBuilder = new PacketBuilder();
    final ArrayList<Trace> channels = new ArrayList<>();
    public TraceConfig state = new TraceConfig();
    public boolean paused = false;
    public OscilloscopeView view;
    float viewOffset = 0f;
    private OscilloscopeGLSurfaceView glView;
    /**
     * Passed to Collections.sort as the cursor ordering.
     */
    private Cursor cursorComparator = new Cursor(-1, -1);
    public DisplayMode displayMode = DisplayMode.ANALOG;
    /**
     * In DIGITAL mode each is fed its channel's last sample, and their results are what the view
     * shows.
     */
    WindowAverageStat primaryAverager = new WindowAverageStat(4);
    WindowAverageStat secondaryAverager = new WindowAverageStat(4);
    long lastPostTime = 0;
    boolean sendPending = false;
    boolean measureEnabled = false;
    long lastUpdateTime = System.currentTimeMillis();
    ArrayList<Cursor> cursors;
    private OscilloscopeAxisSurfaceView axisView;

    OscilloscopeRenderer(OscilloscopeGLSurfaceView glView, OscilloscopeView view) {
        this.glView = glView;
        cursors = new ArrayList<Cursor>();
        this.view = view;
        initChannels();
    }

    // Creates a channel filled with a sine test signal
    private Trace createChannel(float amplitude, float frequency, float cycles, int bufferSize) {
        // timeStep makes the buffer last cycles / frequency seconds: 5.6 cycles at 80 Hz over 4096
        // samples is 0.07 s, about 1.71e-5 s per sample. angleStep puts exactly `cycles` sine
        // periods into the buffer.
        Trace trace = new Trace(this);
        trace.signal = new Signal();
        trace.signal.samples = new float[bufferSize];
        trace.signal.timeStep = cycles / frequency / (bufferSize);
        trace.signal.maxSample = amplitude;
        trace.signal.minSample = -amplitude;
        float angleStep = (float) (cycles * 6.2831853 / (bufferSize));
        for (int i = 0; i < bufferSize; i++) {
            trace.signal.samples[i] = (float) Math.sin(i * angleStep) * amplitude;
        }
        // These Signal fields are static, so each created channel overwrites them for all traces.
        Signal.triggerIndex = bufferSize / 2;
        Signal.lastTimeStep = trace.signal.timeStep;
        Signal.sampleCount = bufferSize;
        trace.updateBuffers();
        return trace;
    }

    private void moveCursor(Cursor cursor, Vec2 pixelPos) {
        view.showCursorMenu(cursor, pixelPos);
    }

    private Trace findChannelAt(Vec2 position) {
        // Only a channel closer than 1, by Utils.nearestCurveDistance, can be returned; the large
        // start value just ensures any real distance replaces it.
        float minDist = 10000;
        Trace nearestChannel = null;

        for (Trace channel : channels) {
            if (!channel.isVisible())
                continue;
            float dist = Utils.nearestCurveDistance(channel, position);
            if (dist < minDist) {
                minDist = dist;
                nearestChannel = channel;
            }
        }

        if (minDist < 1) {
            // Returning null for the already selected trace makes selectChannel toggle: tapping it
            // again clears the selection.
            if (nearestChannel == Trace.selectedTrace) {
                return null;
            }
            return nearestChannel;
        }

        return null;
    }

    private void refreshView() {

    }

    private void updateNavigation() {
        if (primaryChannel == null)
            return;

        if (primaryChannel.getSignal() == null)
            return;

        float bufferDuration = primaryChannel.getSignal().timeStep * primaryChannel.getSignal().samples.length;
        // This is the primary buffer's full duration. The range passed below is ten time-scale
        // divisions wide, matching the 10-column grid.
        float windowCentre = bufferDuration / 2 - Trace.getHorizontalScroll() / Trace.aspectRatio * Trace.getHorizontalScale();
        float windowEnd = windowCentre + Trace.getHorizontalScale() * 5;
        if (view.bufferNavigatorView != null) {
            view.bufferNavigatorView.setWindow(bufferDuration, windowCentre - Trace.getHorizontalScale() * 5, windowEnd);
        } else {
            Log.e("OscilloscopeGLRenderer", "NAV VIEW NULL");
        }

    }

    private void updateAxis() {
        // ch1 is the first visible channel. ch2 stays the selected trace unless none is selected,
        // which gives the second visible channel, or the selected trace is ch1 itself, which lets
        // each later visible channel overwrite it.
        Trace ch1 = null;
        Trace ch2 = Trace.selectedTrace;
        for (Trace channel : channels) {
            if (channel.isVisible()) {
                if (ch1 == null) {
                    ch1 = channel;
                    continue;
                }
                if (ch2 == null || (ch1 == Trace.selectedTrace)) {
                    ch2 = channel;
                    continue;
                }
            }
        }
        axisView.setChannels(ch1, ch2);
    }

    private void sortCursors() {
        try {
            // Locks on the list so each cursor's screen position and sampled values are refreshed,
            // then sorted, in one step; any exception is printed and the remaining steps are
            // skipped.
            synchronized (cursors) {
                for (Cursor cursor : cursors) {
                    cursor.updateFromTransform(graticule);
                    cursor.sampleChannels(channels);
                }
                Collections.sort(cursors, cursorComparator);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initChannels() {
        if (channels.size() > 1) {
            return;
        } else if (channels.size() > 1) {
            return;
        }
        // Both channels are built with 4096 samples and the trigger at the middle; the statics are
        // set again after creation, where createChannel also sets them.
        Trace.traceCount = 0;

        Signal.triggerIndex = 2048;
        Signal.sampleCount = 4096;

        channels.add(createChannel(2f, 80f, 5.6f, 4096));
        channels.add(createChannel(1.8f, 100f, 7f, 4096));

        Signal.triggerIndex = 2048;
        Signal.sampleCount = 4096;
        primaryChannel = channels.get(0);
        secondaryChannel = channels.get(1);
        primaryChannel.setName("CH 1");
        secondaryChannel.setName("CH 2");
        primaryChannel.channelId = 1001;
        secondaryChannel.channelId = 1002;
        // Trigger settings sent by the packet builder start out targeting CH 1.
        state.trace = primaryChannel;
    }

    void advance() {
        if (paused) return;
        if (Trace.selectedTrace != null) {
            Trace.selectedTrace.commitPending();
        } else {
            for (Trace channel : channels) {
                channel.commitPending();
            }
        }
        refreshView();
    }

    void scroll(float v) {
        if (paused) return;
        if (Trace.selectedTrace != null) {
            // The pixel distance is negated and turned into world units with zoomScale before
            // being applied as an offset.
            Trace.selectedTrace.addOffset(-v * zoomScale);
        } else {
            for (Trace channel : channels) {
                channel.addOffset(-v * zoomScale);
            }
        }
    }

    public void zoom(float ratioX, float ratioY) {
        if (paused) return;
        // Ratios outside 0.2..15 are dropped, not clamped: a ratio of 0.1 leaves every channel
        // unchanged.
        if (ratioX < 0.2 || ratioX > 15 || ratioY < 0.2 || ratioY > 15) return;
        if (Trace.selectedTrace != null) {
            Trace.selectedTrace.zoom(ratioX, ratioY);
        } else {
            for (Trace channel : channels) {
                channel.zoom(ratioX, ratioY);
            }
        }
        refreshView();
    }

    public void dragChannels(Vec2 pos) {
        pos = graticule.pixelToWorld(pos);
        for (Trace channel : channels) {
            // Anchors are kept relative to each channel's vertical offset and to the horizontal
            // scroll, so later zooms pivot on the touched point.
            channel.zoomAnchorY = pos.getY() - channel.getVerticalOffset();
        }
        Trace.zoomAnchorX = pos.getX() - Trace.getHorizontalScroll();
    }

    void setAxisView(OscilloscopeAxisSurfaceView view) {
        this.axisView = view;
        this.axisView.setCursors(cursors);

    }

    void removeCursor(Cursor cursor) {
        cursors.remove(cursor);
    }

    void highlightChannel(Trace trace) {
        view.highlightChannel(trace);
    }

    Cursor placeCursor(Vec2 pos) {
        // An existing cursor within 50 px opens its menu and null is returned; otherwise a new
        // cursor is stored with both its trace time and its pixel x.
        Cursor nearCursor = findCursorNear(pos.getX());
        if (nearCursor != null) {
            moveCursor(nearCursor, pos);
            return null;
        } else {
            Cursor cursor = new Cursor(graticule.toScaledWorld(pos).getX(), pos.getX());
            cursors.add(cursor);
            Log.d("OscilloscopeGLRenderer", "time: " + cursor.time);
            redraw();
            Metrics.recordEvent("cursor", "A");
            return cursor;
        }
    }

    public void refresh() {
        refreshView();
        updateAxis();
        sortCursors();
        updateNavigation();
    }

    void scaleTimebase(float scale) {
        if (paused) return;
        Trace.scaleTime(scale *  zoomScale);
        refreshView();
        updateNavigation();
    }

    enum DisplayMode {ANALOG, DIGITAL, XY;}

    public void redraw() {
        switch (displayMode) {
            case ANALOG:
                refresh();
                view.requestRenders();
                break;
            case DIGITAL:
                // The window of 5 is set on each DIGITAL redraw; then the averaged readout is
                // posted to the UI thread, which view.post runs on, only when both channels exist.
                Trace.setWindow(5);
                boolean dualChannels = primaryChannel != null & secondaryChannel != null;
                // post averaged readings to the view at most every 250 ms
                if (dualChannels && System.currentTimeMillis() -250 > lastPostTime) {
                    lastPostTime = System.currentTimeMillis();
                    view.post
                        (new Runnable() {
                            @Override
                            public void run() {
                            view.setVoltageChannels
                            (
                                primaryAverager.update(primaryChannel.getSignal().lastSample),
                                secondaryAverager.update(secondaryChannel.getSignal().lastSample)
                            );
                            }
                        });
                }
                break;
            case XY:
            refresh();
            if (glView != null) glView.requestRender();
                break;
            default:
                break;
        }
    }

    public void scrollTriggerLevel(float diff) {
        if (paused) return;
        // A pixel drag becomes world units via zoomScale and then volts via the trigger trace's
        // display scale: 100 px at zoomScale 0.01 and scale 0.5 raises the level by 0.5. The new
        // level is then sent to the device.
        state.level += diff * zoomScale * state.trace.getDisplayScale();
        redraw();
        sender.writeBytes(packetBuilder.buildChannelPacket(state));
    }

    void selectChannel(Vec2 pos) {
        Trace.selectedTrace = findChannelAt(graticule.pixelToWorld(pos));
        refresh();
    }

    Cursor findCursorNear(float pixel) {
        try {
            for (Cursor cursor : cursors) {
                float pixelDist = cursor.screenX - pixel;
                if (pixelDist < 50 && pixelDist > -50) {
                    return cursor;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void resetTriggerLevel() {
        state.level = 0;
        redraw();
        sender.writeBytes(packetBuilder.buildChannelPacket(state));
    }

    public void onStopped() {
        // The button icon must change on the UI thread, so it is posted; view.running is cleared
        // directly.
        if (state.mode == 3) {
            view.post
            (
                new Runnable() {
                    @Override
                    public void run() {
                        view.playStopButton.setImageResource(R.drawable.ic_action_play);
                    }
                }
            );

            view.running = false;
        }
        view.acquisitionState.reset();
        view.onAcquisitionStopped();
        measureAndUpdateSignals();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(Graticule.backgroundColor.red,
                Graticule.backgroundColor.green,
                Graticule.backgroundColor.blue,
                Graticule.backgroundColor.alpha);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        switch (displayMode) {

            case ANALOG:
                // The modelview matrix is reset each frame; traces are then drawn inside a
                // push/pop, shifted by the horizontal scroll, so the grid stays fixed.
                gl.glLoadIdentity();
                graticule.drawGrid(gl);

                gl.glPushMatrix();
                gl.glTranslatef(Trace.getHorizontalScroll(), 0, 0);

                try {
                    for (Trace channel : channels) {
                        channel.draw(gl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gl.glPopMatrix();

                gl.glPushMatrix();
                float scale = 0.998f;
                // Scaling about the origin to 99.8% pulls the thick frame just inside the
                // projection's edges.
                gl.glScalef(scale, scale, 1);

                graticule.drawFrame(gl);
                gl.glPopMatrix();


                gl.glPushMatrix();

                float offsetX = Trace.getHorizontalScroll();
                // Clamped to the visible half-width of 5 * aspectRatio, so the trigger marker
                // stays on screen when scrolled past the edge.
                if (offsetX > Trace.aspectRatio *  5) {
                    offsetX = Trace.aspectRatio *  5;
                }

                if (offsetX < -Trace.aspectRatio *  5) {
                    offsetX = -Trace.aspectRatio *  5;
                }

                gl.glTranslatef(offsetX, 0, 0);

                gl.glColor4f(1f, 1f, 1f, 1);
                gl.glTranslatef(0,graticule.bounds.top,0);
                // Shrinks the 2-unit-wide marker to 0.2 and places it hanging from the top edge.
                gl.glScalef(0.1f, 0.1f, 0.1f);
                gl.glColor4f(Graticule.highlightColor.red, Graticule.highlightColor.green, Graticule.highlightColor.blue, Graticule.highlightColor.alpha);
                marker.draw(gl);
                gl.glPopMatrix();

                try {
                    for (Trace channel : channels) {
                        if (!channel.isVisible())
                            continue;
                        gl.glColor4f(channel.getColor().red, channel.getColor().green, channel.getColor().blue, channel.getColor().alpha);

                        gl.glPushMatrix();
                        gl.glLoadIdentity();
                        gl.glTranslatef(graticule.bounds.left, 0, 0);

                        float channelOffset = channel.getVerticalOffset();
                        // Clamped to the vertical bounds of -5..5 so each channel's offset marker
                        // stays visible.
                        if (channelOffset > 5) {
                            channelOffset = 5;
                        }
                        if (channelOffset < -5) {
                            channelOffset = -5;
                        }

                        gl.glTranslatef(0, channelOffset, 0);
                        gl.glScalef(0.1f, 0.1f, 0.1f);
                        // A 90 degree turn about z maps the tip (0, -2) to (2, 0), so the marker
                        // on the left edge points right into the plot.
                        gl.glRotatef(90, 0, 0, 1);
                        marker.draw(gl);
                        gl.glPopMatrix();
                    }
                }
                catch (Exception e) {
                    // An exception while iterating the channels is logged and the rest of the
                    // frame is skipped.
                    Log.e("OscilloscopeGLRenderer", "Concurrent m. exception");
                    e.printStackTrace();
                }

                break;
            case XY:
                graticule.drawGrid(gl);
                graticule.drawFrame(gl);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        // For example 1920x1080 gives ar 1.778 and world bounds of x within -8.89..8.89, y within
        // -5..5.
        float ar = (float) width / height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // A new graticule per size change keeps the grid and the pixel conversions in step with
        // the new aspect ratio.
        graticule = new Graticule();
        graticule.setBounds(-5 *  ar, 5 *  ar, -5, 5);
        gl.glOrthof(graticule.bounds.left, graticule.bounds.right, graticule.bounds.bottom, graticule.bounds.top, -1, 5);
        graticule.buildGrid(10, 10);
        zoomScale = (graticule.bounds.right - graticule.bounds.left) / (float) width;
        Trace.aspectRatio = ar;
        if (channels != null) {
            try {
                for (Trace channel : channels) {
                    // Buffers and measurements depend on Trace.aspectRatio, so they are rebuilt
                    // after it changes.
                    channel.clearHistory();
                    channel.measure();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        graticule.height = height;
        graticule.width = width;
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        marker = new Marker();
        redraw();

        if (senderThread != null) {
            // Stops the previous sender loop so only one polls after repeated surface changes.
            senderThread.interrupt();
        }
        // sends the current time and channel scales to the device whenever they change
        senderThread = new Thread("DivSenderThread") {
            // Starting at -1 makes the first pass send both channels' ranges.
            float lastScale = -1;
            float lastChannel1Scale = -1;
            float lastChannel2Scale = -1;

            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try
                    {
                        if (Trace.getHorizontalScale() != lastScale ||
                            primaryChannel.getDisplayScale() != lastChannel1Scale) {
                            if (sender != null) {
                                // If sender is still null the packet is skipped but the remembered
                                // values still update, so that change is not sent later.
                                sender.writeBytes(packetBuilder.buildRangePacket(10, 0, 1, Trace.getHorizontalScale(), primaryChannel.getDisplayScale()));
                            }
                            lastScale = Trace.getHorizontalScale();
                            lastChannel1Scale = primaryChannel.getDisplayScale();
                        }
                        Thread.sleep(100);
                        if (secondaryChannel.getDisplayScale() != lastChannel2Scale) {
                            if (sender != null) {
                                sender.writeBytes(packetBuilder.buildRangePacket(10, 0, 2, Trace.getHorizontalScale(), secondaryChannel.getDisplayScale()));
                            }
                            lastChannel2Scale = secondaryChannel.getDisplayScale();
                        }

                        Thread.sleep(100);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        // Sleep clears the interrupt flag when it throws, so it is set again here
                        // or the while condition would never end the loop.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        senderThread.start();

        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending, so colours with alpha below 1 blend with what is already drawn.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1f);
    }

    public void measureAndUpdateSignals() {
        Log.d("OscilloscopeGLRenderer", "measureAndUpdateSignals()");

        try {
            for (Trace channel : channels) {
                // The primary and secondary channels are updated by the packet decoder; the
                // traces computed from them follow here.
                if (channel == primaryChannel || channel == secondaryChannel) {
                    continue;
                }
                channel.update();
            }
            for (Trace channel : channels) {
                channel.measure();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The channel packet goes out once per pending request, after measurements are fresh.
            if (sendPending == true) {
                sendPending = false;
                sender.writeBytes(packetBuilder.buildChannelPacket(state));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (measureEnabled) {
            // Measurement display is invalidated at most once every 250 ms.
            if (System.currentTimeMillis() - lastUpdateTime > 250) {
                view.invalidateMeasurements();
                lastUpdateTime = System.currentTimeMillis();
                lastUpdateTime = System.currentTimeMillis();

            }
        }
    }
}
