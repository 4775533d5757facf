/*
 * Shows the whole acquired buffer of every visible trace in a strip, with a trigger marker and a
 * translucent box over the part currently on screen, and lets the user move that part by touch.
 * The view is its own GL renderer and touch listener. onDrawFrame reads the traces list while
 * holding a lock on the list itself, along with Signal's static trigger and sample counts and the
 * window set by setWindow. onTouch turns finger x into horizontal scroll on Trace and asks
 * gridRenderer to redraw. A touch that starts outside the box jumps the scroll to the finger, one
 * inside drags it, and a touch that is never dragged counts as a click.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/***********************************************************************************************************************************************************************
 * BufferNavigatorView
 **********************************************************************************************************************************************************************/
public class BufferNavigatorView extends GLSurfaceView implements GLSurfaceView.Renderer, View.OnTouchListener {
    /**
     * Supplies the trigger marker and the redraw call. It is dereferenced without a null check, so
     * it must be set before the first frame or drag.
     */
    public OscilloscopeRenderer gridRenderer;
    /**
     * Drawing locks on this list. Until setTraces is called it is null, and frames then draw only
     * the background.
     */
    ArrayList<Trace> traces;
    FloatBuffer lineVertices;  // Line
    FloatBuffer quadVertices;  // Quad
    ByteBuffer fullIndices;
    ByteBuffer triangleIndices;
    float viewWidth, viewHeight;
    /**
     * The window spans windowStart to windowEnd out of totalDivisions; the defaults show the
     * middle fifth of the buffer.
     */
    private float totalDivisions = 100;
    private float windowStart = 40;
    private float windowEnd = 60;

    float lastTouchX = 0;
    /**
     * Set when a touch lands outside the window box, so the first real move jumps instead of
     * dragging.
     */
    boolean jumpPending = false;
    boolean dragged = false;
    /**
     * Counts moves since the touch began. The first three are ignored, so a slightly shaky tap
     * still counts as a click.
     */
    int moveCount = 0;

    /***********************************************************************************************************************************************************************
     * Constructor
     **********************************************************************************************************************************************************************/
    public BufferNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
         initBuffers();
    }

    /***********************************************************************************************************************************************************************
     * Constructor
     **********************************************************************************************************************************************************************/
    public BufferNavigatorView(Context context) {
        super(context);
        initBuffers();
    }

    /***********************************************************************************************************************************************************************
     * Allocate buffers for vertices and indices
     **********************************************************************************************************************************************************************/
    private void initBuffers() {
        float[] line = {
                0.0f, 0.0f,
                1.0f, 0.0f
        };

        // GL vertex pointers read direct, native-order buffers. position(0) rewinds each buffer
        // after put so drawing starts at the first value.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(line.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        lineVertices = byteBuffer.asFloatBuffer();
        lineVertices.put(line);
        ((Buffer) lineVertices).position(0);


        // A unit square in triangle-strip order, which is scaled and translated into the window
        // box when drawn as four vertices.
        float[] vertices = {
                0, 0,
                0, 1,
                1, 0,
                1, 1
        };
        byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        quadVertices = byteBuffer.asFloatBuffer();
        quadVertices.put(vertices);
        ((Buffer) quadVertices).position(0);

        byte[] indices = {
                (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
                (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255
        };
        fullIndices = ByteBuffer.allocateDirect(indices.length);
        fullIndices.put(indices);
        ((Buffer) fullIndices).position(0);

        byte[] triangles = {
                0, 1, 2, 0, 2, 1
        };
        triangleIndices = ByteBuffer.allocateDirect(triangles.length);
        triangleIndices.put(triangles);
        ((Buffer) triangleIndices).position(0);

        // Registers this view as its own renderer, which starts the GL thread, and as its own
        // touch listener.
        setRenderer(this);
        setOnTouchListener(this);
    }

    /***********************************************************************************************************************************************************************
     * setWindow
     **********************************************************************************************************************************************************************/
    public void setWindow(float totalDivisions, float windowStart, float windowEnd) {
        // Only stores the window; the box moves on the next frame drawn.
        this.totalDivisions = totalDivisions;
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /***********************************************************************************************************************************************************************
     * onDrawFrame
     **********************************************************************************************************************************************************************/
    @Override
    public void onDrawFrame(GL10 gl) {
        RgbaColor color = Graticule.backgroundColor;

        gl.glClearColor(color.red, color.green, color.blue, color.alpha);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        gl.glColor4f(1, 1, 1, 1);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLoadIdentity();
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, lineVertices);

        gl.glLoadIdentity();
        // Puts the origin at the trigger sample's x and the vertical centre. For example,
        // triggerIndex 250 of 1000 samples in an 800 px view puts it at x 200.
        gl.glTranslatef((viewWidth * Signal.triggerIndex) / Signal.sampleCount, viewHeight / 2, 0);
        // With no trace list, nothing else is drawn this frame.
        if (traces == null) return;
        synchronized (traces) {
            if (traces.size() > 0) {
                Signal s = traces.get(0).getSignal();
                // The first trace's signal sets the time span: its sample count times its time
                // step.
                float timeBase = s.samples.length * s.timeStep;
                float timeOffset = 0;
                if (Signal.triggerIndex > 0) {
                    timeOffset = (Signal.triggerIndex * Signal.lastTimeStep);
                }

                // Takes the largest absolute sample over the visible traces so the vertical scale
                // fits the tallest one.
                float max = 0;
                for (Trace t : traces) {
                    if (!t.isVisible()) continue;
                    if (Math.abs(t.getSignal().maxSample) > max) max = Math.abs(t.getSignal().maxSample);
                    if (Math.abs(t.getSignal().minSample) > max) max = Math.abs(t.getSignal().minSample);
                }
                // The peak is floored at five times minVerticalScaleFactor, so flat signals are not stretched to
                // full height and the y scale never divides by zero.
                if (max < Trace.minVerticalScaleFactor * 5) {
                    max = Trace.minVerticalScaleFactor * 5;
                }
                // timeBase maps to viewWidth/aspectRatio pixels. The largest peak maps to height/2.1
                // from the centre, so at height 420 it lands 200 px out and leaves a margin.
                gl.glScalef(viewWidth / timeBase / Trace.aspectRatio, viewHeight / max / 2.1f, 1);
                try {
                    for (Trace t : traces) {
                        if (!t.isVisible()) continue;
                        gl.glColor4f(t.getColor().red, t.getColor().green, t.getColor().blue, t.getColor().alpha);
                        // Each visible trace draws in its own colour, using the buffer size of its
                        // renderer.
                        t.getBuffer().drawWithGap(gl, t.renderer.bufferSize);
                    }
                } catch (Exception e) {
                    // A failure ends the trace loop, but the trigger marker and window box are
                    // still drawn.
                    e.printStackTrace();
                }
            }
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        // draw trigger position
        gl.glLoadIdentity();
        // Places the trigger marker at the trigger x on the top edge, in units of a twentieth of
        // the height (10 px at height 200).
        gl.glTranslatef((viewWidth * Signal.triggerIndex) / Signal.sampleCount, viewHeight, 0);
        gl.glScalef(viewHeight / 20, viewHeight / 20, 1);
        gl.glColor4f(Graticule.highlightColor.red, Graticule.highlightColor.green, Graticule.highlightColor.blue, Graticule.highlightColor.alpha);

        // The marker may be absent, in which case only the window box follows.
        if (gridRenderer.marker != null) {
            gridRenderer.marker.draw(gl);
        }

        // Draw semi-transparent fill to set view window onto the data buffer
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Blending with source alpha makes the box below a 30% white wash over the waveform.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
        gl.glLoadIdentity();
        gl.glTranslatef(-viewWidth / 2, 0, 0);
        gl.glTranslatef((viewWidth * Signal.triggerIndex) / Signal.sampleCount, 0, 0);
        gl.glLoadIdentity();

        // The box's left edge is the window start as a fraction of the buffer, shifted so the
        // buffer centre sits at the trigger x. With 40 to 60 of 100, the trigger at half the
        // samples and a width of 800, the box spans x 320 to 480.
        gl.glTranslatef((windowStart / totalDivisions - 0.5f + (float) Signal.triggerIndex / Signal.sampleCount) * viewWidth, 0, 0);
        gl.glScalef((windowEnd - windowStart) / totalDivisions * viewWidth, viewHeight, 1);
        gl.glColor4f(1, 1, 1, 0.3f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

    }

    /***********************************************************************************************************************************************************************
     * onSurfaceChanged
     **********************************************************************************************************************************************************************/
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("BufferNavigatorView", "onSurfaceChanged() called with: gl = [" + gl + "], width = [" + width + "], height = [" + height + "]");
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // Orthographic projection in pixels with y rising from the bottom, so the draw code can
        // use pixel sizes directly.
        gl.glOrthof(0, width, 0, height, -1, 5);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        viewWidth = width;
        viewHeight = height;
    }

    /***********************************************************************************************************************************************************************
     * onSurfaceCreated
     **********************************************************************************************************************************************************************/
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        gl.glClearColor(0, 0, 0, 1);
    }

    /***********************************************************************************************************************************************************************
     * onTouch
     **********************************************************************************************************************************************************************/
    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        // Only x is used, so touch y, which runs top-down, never enters the math.
        float x = evt.getX();

        switch (evt.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                moveCount = 0;
                lastTouchX = x;
                jumpPending = false;
                // These are the same left and right edges as the box drawn in onDrawFrame; a touch
                // outside them arms a jump.
                if (x < ((windowStart / totalDivisions - 0.5f + (float) Signal.triggerIndex / Signal.sampleCount) * viewWidth) ||
                        x > ((windowEnd / totalDivisions - 0.5f + (float) Signal.triggerIndex / Signal.sampleCount) * viewWidth)) {
                    jumpPending = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                moveCount++;
                if (moveCount <= 3) return true;
                dragged = true;
                if (jumpPending) {
                    // This assumes traces is set and non-empty. tMax is the buffer duration
                    // divided by the horizontal scale and multiplied by aspectRatio, giving the
                    // scroll that one view width represents.
                    Signal s = traces.get(0).getSignal();
                    float tMax = s.samples.length * s.timeStep / Trace.getHorizontalScale() * Trace.aspectRatio;


                    // Absolute jump: the scroll is set from the finger's offset from the trigger
                    // x. With a width of 800, the trigger at half and the finger at 600, it gives
                    // -0.25 times tMax. This path requests no redraw.
                    Trace.setHorizontalScroll(-(x / viewWidth - (float) Signal.triggerIndex / Signal.sampleCount) * tMax);
                    lastTouchX = x;
                    jumpPending = false;
                    return true;
                }
                Signal s = traces.get(0).getSignal();
                float tMax = s.samples.length * s.timeStep / Trace.getHorizontalScale() * Trace.aspectRatio;

                // Relative drag, opposite to the finger: an 80 px move in an 800 px view scrolls
                // by -0.1 times tMax.
                Trace.addHorizontalScroll(-(x - lastTouchX) / viewWidth * tMax);
                lastTouchX = x;
                gridRenderer.redraw();
                break;

            case MotionEvent.ACTION_UP:
                // Only a touch that never got past three moves is a click; callOnClick runs any
                // listener set with setOnClickListener.
                if (!dragged) {
                    callOnClick();
                }
                break;
        }

        // Every event is consumed, so moves and ups keep arriving.
        return true;
    }


    /***********************************************************************************************************************************************************************
     * setTraces
     **********************************************************************************************************************************************************************/
    public void setTraces(ArrayList<Trace> traces) {
        // Stores the caller's list without copying, so later changes to it show in the next frame.
        this.traces = traces;
    }

}
