/*
 * GLSurfaceView that keeps a typed reference to its LogicRenderer, so the adapter can switch the
 * renderer's channel when a row is rebound. Any renderer that is not a LogicRenderer throws
 * ClassCastException in setRenderer, after the superclass has already accepted it.
 */
package com.selrora.minis.logic;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class LogicGLDataView extends GLSurfaceView {
    LogicRenderer renderer;

    public LogicGLDataView(Context context) {
        super(context);
    }

    public LogicGLDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogicRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);

        this.renderer = (LogicRenderer) renderer;
    }
}
