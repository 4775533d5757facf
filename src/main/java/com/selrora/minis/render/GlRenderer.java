/*
 * Renders the oscilloscope with OpenGL ES 1.x on the GL thread. onSurfaceChanged builds an
 * orthographic projection and a fresh Graticule for the new size. onDrawFrame draws the grid, then
 * both traces scaled by 1/scaleX and 1/scaleY, then the frame. Trace vertices are rebuilt into a
 * TraceVertexBuffer only when either channel reports an update newer than the buffer's. Pinch zoom
 * arrives through setScale as a ratio against a target scale, which resetTargetScale commits when
 * the gesture ends.
 */
package com.selrora.minis.render;

import android.opengl.GLSurfaceView;

import com.selrora.minis.oscilloscope.Cursor;
import com.selrora.minis.oscilloscope.Graticule;
import com.selrora.minis.oscilloscope.Marker;
import com.selrora.minis.oscilloscope.OscilloscopeGLSurfaceView;
import com.selrora.minis.oscilloscope.OscilloscopeView;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.oscilloscope.TraceVertexBuffer;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer
{
  public Trace channelA, channelB;
  public OscilloscopeView view;

  private OscilloscopeGLSurfaceView glView;

  TraceVertexBuffer drawState;
  public  Marker marker;
  Graticule viewport;

  ArrayList<Cursor> cursors;

  public float rotation = 0;
  private static float pixelScale = 1f;

  private float scaleX = .10f;
  private float scaleY = .10f;

  public float getScaleX()
  {
    return scaleX;
  }

  public void setScaleX(float scale)
  {
    scaleX = scale;
    targetScaleX = scale;
  }

  public void setScale(float x, float y)
  {
    // x and y are pinch ratios, and the call is ignored if either falls outside 0.2 to 15.
    // Dividing the committed target means spreading the fingers shrinks the scale, which the
    // 1/scale in onDrawFrame turns into magnification: a target of 0.1 and a ratio of 2 give 0.05,
    // drawn 20 times larger.
    if (x < .2) return;
    if (x > 15) return;
    if (y < .2) return;
    if (y > 15) return;

    scaleX = targetScaleX / x;
    scaleY = targetScaleY / y;
    view.setVoltageLabels(scaleX, scaleY);
  }

  public float getScaleY()
  {
    return scaleY;
  }

  public void setScaleY(float scale)
  {
    scaleY = scale;
    targetScaleY = scale;
  }

  public void resetTargetScale()
  {
    targetScaleX = scaleX;
    targetScaleY = scaleY;
  }

  /**
   * Field initializers run in textual order, so these copy scaleX and scaleY after both are
   * already 0.10.
   */
  float targetScaleX = scaleX, targetScaleY = scaleY;

  public GlRenderer (OscilloscopeGLSurfaceView glView, OscilloscopeView view)
  {
    this.glView = glView;
    cursors = new ArrayList<>();
    this.view = view;
  }

  boolean needsNewDrawState ()
  {
    // Both channels are dereferenced, so both must be non-null; onDrawFrame checks this before
    // calling.
    return this.drawState == null ||
      channelA.lastUpdateMillis > this.drawState.lastUpdateMillis || channelB.lastUpdateMillis > this.drawState.lastUpdateMillis;
  }

  public void updateDrawState()
  {
    if (this.drawState == null)
    {
      this.drawState = new TraceVertexBuffer(channelA, channelB);
    }

    else this.drawState.update(channelA, channelB);
    this.drawState.trace = channelA;
  }

  public void requestRedraw()
  {
    glView.requestRender();
  }

  @Override
  public void onDrawFrame (GL10 gl)
  {
    gl.glClearColor(Graticule.backgroundColor.red, Graticule.backgroundColor.green, Graticule.backgroundColor.blue, Graticule.backgroundColor.alpha);

    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

    gl.glLoadIdentity();
    // The ortho near and far planes are 0.001 and 50, so a depth of -25 keeps the scene between
    // them; the rotation is in degrees about the axis (-1, 1, 0).
    gl.glTranslatef(0f, 0f, -25f);
    gl.glRotatef(rotation, -1f, 1f, 0f);

    viewport.drawGrid(gl);

    // Trace scaling stays inside this push/pop, so the frame drawn afterwards is not zoomed.
    gl.glPushMatrix();

    if (channelA != null && channelB != null)
    {
      gl.glScalef(1 / scaleX, 1 / scaleY, 1);
      if (needsNewDrawState()) updateDrawState();

      if (Trace.pointMode) gl.glPointSize(2f);

      // Draw
      drawState.draw(gl);
    }

    gl.glPopMatrix();

    // This comes after the pop, so only the frame drawn next is shrunk by 0.2% about the centre.
    gl.glScalef(.998f, .998f, 1);

    viewport.drawFrame(gl);
  }

  @Override public void onSurfaceChanged (GL10 gl, int width, int height)
  {
    // The projection is always 10 units tall and 10 × aspect wide, so a 1920 × 1080 surface spans
    // x from -8.89 to 8.89.
    float aspectRatio = (float) width / (float) height;
    gl.glViewport(0, 0, width, height);
    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();

    viewport = new Graticule();

    viewport.setBounds( -5.0f * aspectRatio,  5.0f * aspectRatio, -5.0f, 5.0f);

    gl.glOrthof(
      viewport.bounds.left,
      viewport.bounds.right,
      viewport.bounds.bottom,
      viewport.bounds.top,
      0.001f, 50);
    viewport.buildGrid(10, 10);

    // World units per pixel: in that example, 17.78 / 1920 ≈ 0.0093.
    pixelScale = (viewport.bounds.right - viewport.bounds.left) / width;

    viewport.height = height;
    viewport.width = width;

    gl.glMatrixMode(GL10.GL_MODELVIEW);

    marker = new Marker();

    // onSurfaceChanged runs on the GL thread, so the label update is posted to the view's UI
    // thread.
    view.post(new Runnable()
    {
      @Override
      public void run()
      {
        view.setVoltageLabels(scaleX, scaleY);
      }
    });
  }

  @Override public void onSurfaceCreated (GL10 gl, EGLConfig config)
  {
    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
  }
}
