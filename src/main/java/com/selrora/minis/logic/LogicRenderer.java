package com.selrora.minis.logic;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/***********************************************************************************************************************
 *
 * LogicRenderer
 *
 **********************************************************************************************************************/
public class LogicRenderer implements GLSurfaceView.Renderer {
    int viewHeight=1, viewWidth=1;
    public static float topBound = 0.9f, bottomBound=0.1f;
    LogicAnalyzerView view;
    /**
     * panOffset is kept in screen pixels; onDrawFrame divides by zoom after scaling, so the net
     * waveform shift is panOffset minus pendingPan pixels.
     */
    public static float panOffset=0;         // # horizontal samples to offset origin so waveform aligns with ruler scroll position
    public static float zoom=1;              // temporary horizontal zoom state
    public static float previousZoom=1;      // accumulated horizontal zoom state
    public static float scaleOffset=0;       // Horizontal offset for scaling operations
    static float baseScale=1;         // used to keep panning 1:1 when app zoom != 1
    static float pendingPan;          // zoom code modifies pan; need to rollback preemptively, will re-set pan later


    Triangle triangle;
    Random random;
    LogicChannel channel;     // channel whose waveform is drawn

    /*******************************************************************************************************************
     * Construct a new logic renderer
     ******************************************************************************************************************/
    public LogicRenderer(LogicAnalyzerView view) {
        super();
        triangle = new Triangle();
        random = new Random();
        this.view = view;
    }

    /*******************************************************************************************************************
     * Commit pending zoom operation
     ******************************************************************************************************************/
    public static synchronized void commitZoom() {
        // Folds the pinch into the committed state. panOffset absorbs pendingPan, so the frame
        // after commit matches the last pinch frame, and the next applyZoom starts from this zoom.
        previousZoom = zoom;
        panOffset-=pendingPan;
        pendingPan = 0;
        scaleOffset= 0;
    }

    /*******************************************************************************************************************
     * Apply a pending zoom scale relative to the committed zoom
     ******************************************************************************************************************/
    public static synchronized void applyZoom(float scale) {
        // The scale is relative to the committed zoom, so repeated move events don't compound.
        // With previousZoom 2 and scale 1.5, zoom becomes 3 however many times this runs.
        zoom = previousZoom*scale;
        float scaleDelta = scale-1;
        // Keeps the point under the pinch centre still. With scale 1.5, scaleOffset 100 and
        // previousZoom 2, pendingPan is 0.5*100*2 = 100. It is held apart from panOffset so
        // recomputing it each move does not add up.
        pendingPan = scaleDelta*scaleOffset*previousZoom;
    }

    /*******************************************************************************************************************
     * Pan horizontally by a distance in screen pixels
     ******************************************************************************************************************/
    public static synchronized void pan(float x) {
        // Pixels are multiplied by baseScale before being added. At baseScale 1, a 10 px drag adds
        // 10 to panOffset.
        panOffset += x * baseScale;
    }

    /*******************************************************************************************************************
     * Recompute offset from current zoom point on scale to beginning of scale
     ******************************************************************************************************************/
    public static void computeScaleOffset(float x) {
        // Gives the pinch-centre x in unzoomed units from the pan origin, and zoom must be
        // nonzero. With x 300, baseScale 1, panOffset 100 and zoom 2, this is 100.
        scaleOffset = (x*baseScale - panOffset)/(zoom );
        Log.d("LogicRenderer", "scaleOffset:"+scaleOffset);
    }

    /*******************************************************************************************************************
     * onDrawFrame is responsible for telling the GL to draw a frame
     ******************************************************************************************************************/
    @Override
    public void onDrawFrame(GL10 gl10) {
        // Move to starting state
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl10.glLoadIdentity();

        // Draw waveform in its own coordinate system. The zoom and pan are read under the lock the
        // touch thread writes them with, so a frame never sees a half-applied zoom.
        synchronized (LogicRenderer.class) {
            gl10.glScalef(zoom, 1, 1);
            // The translate follows the scale, so it is in zoomed units. Dividing by zoom makes
            // the shift exact pixels, and subtracting the pending pan shows a live pinch without
            // changing panOffset.
            gl10.glTranslatef((panOffset-pendingPan)/zoom, 0, 0);
        }
        if(channel != null) {
            channel.waveform.draw(gl10);
        }

        // Set up ruler coordinate system
        gl10.glLoadIdentity();
        // Ruler units are pixelScale pixels, so the pixel offsets below are divided by pixelScale.
        gl10.glScalef(Triangle.pixelScale, Triangle.pixelScale, 1);
        gl10.glTranslatef(0, viewHeight/2/Triangle.pixelScale, 0);    // Position marker on center line
        gl10.glTranslatef(panOffset/Triangle.pixelScale, 0, 0);       // Move cursor
        gl10.glTranslatef(scaleOffset/Triangle.pixelScale, 0, 0);     // precompute some translation to align pinch operations
    }

    /*******************************************************************************************************************
     * onSurfaceChanged is called whenever the surface has changed. This is where we adjust the viewport to the
     * new width & height.
     ******************************************************************************************************************/
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        gl10.glViewport(0, 0, width, height);

        // Store view size
        viewWidth = width;
        viewHeight = height;

        // Make projection match view coordinates so we can use pixel coordinates when drawing vertices
        // Not perspective projection! But pixel precision and linear interpolation between pixels
        gl10.glMatrixMode(GL10.GL_PROJECTION);
        gl10.glLoadIdentity();
        // One unit per pixel with the origin at the bottom left and y pointing up, matching the
        // pixel coordinates used for vertices.
        gl10.glOrthof(0,width,0,height,-1,5);
        topBound = height*0.9f;
        bottomBound = height*0.1f;
        // Waveform vertical units scale with the surface height.
        ChannelWaveform.unitScale =height;

        gl10.glMatrixMode(GL10.GL_MODELVIEW);
        gl10.glLoadIdentity();
        // This is integer division before the float store. A height of 1002 gives 250, not 250.5.
        Triangle.pixelScale = height/4;
        // Runs after unitScale and the bounds are updated, so loaded data sees the new height.
        view.loadTestData();

        Log.d("LogicRenderer", "onSurfaceCreated("+width+","+height+")");
    }

    /*******************************************************************************************************************
     * onSurfaceCreated is called whenever the surface has been created. This happens at startup, but also when the
     * device wakes after sleeping. We need to re-create everything at this time. OpenGL may have torn down any texture
     * or VBO buffers.
     ******************************************************************************************************************/
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        gl10.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        gl10.glShadeModel(GL10.GL_SMOOTH);
        gl10.glClearDepthf(1.0f);
        gl10.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
