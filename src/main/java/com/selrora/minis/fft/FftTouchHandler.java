/*
 * Handles touches on the spectrum view. A one-finger drag moves the cursor found within 50 px of
 * the touch-down x, or pans traces vertically when there is none. Holding still within 20 px for
 * 500 ms adds a cursor. A second finger switches movement to the midpoint of the pair and lets go
 * of any dragged cursor. lastX and lastY hold the previous point, so each move applies only the
 * step since the last event.
 */
package com.selrora.minis.fft;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.touch.Pointer;
import com.selrora.minis.touch.Vec2;

public class FftTouchHandler implements View.OnTouchListener {

    Vec2 midpoint = new Vec2(0, 0);
    float startDeltaX = 0;
    float startDeltaY = 0;
    float lastX = 0;
    float lastY = 0;
    float lastDeltaX = 1;
    float lastDeltaY = 1;
    Pointer primaryPointer;
    Pointer secondaryPointer;
    FftRenderer renderer;
    FftCursor draggedCursor = null;

    /**
     * Fires once after 500 ms; lifting, a second finger or moving more than 20 px cancels it
     * before then.
     */
    CountDownTimer longPressTimer = new CountDownTimer(500, 500) {
        //onfinish for hold detection
        @Override
        public void onFinish() {
            // The finger may already have lifted, which clears primaryPointer.
            if (primaryPointer == null) {
                return;
            }
            // Only a finger still near its start counts as a hold. addCursor returns null when
            // another cursor lies within 50 px, and then nothing is dragged.
            if (primaryPointer.getOffset().length() < 20) {
                // start or move cursor
                draggedCursor = renderer.addCursor(primaryPointer.getPosition());
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    public FftTouchHandler(FftRenderer fftRenderer) {
        renderer = fftRenderer;
    }

    void redraw() {
        renderer.requestRedraw();
    }

    float deltaX() {
        return secondaryPointer.getPosition().getX() - primaryPointer.getPosition().getX();
    }

    float deltaY() {
        return secondaryPointer.getPosition().getY() - primaryPointer.getPosition().getY();
    }

    Vec2 computeMidpoint() {
        return Vec2.midpoint(primaryPointer.getPosition(), secondaryPointer.getPosition());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        for (int i = 0; i < event.getPointerCount(); i++) {
            // Pointers are looked up by id, and ids with no entry are skipped.
            Pointer pointer = Pointer.pointers[event.getPointerId(i)];
            if (pointer != null) {
                pointer.setPosition(event.getX(i), event.getY(i));
            }
        }

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                primaryPointer = new Pointer(event.getX(), event.getY(), event.getPointerId(event.getActionIndex()));
                primaryPointer.resetTime();
                longPressTimer.start();
                // Grabbing a nearby cursor here makes the following moves drag it instead of
                // panning.
                draggedCursor = renderer.findCursorNear(lastX);
                break;


            case MotionEvent.ACTION_POINTER_DOWN:
                // secondary finger down
                secondaryPointer = new Pointer(
                        event.getX(event.getActionIndex()),
                        event.getY(event.getActionIndex()),
                        event.getPointerId(event.getActionIndex()));
                // common the primary pointer's X / Y ready for midpoint
                primaryPointer = new Pointer(
                        event.getX(event.findPointerIndex(primaryPointer.getId())),
                        event.getY(event.findPointerIndex(primaryPointer.getId())),
                        event.getPointerId(event.findPointerIndex(primaryPointer.getId())));
                midpoint = Vec2.midpoint(primaryPointer.getPosition(), secondaryPointer.getPosition());
                // lastX and lastY move to the midpoint, so the first two-finger move is measured
                // from there and not from the single finger.
                lastX = computeMidpoint().getX();
                lastY = computeMidpoint().getY();
                startDeltaX = deltaX();
                startDeltaY = deltaY();
                lastDeltaX = deltaX();
                lastDeltaY = deltaY();
                // A second finger rules out a long press.
                longPressTimer.cancel();
                draggedCursor = null; // if we are doing a pinch, deselect the cursor
                break;

            case MotionEvent.ACTION_UP:
                // if we only have a primary pointer (finger 1)
                // check how long they've been in contact
                // measure displacement
                longPressTimer.cancel();
                // A short, still tap (under 250 ms and 20 px) only refreshes the axis view and the
                // cursors through onCursorMoved.
                if(primaryPointer.getAge() < 250 &&
                        primaryPointer.getOffset().length()
                                < 20) {
                    renderer.onCursorMoved(primaryPointer.getPosition());
                }
                primaryPointer = null;
                secondaryPointer = null;
                // clear the cursors... it's 'safe' to remove off-screen ones
                if(draggedCursor != null &&
                        (draggedCursor.position < 0 || draggedCursor.position > renderer.grid.viewWidth)) {
                  // A cursor released outside 0..viewWidth is deleted; dragging one to x −30 and
                  // lifting removes it.
                  renderer.removeCursor(draggedCursor);
                }
                draggedCursor = null;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                int pointerId = event.getPointerId(event.getActionIndex());
                // finger 1 exits
                if (pointerId == primaryPointer.getId()) {
                    longPressTimer.cancel();
                    if(secondaryPointer == null) {
                        // A finger no longer tracked as secondary (a third one came and went) is
                        // still down and becomes primary. Returns without the redraw at the end.
                        int remaining = event.getActionIndex() == 0 ? 1 : 0;
                        primaryPointer = new Pointer(event.getX(remaining), event.getY(remaining), event.getPointerId(remaining));
                        return true; // multitouch turned off
                    }
                    // The remaining finger takes over as primary by taking the secondary's
                    // position and id.
                    primaryPointer.setPosition(
                            secondaryPointer.getPosition().getX(),
                            secondaryPointer.getPosition().getY());
                    primaryPointer.setId(secondaryPointer.getId());
                    // draw from where frame 2 is - N.B. we're at actionpointer up so ptr 2 is still record
                    // finger 2 exits
                } else {
                    primaryPointer.setPosition(
                            primaryPointer.getPosition().getX(),
                            primaryPointer.getPosition().getY());
                    primaryPointer.setId(primaryPointer.getId());
                    // Restarting the age makes the tap check at ACTION_UP count time from this
                    // moment.
                    primaryPointer.resetTime();
                }
                secondaryPointer = null;
                // Resetting to the remaining finger keeps the next move from jumping by the gap
                // between that finger and the old midpoint.
                lastX = primaryPointer.getPosition().getX();
                lastY = primaryPointer.getPosition().getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Without an index, getX and getY read pointer index 0.
                float x = event.getX();
                float y = event.getY();
                if (secondaryPointer != null) {
                    x = computeMidpoint().getX();
                    y = computeMidpoint().getY();
                    float deltaX = deltaX();
                    float deltaY = deltaY();
                    //calculate zoom level
                    if (lastDeltaX < 100 && lastDeltaX > -100) {
                        lastDeltaX = deltaX;
                    }
                    if (lastDeltaY < 100 && lastDeltaY > -100) {
                        lastDeltaY = deltaY;
                    }

                }
                if(draggedCursor != null) {
                    // The cursor moves by the step since the last event, e.g. 200 to 230 adds 30
                    // px, and its frequency is recomputed from the new pixel.
                    draggedCursor.position += (x - lastX);
                    draggedCursor.updateValueFromPosition(renderer.grid);
                } else {
                    // With no cursor, only the vertical step pans, and horizontal motion is
                    // ignored.
                    renderer.panTraces(
                            y - lastY);
                }
                lastX = x;
                lastY = y;
                if (primaryPointer.getOffset().length() > 20) {
                    longPressTimer.cancel();
                }
                break;
        }
        redraw();
        return true;
    }
}
