/*
 * Turns touches on the GL view into pinch zoom on GlRenderer. Each event first refreshes positions
 * in the shared Pointer.pointers table, then the action updates first and second. A second finger
 * records the starting spread, each move passes the spread ratio to setScale, and lifting one of
 * two fingers commits the result with resetTargetScale. Events end with a render request and are
 * consumed.
 */
package com.selrora.minis.render;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.touch.Pointer;
import com.selrora.minis.touch.Vec2;

public class TouchController implements View.OnTouchListener
{
  GlRenderer renderer;

  Vec2 center = new Vec2(0, 0);

  Pointer first, second;

  float startOffsetX = 0, startOffsetY = 0, lastX, lastY;

  public TouchController (GlRenderer renderer)
  {
    this.lastX = this.lastY = this.startOffsetX = this.startOffsetY = 0;
    this.renderer = renderer;
    this.prevDeltaX = this.prevDeltaY = 1;
  }

  com.selrora.minis.fft.FftCursor fftData = null;

  void redraw()
  {
    this.renderer.requestRedraw();
  }

  /**
   * The signed spread between the two fingers, which needs both first and second to be set.
   */
  float deltaX()
  {
    return second.getPosition().getX() - first.getPosition().getX();
  }

  float deltaY()
  {
    return second.getPosition().getY() - first.getPosition().getY();
  }

  Vec2 midpoint()
  {
    return Vec2.midpoint(first.getPosition(), second.getPosition());
  }

  float prevDeltaX, prevDeltaY;

  /**
   * The timer finishes 500 ms after the first finger lands, unless a second finger, a move of over
   * 20 px or a release cancels it first.
   */
  CountDownTimer doubleTapTimer = new CountDownTimer(500, 500)
  {
    public void onTick (long millisUntilFinished)
    {
    }

    public void onFinish ()
    {
      if (first == null) return;
      first.getOffset().length();
    }
  };

  @Override
  public boolean onTouch (View v, MotionEvent e)
  {
    // The table is indexed by pointer id, and ids with no Pointer are skipped. Positions are
    // updated in place, so a Pointer held in first or second that is still registered under its id
    // sees the new coordinates.
    for (int i = 0; i < e.getPointerCount(); ++i)
    {
      Pointer pointer = Pointer.pointers [e.getPointerId(i)];

      if (pointer != null) pointer.setPosition(e.getX(i), e.getY(i));
    }

    switch (e.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        lastX = e.getX();
        lastY = e.getY();

        first = new Pointer(e.getX(), e.getY(), e.getPointerId(e.getActionIndex()));
        first.resetTime();

        // Start double tap timer
        doubleTapTimer.start();

        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        second = new Pointer(e.getX(e.getActionIndex()), e.getY(e.getActionIndex()), e.getPointerId(e.getActionIndex()));

        // first is rebuilt at its current position, which also resets its start, so its offset
        // counts from here.
        first = new Pointer(e.getX(e.findPointerIndex(first.getId())), e.getY(e.findPointerIndex(first.getId())), e.getPointerId(e.findPointerIndex(first.getId())));

        center = Vec2.midpoint(first.getPosition(), second.getPosition());

        lastX = midpoint().getX();
        lastY = midpoint().getY();

        // The spread at the moment the second finger lands becomes the baseline for the ratios
        // computed on each move.
        startOffsetX = this.deltaX();
        startOffsetY = this.deltaY();
        prevDeltaX = this.deltaX();
        prevDeltaY = this.deltaY();

        // Cancel the timer
        doubleTapTimer.cancel();

        fftData = null;

        break;

      case MotionEvent.ACTION_MOVE:
        float dx = e.getX();
        float dy = e.getY();

        float currentX = dx, currentY = dy;

        // Check for two pointers
        if (second != null)
        {
          currentX = this.midpoint().getX();
          currentY = this.midpoint().getY();

          dx = this.deltaX();
          dy = this.deltaY();

          // While under 100 pixels on an axis the baseline follows the fingers, giving a ratio of
          // 1. Once it reaches 100 it stays fixed, e.g. 300 spreading to 450 gives 1.5. A baseline
          // of zero (fingers level on that axis) gives 1 there.
          if (prevDeltaX < 100 && prevDeltaX > -100) prevDeltaX = dx;

          if (prevDeltaY < 100 && prevDeltaY > -100) prevDeltaY = dy;

          this.renderer.setScale (prevDeltaX == 0 ? 1 : dx / prevDeltaX, prevDeltaY == 0 ? 1 : dy / prevDeltaY);
        }

        this.lastX = currentX;
        this.lastY = currentY;

        // first's offset is measured from where it was created, so a drift of over 20 px rules out
        // a double tap.
        if (first.getOffset().length() > 20) doubleTapTimer.cancel();

        break;

      case MotionEvent.ACTION_POINTER_UP:
        if (e.getPointerId(e.getActionIndex()) == first.getId())
        {
          // First pointer
          doubleTapTimer.cancel();

          // Case where no second pointer
          if (second == null) return true;
          // When the first finger lifts, the remaining finger takes over first's position and id.
          first.setPosition(second.getPosition().getX(), second.getPosition().getY());
          first.setId(second.getId());
        }

        else
        {
          // Re-initialize the first point.
          first.setPosition(first.getPosition().getX(), first.getPosition().getY());
          first.setId(first.getId());
          first.resetTime();
        }

        // Back to one finger: lastX and lastY restart from it, and the pinched scale becomes the
        // target for the next pinch.
        second = null;

        lastX = first.getPosition().getX();
        lastY = first.getPosition().getY();

        renderer.resetTargetScale();
        break;

      case MotionEvent.ACTION_UP:
        doubleTapTimer.cancel();

        // Releasing the last finger clears both pointers, so the next ACTION_DOWN starts fresh.
        first = second = null;

        fftData = null;

        break;
    }

    redraw();

    return true;
  }
}
