package com.selrora.minis.fft;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.selrora.minis.Metrics;
import com.selrora.minis.oscilloscope.Graticule;
import com.selrora.minis.oscilloscope.Marker;
import com.selrora.minis.oscilloscope.OscilloscopeGLSurfaceView;
import com.selrora.minis.oscilloscope.OscilloscopeView;
import com.selrora.minis.oscilloscope.Signal;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.oscilloscope.TraceConfig;
import com.selrora.minis.touch.Vec2;
import com.selrora.minis.utilities.Utils;
import com.selrora.minis.utilities.WindowAverageStat;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the spectrum view. It rebuilds the log grid when the sample rate or FFT size changes,
 * draws grid, spectra, border and markers, then resyncs and sorts the cursors.
 */
public class FftRenderer implements GLSurfaceView.Renderer {

    /**
     * Shared with the axis view. Adding, removing, lookups and the per-frame update lock on this
     * list.
     */
    final ArrayList<FftCursor> cursors;
    public static boolean paused;
    public static int fftSize = 2048;
    public static int displayPoints = 1024;
    public static int sampleCount = 0;


    /**
     * GL units per screen pixel, set in onSurfaceChanged. Example: width 1080 with bounds width
     * 5.625 gives about 0.0052.
     */
    private static float panScale = 1.0f;

    public ArrayList<Trace> traces;
    public Marker cursorMarker;
    public TraceConfig zoomState = new TraceConfig();
    public boolean locked = false; // for pan (not zoom)
    public OscilloscopeView scopeView;
    FftGrid grid;
    private OscilloscopeGLSurfaceView glView;

    private FFTAxisView axisView;
    /**
     * A dummy instance used only as the Comparator for sorting.
     */
    private FftCursor cursorComparator = new FftCursor(-1, -1);
    WindowAverageStat ringBufferA = new WindowAverageStat(4);
    WindowAverageStat ringBufferB = new WindowAverageStat(4);

    long lastUpdateTime = 0;

    /**
     * Constructor
     */
    public FftRenderer(OscilloscopeGLSurfaceView view, OscilloscopeView sView) {
        glView = view;
        cursors = new ArrayList<>();

        scopeView = sView;
    }

    private void prepareFrame() {
    }

    private void refreshAll() {
        // not a drawing routine, but when we do need to re-render elements (other than the OGL canvas)
        prepareFrame();
        updateAxisTraces();
        updateCursors();
        axisView.postInvalidate();
    }

    /**
     * A is the first enabled trace. B stays Trace.selectedTrace, unless nothing is selected (B becomes
     * the second enabled trace) or A is the selected one (B becomes the last enabled trace).
     */
    private void updateAxisTraces() {
        Trace A = null, B = Trace.selectedTrace;
        for (Trace trace : traces) {
            if (trace.isVisible()) {
                if (A == null) {
                    A = trace;
                } else if (B != null && A != Trace.selectedTrace) {
                    continue;
                } else {
                    B = trace;
                }
            }
        }
        axisView.setChannels(A, B);
    }

    private void updateCursors() {

        // no harm just looping loads of cursors,they're probably dormant
        try {

            // Exceptions here are printed and swallowed so a frame still completes.
            synchronized (cursors) { // may throw if a trace is added
                // or removed during this loop
                // remap all cursors and fetch all sample values
                for (FftCursor cursor : cursors) {
                    cursor.syncWithGrid(grid);
                    cursor.updateTraceValues(traces);
                }

                // Sorted by pixel position after the resync.
                Collections.sort(cursors, cursorComparator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Cursor

    FftCursor addCursor(Vec2 location) {
        // check no cursor within 50px of this point
        if (findCursorNear(location.getX()) != null) {
            return null;
        }
        // The value comes from the touch pixel; position keeps the raw pixel x.
        FftCursor cursor = new FftCursor(grid.pixelToData(location).getX(), location.getX());
        synchronized (cursors) {
            cursors.add(cursor);
        }
        refreshAll();
        Metrics.recordEvent("cursor", "A");
        return cursor;
    }

    public void requestRedraw() {
        refreshAll();
        if (glView != null) {
            glView.requestRender();
        }
    }

    void panTraces(float y) {
        // invert
        if (locked) {
            return;
        }
        // Pixels are converted to GL units and negated, because screen y grows downward. Example:
        // 100 px at 0.0052 gives addVerticalScroll(-0.52).
        Trace.addVerticalScroll(
                (-y * panScale));
    }

    public void setAxisView(FFTAxisView view) {
        axisView = view;
        axisView.setCursors(cursors);
    }

    void removeCursor(FftCursor cursor) {
        // todo cursors sorted on position but needs to be sorted on traces' timestamps?
        synchronized (cursors) {
            cursors.remove(cursor);
        }
    }

    FftCursor findCursorNear(float position) {
        // make it easier for the user to click on cursors, they are small

        try {
            synchronized (cursors) {
                for (FftCursor cursor : cursors) {
                    float d = cursor.position - position;
                    // Returns the first cursor strictly within 50 px, in list order.
                    if (d < 50 && d > -50) {
                        return cursor;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    void onCursorMoved(Vec2 pixelPos) {
        refreshAll();
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        // Redraw background color
        gl.glClearColor(Graticule.backgroundColor.red,
                Graticule.backgroundColor.green,
                Graticule.backgroundColor.blue,
                Graticule.backgroundColor.alpha);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // The same next-power-of-two size the spectrum uses, so min = one bin width and max =
        // Nyquist. Example: 1/44100 s and 1000 samples give 43.07..22050 Hz.
        int fftLength = Utils.nextPowerOfTwo(Signal.sampleCount);

        gl.glLoadIdentity();

        // in the event of a change in sampling rate, update the grid
        // this will change the scale as well as repositioning minor divisions
        if (Math.abs(FftGrid.maxFreq - 1 / Signal.lastTimeStep / 2) > 0.0000001f) {
            grid.rebuildGrid(1.0f / Signal.lastTimeStep / fftLength,
                    1 / Signal.lastTimeStep / 2,
                    10);
        } else {
            if (Math.abs(FftGrid.minFreq - 1 / Signal.lastTimeStep / fftLength) > 0.0000001f) {
                grid.rebuildGrid(1.0f / Signal.lastTimeStep / fftLength,
                        1 / Signal.lastTimeStep / 2,
                        10);
            }
        }

        // Draw grid
        grid.drawGrid(gl);

        // Put waveform on screen
        gl.glPushMatrix();
        try {
            for (Trace trace : traces) {
                trace.drawSpectrum(gl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        gl.glPopMatrix();

        gl.glPushMatrix();
        // Shrinks the border by 0.2% so the wide lines at the exact ortho edge are not half
        // clipped.
        gl.glScalef(0.998f, 0.998f, 1.0f);
        grid.drawBorder(gl);
        gl.glPopMatrix();

        // draw the cursor markers
        try {

            for (Trace trace : traces) {
                if (!trace.isVisible()) continue;
                gl.glColor4f(trace.getColor().red, trace.getColor().green, trace.getColor().blue,
                        trace.getColor().alpha);
                gl.glPushMatrix();
                gl.glLoadIdentity();
                gl.glTranslatef(grid.bounds.left, 0, 0);

                float y = (Trace.getVerticalScroll());
                // clip it
                if (y > grid.gridDivisions / 2) {
                    y = grid.gridDivisions / 2;
                }
                if (y < (grid.gridDivisions / 2) * -1) {
                    y = (grid.gridDivisions / 2) * -1;
                }
                gl.glTranslatef(0, y, 0);

                gl.glScalef(0.1f, 0.1f, 0.1f); // Scale all the markers the same
                // amount
                gl.glRotatef(90, 0, 0, 1);

                cursorMarker.draw(gl);

                gl.glPopMatrix();
            }
        } catch (Exception e) {
            // most likely concurrent m. exception
            Log.e("FFTRenderer", "Concurrent m. exception");
            e.printStackTrace();
        }
        // Cursors in mode 1 follow grid rebuilds made earlier in this frame.
        updateCursors();
    }

    /**
     * As we are not using a classical activity cycle, we initialize any running
     * stuff when the renderer is started with the initial width and height.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        float aspectRatio = (float) width / height;
        gl.glViewport(0, 0, width, height); // set new display bounds
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // GLSurfaceView calls this before the first onDrawFrame, which relies on grid and
        // cursorMarker being set here.
        grid = new FftGrid();
        // ortho/frustum is normal height 10, width 10*aspectratio
        // so need new X boundaries
        grid.setBounds(-5 * aspectRatio, 5 * aspectRatio, -5, 5);
        gl.glOrthof(
                grid.bounds.left,
                grid.bounds.right,
                grid.bounds.bottom,
                grid.bounds.top,
                -1,
                5);
        grid.viewHeight = height;
        grid.viewWidth = width;
        int fftLength = Utils.nextPowerOfTwo(Signal.sampleCount);
        // Must run before updateCursors, which maps through the new viewWidth and frequency range.
        grid.rebuildGrid(1 / Signal.lastTimeStep / fftLength,
                1 / Signal.lastTimeStep / 2,
                10);
        panScale = (grid.bounds.right - grid.bounds.left) / width;

        // Needed to rescale waveform traces
        grid.aspectRatio = aspectRatio;

        if(traces != null ) {
            try {
                for (Trace trace : traces) {
                    if (trace != null && trace.getSignal() != null) {
                        trace.updateSpectrum();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateCursors();

        gl.glMatrixMode(GL10.GL_MODELVIEW);

        cursorMarker = new Marker();

        requestRedraw();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set the background color black to 0 opacity
        gl.glClearColor(0, 0, 0, 1);
    }
}
