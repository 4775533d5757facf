/*
 * Hosts the scope's OpenGL drawing and passes its layout rectangle to the attached axis overlay
 * views, so their labels line up with the drawn area. The renderer is kept so that detaching from
 * the window can stop the scope renderer's sender thread.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.selrora.minis.fft.FFTAxisView;

public class OscilloscopeGLSurfaceView extends GLSurfaceView {

    OscilloscopeAxisSurfaceView axisSurfaceView;
    FFTAxisView fftAxisView = null;
    Renderer renderer;

    public OscilloscopeGLSurfaceView(Context context) {
        super(context);

    }

    public OscilloscopeGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These coordinates are relative to this view's parent, and the axis view places its
        // labels just outside them.
        if (this.axisSurfaceView != null) {
            this.axisSurfaceView.setRect(left, top, right, bottom);
        }
        if (this.fftAxisView != null) {
            this.fftAxisView.setBoundsValues(left, top, right, bottom);
        }
    }


    public void setAxisSurfaceView(OscilloscopeAxisSurfaceView view) {
        this.axisSurfaceView = view;
    }

    public void setFFTAxisView(FFTAxisView mAxisView) {
        fftAxisView = mAxisView;
    }

    /**
     * GLSurfaceView accepts a renderer only once, so this runs a single time; the copy kept here
     * is what detachment inspects.
     */
    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        this.renderer = renderer;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The scope renderer's sender thread ends with the surface; attached again, the surface
        // is rebuilt and onSurfaceChanged starts a new one.
        if (renderer instanceof OscilloscopeRenderer && ((OscilloscopeRenderer) renderer).senderThread != null) {
            ((OscilloscopeRenderer) renderer).senderThread.interrupt();
        }
    }


}
