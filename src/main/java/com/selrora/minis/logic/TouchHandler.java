/*
 * Turns touch events on the logic analyzer view into pan and pinch-zoom of the waveform by calling
 * LogicRenderer's static pan, computeScaleOffset, applyZoom and commitZoom, then asks the view to
 * re-render. With one finger down, each move pans by the change in x since lastX. A second finger
 * starts a pinch. Its midpoint becomes the pan reference and the anchor for scaling, and each move
 * sets the zoom from the current span divided by the span when the pinch began. Lifting one of two
 * fingers commits the pinch, so the next pinch scales from the new zoom.
 */
package com.selrora.minis.logic;

import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.touch.Pointer;
import com.selrora.minis.touch.Vec2;

/***********************************************************************************************************************
 *
 * TouchHandler
 *
 **********************************************************************************************************************/
 public class TouchHandler implements View.OnTouchListener {
    LogicAnalyzerView view;
    /**
     * The finger tracked since ACTION_DOWN; it is rebuilt at each pointer change so its stored
     * position matches that event.
     */
    Pointer primaryPointer;
    Pointer secondaryPointer;
    Vec2 pinchCenter = new Vec2(0, 0);
    float currentSpan = 0;
    float lastX = 0;
    /**
     * Span when the current pinch began. Moves divide by it and do not update it, so zoom is
     * relative to the pinch start rather than to the previous move.
     */
    float lastSpan = 1;

    /***********************************************************************************************************************
     * TouchHandler
     **********************************************************************************************************************/
    public TouchHandler(LogicAnalyzerView view) {
        super();
        this.view = view;
    }

    /***********************************************************************************************************************
     * redraw
     **********************************************************************************************************************/
    void redraw() {
        view.renderAll();
    }

    /***********************************************************************************************************************
     * spanX
     **********************************************************************************************************************/
    float spanX() {
        // Signed horizontal distance, secondary minus primary. Only x counts, so fingers moving
        // purely vertically leave the zoom unchanged.
        return secondaryPointer.getPosition().getX() - primaryPointer.getPosition().getX();
    }

    /***********************************************************************************************************************
     * midpoint
     **********************************************************************************************************************/
    Vec2 midpoint() {
        return Vec2.midpoint(primaryPointer.getPosition(), secondaryPointer.getPosition());
    }

    /***********************************************************************************************************************
     * touch message handler
     **********************************************************************************************************************/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Updates the position of each pointer registered in Pointer.pointers under an active id;
        // ids with no entry are skipped.
        for (int i = 0; i < event.getPointerCount(); i++) {
            Pointer p = Pointer.pointers[event.getPointerId(i)];
            if (p != null) {
                p.setPosition(event.getX(i), event.getY(i));
            }
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                primaryPointer = new Pointer(event.getX(), event.getY(), event.getPointerId(event.getActionIndex()));
                primaryPointer.resetTime();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                secondaryPointer = new Pointer(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()), event.getPointerId(event.getActionIndex()));
                // The primary pointer is rebuilt from its current index, because pointer indices
                // can shift when another finger lands while ids stay stable.
                primaryPointer = new Pointer(event.getX(event.findPointerIndex(primaryPointer.getId())), event.getY(event.findPointerIndex(primaryPointer.getId())), event.getPointerId(event.findPointerIndex(primaryPointer.getId())));
                pinchCenter = Vec2.midpoint(primaryPointer.getPosition(), secondaryPointer.getPosition());
                // Switching the pan reference to the midpoint stops the first two-finger move from
                // jumping by the distance between the finger and the midpoint.
                lastX = midpoint().getX();

                currentSpan = spanX();
                // Records the pinch centre in waveform units as the anchor applyZoom scales about.
                LogicRenderer.computeScaleOffset(pinchCenter.getX());
                lastSpan = spanX();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // if the primary pointer was lifted, promote the secondary pointer to primary
                if (event.getPointerId(event.getActionIndex()) == primaryPointer.getId()) {
                    primaryPointer = new Pointer(
                            secondaryPointer.getPosition().getX(),
                            secondaryPointer.getPosition().getY(),
                            secondaryPointer.getId()
                    );
                } else {
                    // keep the primary pointer, dropping secondary
                    primaryPointer = new Pointer(event.getX(event.findPointerIndex(primaryPointer.getId())), event.getY(event.findPointerIndex(primaryPointer.getId())), primaryPointer .getId());
                }

                // pop back to single pointer
                secondaryPointer = null;

                // Re-basing lastX on the remaining finger keeps the next single-finger move from
                // panning by the jump from midpoint to finger.
                lastX = primaryPointer.getPosition().getX();
                // Folds the pinch into the committed zoom and pan, so a later pinch multiplies
                // from this zoom.
                LogicRenderer.commitZoom();
                break;

            case MotionEvent.ACTION_UP:
                primaryPointer = null;
                secondaryPointer = null;
                 redraw();
                break;

            case MotionEvent.ACTION_MOVE:
                // getX() with no index reads pointer index 0.
                float newX = event.getX();
                if (secondaryPointer != null) {
                    newX = midpoint().getX();
                    // Fingers that landed at the same x give no span to scale from.
                    if (lastSpan != 0)
                        LogicRenderer.applyZoom(spanX() / lastSpan);
                    currentSpan = spanX();
                }
                // Pans by the x change since the last event. During a pinch this is the midpoint's
                // motion, so pan and zoom combine.
                LogicRenderer.pan(newX - lastX);
                 lastX = newX;
                redraw();
                break;
        }
            // Consuming every event keeps the following moves and ups coming to this listener.
            return true;
    }
}
