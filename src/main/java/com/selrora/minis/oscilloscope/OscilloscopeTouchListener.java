package com.selrora.minis.oscilloscope;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.touch.Pointer;
import com.selrora.minis.touch.Vec2;

/**
 * Manages all touch interactions for the oscilloscope: Dragging channels,
 * dragging cursors, zoom, scroll, scale.
 */

public class OscilloscopeTouchListener implements View.OnTouchListener {

	Pointer firstPointer, secondPointer;
	Vec2 midpoint = new Vec2(0, 0);
	OscilloscopeRenderer oscilloscope;

	float startSpanX = 0;
	float startSpanY = 0;
	float lastMidX = 0;
	float lastMidY = 0;
	float spanX = 1;
	float spanY = 1;
	Cursor dragTarget = null;

	// Long press without moving places a cursor
	CountDownTimer longPressTimer = new CountDownTimer(500,500) {
		@Override
		public void onFinish() {
			if (firstPointer == null)
				return;
			// Runs 500 ms after the first finger lands. A cursor is placed only if that finger's
			// offset is still under 20, so a drag never drops a cursor.
			if (firstPointer.getOffset().length() < 20) {
				dragTarget = oscilloscope.placeCursor(firstPointer.getPosition());
			}
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	};
	
	public OscilloscopeTouchListener(OscilloscopeRenderer oscilloscope) {
		this.oscilloscope = oscilloscope;
	}
	
	void refresh() {
		oscilloscope.redraw();
	}
	
	float computeSpanX() {
		return (secondPointer.getPosition().getX() - firstPointer.getPosition().getX());
	}
	
	float computeSpanY() {
		return (secondPointer.getPosition().getY() - firstPointer.getPosition().getY());
	}

	Vec2 computeMidpoint() {
		return Vec2.midpoint(firstPointer.getPosition(), secondPointer.getPosition());
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Update the pointer positions:
		for (int i = 0; i < event.getPointerCount(); i++) {
			// Pointer.pointers is indexed by pointer id, and null slots are skipped. Positions are
			// updated before the mode check, so they stay current in every display mode.
			Pointer pointer = Pointer.pointers[event.getPointerId(i)];
			if (pointer != null) {
				pointer.setPosition(event.getX(i), event.getY(i));
			}
		}

		// Outside ANALOG mode the event is not consumed and no gesture state changes.
		if (oscilloscope.displayMode != OscilloscopeRenderer.DisplayMode.ANALOG)
			return false;
		
		switch (event.getActionMasked()) {
		// FINE SET STATE 1: INDIVIDUAL MOVE MODE
		case MotionEvent.ACTION_DOWN:
			// Clear any previous touch state
			lastMidX = event.getX();
			lastMidY = event.getY();
			firstPointer = new Pointer(event.getX(), event.getY(), event.getPointerId(event.getActionIndex()));
			firstPointer.resetTime();
			longPressTimer.start();
			// A finger that lands near an existing cursor grabs it. Otherwise horizontal moves
			// scale the timebase.
			dragTarget = oscilloscope.findCursorNear(lastMidX);
			break;
		// FINE SET STATE 2: MULTITOUCH ZOOM STATE:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Another finger just pressed:
			secondPointer = new Pointer(event.getX(event.getActionIndex()),
					event.getY(event.getActionIndex()),
					event.getPointerId(event.getActionIndex()));
			// The first pointer is rebuilt by looking up its id, because pointer indices can shift
			// when another finger is added.
			firstPointer = new Pointer(event.getX(event.findPointerIndex(firstPointer.getId())),
					event.getY(event.findPointerIndex(firstPointer.getId())),
					event.getPointerId(event.findPointerIndex(firstPointer.getId())));
			midpoint = Vec2.midpoint(firstPointer.getPosition(), secondPointer.getPosition());
			lastMidX = computeMidpoint().getX();
			lastMidY = computeMidpoint().getY();
			startSpanX = computeSpanX();
			startSpanY = computeSpanY();
			spanX = computeSpanX();
			spanY = computeSpanY();
			// A second finger ends both the long press and the cursor drag.
			longPressTimer.cancel();
			dragTarget = null;
			oscilloscope.dragChannels(new Vec2(lastMidX, lastMidY));
			break;
		case MotionEvent.ACTION_MOVE: {
			// Zoom and Move are both happening at the same time...
	
			float x = event.getX();
			float y = event.getY();
			
			if (secondPointer != null) {
				// With two fingers the midpoint stands in for the single finger, so the pan
				// follows both.
				x = computeMidpoint().getX();
				y = computeMidpoint().getY();

				float cx = computeSpanX();
				float cy = computeSpanY();
				// The reference span keeps following the fingers only while it is under 100 in
				// magnitude. After that it stays fixed, and zoom gets current over reference. For
				// example, a span of 150 growing to 300 gives a factor of 2. A reference of zero
				// (fingers level on that axis) gives a factor of 1 there.
				if (spanX < 100 && spanX > -100)
					spanX = cx;
				if (spanY < 100 && spanY > -100)
					spanY = cy;
				oscilloscope.zoom(spanX == 0 ? 1 : cx / spanX, spanY == 0 ? 1 : cy / spanY);
			}

			// A grabbed cursor moves by the horizontal delta and then recomputes its time from the
			// graticule.
			if (dragTarget != null) {
				dragTarget.screenX += (x - lastMidX);
				dragTarget.updateTimeFromTransform(oscilloscope.graticule);
			} else {
				oscilloscope.scaleTimebase(x - lastMidX);
				oscilloscope.scroll(y - lastMidY);
			}
			lastMidX = x;
			lastMidY = y;
			
			if (firstPointer.getOffset().length() > 20)
				longPressTimer.cancel();
		}
			break;
		case MotionEvent.ACTION_POINTER_UP:

			// If the lifted finger was the first, the second takes over its position and id, so
			// later MOVE events keep tracking. With no second finger the method returns without a
			// redraw.
			if (event.getPointerId(event.getActionIndex()) == firstPointer.getId()) {
				longPressTimer.cancel();
				if (secondPointer == null)
					return true;
				firstPointer.setPosition(secondPointer.getPosition().getX(), secondPointer.getPosition().getY());
				firstPointer.setId(secondPointer.getId());
			}
			else{
				firstPointer.setPosition(firstPointer.getPosition().getX(), firstPointer.getPosition().getY());
				firstPointer.setId(firstPointer.getId());
				firstPointer.resetTime();
			}
			secondPointer = null;
			// Resetting the last midpoint to the remaining finger keeps the next MOVE delta from
			// jumping.
			lastMidX = firstPointer.getPosition().getX();
			lastMidY = firstPointer.getPosition().getY();
			oscilloscope.advance();
			break;
		case MotionEvent.ACTION_UP: {
			longPressTimer.cancel();

			// A tap is an age under 250 with an offset under 20. Only a tap selects a channel.
			if (firstPointer.getAge() < 250 && firstPointer.getOffset().length() < 20) {
				oscilloscope.selectChannel(firstPointer.getPosition());
			}
			
			firstPointer = null;
			secondPointer = null;
			// A cursor dropped outside 0 to graticule width is removed.
			if (dragTarget != null && (dragTarget.screenX < 0 || dragTarget.screenX > oscilloscope.graticule.width))
				oscilloscope.removeCursor(dragTarget);
			dragTarget = null;
		}
			break;
		}
		refresh();
		return true;
	}
}
