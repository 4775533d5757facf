/*
 * Draws the text and line layer over the scope's graticule rectangle, and turns taps and drags in
 * its side margins into scale and trigger-level changes. onDraw works only in ANALOG mode and
 * after setRenderer. It first fills NaN scales from remembered values, then draws labels for the
 * left and right traces, time labels along the bottom, optional reference values along the top,
 * cursor lines with readouts and gaps, the selected trace's level guide and the per-division text.
 * The bounds rectangle, the cursor list and the renderer's channel list are shared with their
 * owners, and the two lists are read under locks on themselves.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.R;
import com.selrora.minis.touch.Vec2;
import com.selrora.minis.utilities.IntListener;
import com.selrora.minis.utilities.Utils;

import java.util.ArrayList;

public class OscilloscopeAxisSurfaceView extends View implements View.OnTouchListener {
    public OscilloscopeView scopeView;
    Trace leftChannel;
    Trace rightChannel;
    OscilloscopeRenderer renderer;
    Paint textPaint;
    Paint cursorPaint;
    Paint guidePaint;
    /**
     * Half the sum of descent and ascent, which is negative; subtracting it from a y value centres
     * the text on that y.
     */
    float textOffset;
    ArrayList<Cursor> cursors;
    int width;
    int height;
    float minOffset = -10.0f;
    float lastTouchY;
    /**
     * Gesture state from ACTION_DOWN: the start point here, then the start time and whether the
     * touch has moved more than 20 px.
     */
    Vec2 downPoint;
    long downTime;
    boolean dragged;
    /**
     * Graticule rectangle in this view's pixels; every label and line is placed relative to it.
     */
    Rect bounds;

    Cursor selectedCursor = null;
    /**
     * Last valid vertical scale seen in onDraw, copied into any trace whose scale is NaN.
     */
    float lastVoltsPerDiv = 1.0f;
    float zoomScale = 1.0f;

    /**
     * The same fallback for the shared horizontal scale, starting at 0.003 s per division.
     */
    float defaultTimePerDiv = 0.003f;
    /**
     * Side output of selectPrefix, read by the format methods right after calling it; each call
     * overwrites it.
     */
    double unitMultiplier = 1.0;

    public OscilloscopeAxisSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
        this.bounds = new Rect();
        this.dragged = false;
    }

    /**
     * Determines the SI prefix for the given magnitude.
     * Sets unitMultiplier as appropriate and returns appropriate suffix
     *
     * @param abs_val absolute value of signal (positive)
     * @return string of appropriate SI suffix
     */
    String selectPrefix(double abs_val) {
        unitMultiplier = 1.0;
        String suffix = "";
        // Each threshold sits a factor of 1000 below its prefix boundary, so 0.05 gives milli and
        // 50 gives no prefix. NaN fails every test and, like values of 1e14 or more, keeps no
        // prefix and multiplier 1.
        if (abs_val < 1.e-10) {
            // pico
            suffix = "p";
            unitMultiplier = 1.e12;
        } else if (abs_val < 1.e-7) {
            // nano
            suffix = "n";
            unitMultiplier = 1.e9;
        } else if (abs_val < 1.e-4) {
            // micro
            suffix = "µ";
            unitMultiplier = 1.e6;
        } else if (abs_val < 0.1) {
            // milli
            suffix = "m";
            unitMultiplier = 1.e3;
        } else if (abs_val < 100) {
            // no prefix
            unitMultiplier = 1.0;
        } else if (abs_val < 1.e5) {
            // kilo
            suffix = "k";
            unitMultiplier = 1.e-3;
        } else if (abs_val < 1.e8) {
            // mega
            suffix = "M";
            unitMultiplier = 1.e-6;
        } else if (abs_val < 1.e11) {
            // giga
            suffix = "G";
            unitMultiplier = 1.e-9;
        } else if (abs_val < 1.e14) {
            // tera
            suffix = "T";
            unitMultiplier = 1.e-12;
        }

        return suffix;

    }

    String formatTimeLabel(float time) {
        // The prefix follows the time per division, not the label's own value, so all labels on
        // the axis share it. With 0.003 s/div, a label of -0.015 s becomes -15.00 ms.
        String suffix = selectPrefix(Trace.getHorizontalScale());
        suffix = " " + suffix + "s";
        double valToRound = time * unitMultiplier;
        // The test is signed, so negative values always get two decimals.
        if (valToRound > 100) {
            // 1 dp, appropriate prefix
            return String.format("%.1f", valToRound) + suffix;
        } else {
            // 2 dp, appropriate prefix
            return String.format("%.2f", valToRound) + suffix;
        }
    }

    String formatChannelValue(Trace t, float value) {
        // Same scheme using the trace's display scale and unit: at 0.5 per division, 2.5 V prints
        // as 2.50 V.
        String suffix = selectPrefix(t.getDisplayScale());
        suffix = " " + suffix + t.getUnit();
        double valToRound = value * unitMultiplier;
        if (valToRound > 100) {
            // 1 dp, appropriate prefix
            return String.format("%.1f", valToRound) + suffix;
        } else {
            // 2 dp, appropriate prefix
            return String.format("%.2f", valToRound) + suffix;
        }
    }

    public OscilloscopeAxisSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaints();
        this.bounds = new Rect();
        this.dragged = false;
    }

    public OscilloscopeAxisSurfaceView(Context context) {
        super(context);
        initPaints();
        this.bounds = new Rect();
        this.dragged = false;

    }

    public void initPaints() {
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(Color.WHITE);

        // 10 density-independent pixels, converted to device pixels through the screen density.
        this.textPaint.setTextSize(10 * this.getResources().getDisplayMetrics().density);
        this.textPaint.setAntiAlias(true);
        // Computed after the text size is set, because ascent and descent depend on it.
        this.textOffset = (textPaint.descent() + textPaint.ascent()) / 2;

        this.cursorPaint = new Paint();
        this.cursorPaint.setStyle(Paint.Style.STROKE);

        this.cursorPaint.setColor(Color.LTGRAY);
        this.cursorPaint.setStrokeWidth(2);

        this.guidePaint = new Paint();
        this.guidePaint.setStyle(Paint.Style.STROKE);

        this.guidePaint.setColor(Color.LTGRAY);
        this.guidePaint.setStrokeWidth(1);
    }


    /**
     * set rect based on supplied bounds
     **/
    void setRect(int left, int top, int right, int bottom) {
        // Writes into the current Rect; after setBounds that is the caller's Rect, so the caller
        // sees these values too.
        this.bounds.left = left;
        this.bounds.top = top;
        this.bounds.right = right;
        this.bounds.bottom = bottom;


    }

    void setChannels(Trace leftChannel, Trace rightChannel) {
        this.leftChannel = leftChannel;
        this.rightChannel = rightChannel;
    }

    @Override
    public void onDraw(Canvas c) {
        if (bounds == null) return;
        if (renderer == null) return;
        // NaN scales are replaced from the remembered fallback and valid ones refresh it. Left is
        // handled before right, so when both are valid the right trace's scale is the one
        // remembered.
        if (Float.isNaN(Trace.getHorizontalScale())) {
            Trace.setHorizontalScale(defaultTimePerDiv);
        } else {
            defaultTimePerDiv = Trace.getHorizontalScale();
        }
        if (this.leftChannel != null) {
            if ((this.leftChannel != null) && Float.isNaN(this.leftChannel.getDisplayScale())) {
                this.leftChannel.setDisplayScale(lastVoltsPerDiv);

            } else {
                lastVoltsPerDiv = this.leftChannel.getDisplayScale();
            }
        }
        if (this.rightChannel != null) {
            if (Float.isNaN(this.rightChannel.getDisplayScale())) {
                this.rightChannel.setDisplayScale(lastVoltsPerDiv);

            } else {
                lastVoltsPerDiv = this.rightChannel.getDisplayScale();
            }
        }
        // Only ANALOG draws anything; every other mode leaves this layer empty.
        switch (this.renderer.displayMode) {
            case ANALOG:
                //Draw Y Axis Labels

                float xPos = this.bounds.left - 10;
                this.textPaint.setTextAlign(Paint.Align.RIGHT);
                if (this.leftChannel != null) {
                    this.textPaint.setColor(this.leftChannel.getColor().toArgb());

                    // Eleven labels run from the bottom (i = 0) to the top (i = 10), with the
                    // offset counted in divisions. At scale 0.5 and offset 0 this gives -2.50 at
                    // the bottom, 0.00 at the centre and 2.50 at the top.
                    for (int i = 0; i <= 10; i++) {
                        String s = formatChannelValue(this.leftChannel, (-5 + (i) - this.leftChannel.getVerticalOffset()) * this.leftChannel.getDisplayScale());
                        c.drawText(s, xPos, this.bounds.bottom + ((float) (this.bounds.top - this.bounds.bottom) * i) / 10 - this.textOffset, this.textPaint);
                    }
                }
                this.textPaint.setColor(Graticule.highlightColor.toArgb());
                this.textPaint.setTextAlign(Paint.Align.CENTER);
                // The baseline sits below the rectangle by about the text height plus 10 px; the
                // minus is needed because ascent plus descent is negative.
                int yPos = this.bounds.bottom - (int) (textPaint.ascent() + textPaint.descent()) + 10;
                //Draw X Axis Labels

                boolean drawEveryLabel = this.textPaint.measureText("-100.00 ms") < (this.bounds.right - this.bounds.left) / 10;
                // If a sample wide label fits in one division, all 11 labels are drawn; otherwise
                // only every second one (i = 0, 2, ... 10).
                for (int i = 0; i <= 10; i += (drawEveryLabel ? 1 : 2)) {


                    // Label text
                    this.textPaint.setColor(Graticule.highlightColor.toArgb());
                    // The time offset over Trace.aspectRatio is subtracted in division units, then
                    // the result is scaled by time per division.
                    float txt = (-5 + i - Trace.getHorizontalScroll() / Trace.aspectRatio) * Trace.getHorizontalScale();
                    c.drawText(formatTimeLabel(txt), (float) this.bounds.left + ((float) (this.bounds.right - this.bounds.left) * i) / 10, yPos, this.textPaint);
                    // Reference values go along the top edge at the nine inner divisions, read at
                    // each label's time; NaN readings are skipped.
                    if (Trace.referenceTrace != null) {
                        if (i != 0 && i != 10) {
                            this.textPaint.setColor(Trace.referenceTrace.getColor().toArgb());
                            float v = Trace.referenceTrace.getValueAt(txt);
                            if (!Float.isNaN(v)) {
                                c.drawText(Utils.formatWithSiPrefix(v, Trace.referenceTrace.getUnit()), (float) this.bounds.left + ((float) (this.bounds.right - this.bounds.left) * i) / 10, this.bounds.top - textPaint.descent(), this.textPaint);
                            }
                        }
                    }
                }
                if (this.rightChannel != null) {
                    this.textPaint.setColor(this.rightChannel.getColor().toArgb());
                    this.textPaint.setTextAlign(Paint.Align.LEFT);
                    // Mirrors the left labels, left-aligned 10 px to the right of the rectangle.
                    xPos = this.bounds.right + 10;
                    for (int i = 0; i <= 10; i++) {
                        String s = formatChannelValue(this.rightChannel, (-5 + (i) - this.rightChannel.getVerticalOffset()) * this.rightChannel.getDisplayScale());
                        c.drawText(s, xPos, this.bounds.bottom + ((float) (this.bounds.top - this.bounds.bottom) * i) / 10 - this.textOffset, this.textPaint);
                    }
                }
                this.textPaint.setTextAlign(Paint.Align.LEFT);


                //Draw Cursors
                if (cursors != null) {
                    this.cursorPaint.setColor(Graticule.highlightColor.toArgb());
                    // Holding the list's own lock keeps out other code that synchronizes on the
                    // same list while the cursors are drawn.
                    synchronized (cursors) {
                        Cursor lastCursor = null;
                        float lineHeight = -textPaint.ascent() + textPaint.descent();
                        for (Cursor c1 : cursors) {
                            // screenX is measured from bounds.left. Cursors at or beyond either
                            // edge are skipped and are not used as an end of a gap.
                            if (c1.screenX > 0 && c1.screenX < bounds.right - bounds.left) {
                                c.drawLine(c1.screenX + this.bounds.left, this.bounds.top, c1.screenX + this.bounds.left, this.bounds.bottom, cursorPaint);
                                textPaint.setTextAlign(Paint.Align.LEFT);
                                // The map is cleared and refilled by sampleChannels. An exception
                                // raised while iterating it is logged, and the remaining readouts
                                // for this cursor are dropped.
                                try {
                                    int ypos = 0;
                                    // One readout line per visible trace with a non-NaN sample,
                                    // stacked downward from the top.
                                    for (Trace key : c1.valuesByChannel.keySet()) {
                                        if (!key.isVisible()) continue;
                                        float value = c1.valuesByChannel.get(key);
                                        if (Float.isNaN(value)) continue;

                                        textPaint.setColor(key.getColor().toArgb());

                                        c.drawText("" + Utils.formatWithSiPrefix(value, key.getUnit()), c1.screenX + this.bounds.left + 10, this.bounds.top + 10 - textPaint.ascent() + ypos * lineHeight, textPaint);
                                        ypos++;
                                    }
                                } catch (Exception e) {
                                    Log.e("OscAxisSurfaceView", "Concurrent exception handled");
                                    e.printStackTrace();
                                }


                                // A gap readout is drawn between this cursor and the previous
                                // drawn one only when they are more than 100 px apart. A list not
                                // ordered by screenX gives negative gaps, which are skipped, so
                                // the list is expected to be sorted with Cursor's comparator.
                                if (lastCursor != null && c1.screenX - lastCursor.screenX > 100) {
                                    c.drawLine(this.bounds.left + lastCursor.screenX + 20, this.bounds.bottom - 20, this.bounds.left + c1.screenX - 20, this.bounds.bottom - 20, cursorPaint);
                                    c.drawLine(this.bounds.left + lastCursor.screenX + 20, this.bounds.bottom - 20, this.bounds.left + lastCursor.screenX + 40, this.bounds.bottom - 30, cursorPaint);
                                    c.drawLine(this.bounds.left + lastCursor.screenX + 20, this.bounds.bottom - 20, this.bounds.left + lastCursor.screenX + 40, this.bounds.bottom - 10, cursorPaint);

                                    c.drawLine(this.bounds.left + c1.screenX - 20, this.bounds.bottom - 20, this.bounds.left + c1.screenX - 40, this.bounds.bottom - 30, cursorPaint);
                                    c.drawLine(this.bounds.left + c1.screenX - 20, this.bounds.bottom - 20, this.bounds.left + c1.screenX - 40, this.bounds.bottom - 10, cursorPaint);

                                    this.textPaint.setColor(Graticule.highlightColor.toArgb());
                                    this.textPaint.setTextAlign(Paint.Align.CENTER);
                                    float textPos = this.bounds.left + (c1.screenX + lastCursor.screenX) / 2;
                                    float deltaT = c1.time - lastCursor.time;
                                    float minWidth = this.textPaint.measureText("100.02 ms , 100.25 kHz");
                                    String text = Utils.formatWithSiPrefix(deltaT, "s");

                                    // The frequency is added only when the gap is wider than the
                                    // sample text; a deltaT of 0.002 s gives 500 Hz.
                                    if (c1.screenX - lastCursor.screenX > minWidth) {
                                        text += " , " + Utils.formatWithSiPrefix(1 / deltaT, "Hz");
                                    }

                                    c.drawText(text, textPos, this.bounds.bottom - 20 - textPaint.descent(), this.textPaint);
                                }
                                lastCursor = c1;
                            }


                        }
                    }


                }
                //Draw the offset guide line of the selected trace
                if (this.renderer.state.trace != null) {
                    // The guide height in divisions is (level + offset * scale) / scale. Level 0,
                    // offset 1 and scale 0.5 give 1 division, drawn at top + 0.4 * height, since
                    // the centre is at 0.5 and each division is a tenth.
                    float offsetVal = this.renderer.state.level;
                    float vScale = this.renderer.state.trace.getDisplayScale();
                    float trOffsetVolts = this.renderer.state.trace.getVerticalOffset();
                    float trOffsetPx = trOffsetVolts * vScale;
                    offsetVal += trOffsetPx;
                    float offsetScale = offsetVal / vScale;
                    float offsetYPos = this.bounds.top + (1f - (0.5f + offsetScale / 10)) * (this.bounds.bottom - this.bounds.top);
                    // Drawn only when strictly inside the rectangle.
                    if (offsetYPos > this.bounds.top && offsetYPos < this.bounds.bottom) {
                        guidePaint.setColor(this.renderer.state.trace.getColor().toArgb());
                        c.drawLine(this.bounds.left, offsetYPos, this.bounds.right, offsetYPos, guidePaint);
                    }
                }


                //Draw Time Div text
                try {
                    this.textPaint.setTextAlign(Paint.Align.LEFT);
                    float lineHeight = this.textPaint.descent() - this.textPaint.ascent();
                    // The s/div line sits half a line above the bottom, and the trace lines stack
                    // above it.
                    float ys = this.bounds.bottom - lineHeight / 2;
                    this.textPaint.setColor(Graticule.highlightColor.toArgb());
                    String formattedTimeString = Utils.formatWithSiPrefix(Trace.getHorizontalScale(), "s/div");
                    c.drawText(formattedTimeString, this.bounds.left + 10, ys, this.textPaint);

                    int ypos = 1;
                    // Channels are read under the renderer's list lock, last first, each visible
                    // one a line higher than the one before.
                    synchronized (this.renderer.channels) {
                        int size = this.renderer.channels.size();
                        for (int idx = size - 1; idx >= 0; idx--) {
                            Trace t = this.renderer.channels.get(idx);
                            if (t.isVisible()) {
                                float value = t.getDisplayScale();
                                this.textPaint.setColor(t.getColor().toArgb());

                                String vdiv = Utils.formatWithSiPrefix(value, t.getUnit() + "/div");
                                c.drawText(vdiv, this.bounds.left + 10, this.bounds.bottom - (ypos + 0.5f) * lineHeight, this.textPaint);
                                ypos++;
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
                if (Trace.referenceTrace != null) {
                }


                break;
            default:
                break;


        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float currentY = event.getY();
        float currentX = event.getX();
        int action = event.getActionMasked();
        switch (action) {
            // A press in a side margin records its time and consumes the gesture. A press over the
            // graticule returns false so other handlers get it.
            case MotionEvent.ACTION_DOWN:
                this.downPoint = new Vec2(currentX, currentY);
                this.lastTouchY = currentY;
                this.dragged = false;
                if (currentX < this.bounds.left || currentX > this.bounds.right) {
                    this.downTime = System.currentTimeMillis();
                    Log.d("OscAxisSurfaceView", "downtime" + downTime);
                    return true;
                } else return false;

            case MotionEvent.ACTION_UP:
                // A tap ends less than 50 px from the press point and was never flagged as
                // dragged.
                float dragDistance = (this.downPoint.subtract(new Vec2(currentX, currentY)).length());
                if (dragDistance < 50 && !this.dragged) {
                    if (currentX < this.bounds.left) {

                        // Under 200 ms opens the scale picker, over 300 ms resets the level, and
                        // 200 to 300 ms does nothing.
                        if (System.currentTimeMillis() - this.downTime < 200) {
                            //Open scale settings dialogue
                            if (this.leftChannel != null) {
                                // The picker range scales with gain: from minVerticalScaleFactor
                                // times gain up to 20 times gain.
                                final float CLOSE_MINIMUM = Trace.minVerticalScaleFactor * leftChannel.getGain();
                                final float FAR_MAXIMUM = leftChannel.getGain() * 20;
                                Utils.ScaleOptions options = Utils.buildScaleOptions(CLOSE_MINIMUM, FAR_MAXIMUM, leftChannel.getUnit(), false);
                                // index ends at 1 plus the count of option values below the
                                // current scale; with values 0.1, 0.2, 0.5 and a current scale of
                                // 0.5 it is 3.
                                int index = 1;
                                for (int i = 0; i < options.values.length && leftChannel.getDisplayScale() > options.values[i]; i++) {
                                    index++;
                                }
                                scopeView.showNumberPicker(
                                        String.format(this.getResources().getString(R.string.select_voltdiv), leftChannel.getName()),
                                        options.labels,
                                        new IntListener() {
                                            @Override
                                            public void accept(int idx) {
                                                // options is effectively final, so the listener
                                                // reads the same arrays the labels came from.
                                                leftChannel.setDisplayScale(options.values[idx]);

                                                scopeView.refreshAll();
                                            }
                                        }, index);
                            }

                        } else if (System.currentTimeMillis() - this.downTime > 300) { //Reset the offset
                            // The left side sets the level directly and redraws.
                            this.renderer.state.level = 0;
                            this.renderer.redraw();
                        }
                        return true;

                    } else if (currentX > this.bounds.right) {
                        // Same timing as the left side; a long press resets the level through
                        // the renderer.
                        if (System.currentTimeMillis() - this.downTime < 200) {
                            //Open scale settings dialogue
                            if (this.rightChannel != null) {
                                final float CLOSE_MINIMUM = Trace.minVerticalScaleFactor * rightChannel.getGain();
                                final float FAR_MAXIMUM = rightChannel.getGain() * 20;
                                Utils.ScaleOptions options = Utils.buildScaleOptions(CLOSE_MINIMUM, FAR_MAXIMUM, rightChannel.getUnit(), false);
                                int index = 1;
                                for (int i = 0; i < options.values.length && rightChannel.getDisplayScale() > options.values[i]; i++) {
                                    index++;
                                }
                                scopeView.showNumberPicker(
                                        String.format(this.getResources().getString(R.string.select_voltdiv), rightChannel.getName()),
                                        options.labels,
                                        new IntListener() {
                                            @Override
                                            public void accept(int idx) {
                                                rightChannel.setDisplayScale(options.values[idx]);

                                                scopeView.refreshAll();
                                            }
                                        }, index);
                            }

                        } else if (System.currentTimeMillis() - this.downTime > 300) { //Reset the offset
                            // The right side resets the level through the renderer instead.
                            this.renderer.resetTriggerLevel();
                        }
                    }

                    if (currentY > this.bounds.bottom - 50) {
                        long elapsedTouch = (System.currentTimeMillis() - this.downTime);
                        if (elapsedTouch < 200) {

                        } else if ((System.currentTimeMillis() - this.downTime > 300)) {

                        }
                    }
                }


                // Taps on the right side or over the graticule, and all drags, end unconsumed.
                return false;

            case MotionEvent.ACTION_MOVE:
                // Once the touch has moved more than 20 px it is no longer a tap, even if it comes
                // back.
                if (this.downPoint.subtract(new Vec2(currentX, currentY)).length() > 20)
                    this.dragged = true;

                // Every move scrolls the trigger level by the vertical step, with upward movement
                // positive, wherever the finger is.
                this.renderer.scrollTriggerLevel(this.lastTouchY - currentY);


                this.lastTouchY = currentY;
                if (currentX < this.bounds.left) return true;
                else return false;

        }
        // Other actions, such as cancel, are not consumed.
        return false;

    }

    void setBounds(Rect mGraticuleBounds) {
        // Shares the caller's Rect rather than copying it.
        this.bounds = mGraticuleBounds;
    }

    void setCursors(ArrayList<Cursor> mCursors) {
        this.cursors = mCursors;
    }

    /**
     * Must be set before drawing or touch handling: onDraw returns early without it, while onTouch
     * uses it directly.
     */
    void setRenderer(OscilloscopeRenderer mOscilloscopeRenderer) {
        this.renderer = mOscilloscopeRenderer;
    }


}
