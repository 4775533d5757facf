/*
 * Pans the surface by the finger's movement between consecutive events: each ACTION_MOVE adds the
 * previous position minus the current one to the surface offsets, so dragging from x 100 to 80
 * adds 20 to offsetX. previous is replaced after every event, and each event also registers a
 * fresh Pointer for its id. instance refers to the handler constructed most recently.
 */
package com.selrora.minis.touch;

import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.OscilloscopeSurfaceView;

public class TouchHandler implements View.OnTouchListener
{
  public static TouchHandler instance;

  OscilloscopeSurfaceView surface;

  Pointer current, previous;

  public TouchHandler (OscilloscopeSurfaceView surface)
  {
    this.surface = surface;
    instance = this;
  }

  @Override
  public boolean onTouch (View v, MotionEvent event)
  {
    current = new Pointer(event.getX(), event.getY(), event.getPointerId(event.getActionIndex()));
    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_UP:
        previous = null;
        break;
      case MotionEvent.ACTION_MOVE:
        if (previous == null) break;
      {
        Vec2 delta = previous.getPosition().subtract(current.getPosition());

        surface.offsetX += delta.getX();
        surface.offsetY += delta.getY();
      }

      break;
      default:
    }

    previous = new Pointer(event.getX(), event.getY(), event.getPointerId(event.getActionIndex()));
    surface.invalidate();

    return true;
  }

}
