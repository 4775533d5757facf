/*
 * Shows a table of channel measurements. A header names the enabled statistic columns (last, mean,
 * min, max), then each measurement gets a row with the channel name in its colour, its unit and
 * the formatted values. Column widths come from text bounds: a sample value string sets each
 * statistic column, and the longest name and longest unit set the first two. updateMetrics
 * recomputes these widths and the view size whenever measurements or text size change, and
 * onMeasure takes that size regardless of the parent's specs. With no measurements, a centred hint
 * is shown instead.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.selrora.minis.R;
import com.selrora.minis.utilities.ChannelMeasurement;

import java.util.ArrayList;

public class MeasurementView extends View {
    /**
     * Static, so one header colour is shared by all instances.
     */
    public static int textColor = Color.WHITE;

    Paint paint;
    private ArrayList<ChannelMeasurement> measurements = new ArrayList<>();

    String hintText = "";
    String lastLabel = "Last";
    String meanLabel = "Mean";
    String minLabel = "Min";
    String maxLabel = "Max";

    private float rowHeight = 10;
    private float nameWidth = 10;
    private float valueWidth = 10;
    private float columnWidth = 10;
    private float padding = 8;

    /**
     * Toggles for the statistic columns. The width follows them only when updateSize runs, through
     * updateMetrics or onMeasure.
     */
    public boolean showLast = true;
    public boolean showMean = true;
    public boolean showMin = true;
    public boolean showMax = true;

    public MeasurementView(Context context) {
        super(context);
        init();
    }

    public MeasurementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeasurementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void measureText(Paint p, String s, Rect r) {
        p.getTextBounds(s, 0, s.length(), r);
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(24);

        hintText = getResources().getString(R.string.tap_to_add_measurement);
        lastLabel = getResources().getString(R.string.last);
        meanLabel = getResources().getString(R.string.mean);
        minLabel = getResources().getString(R.string.min);
        maxLabel = getResources().getString(R.string.max);

        updateMetrics();
    }

    public void updateMetrics() {
        Rect r = new Rect();

        // A sample value string sets the row height and the width of each statistic column.
        measureText(paint, "-100.00 kHz", r);

        rowHeight = r.height();
        columnWidth = r.width();

        // Both widths are reset before the loop, so removing the longest name shrinks its column.
        nameWidth = 0;
        valueWidth = 0;
        for (ChannelMeasurement m : measurements) {
            measureText(paint, m.getChannel().getName(), r);
            if (r.width() > nameWidth) nameWidth = r.width();

            measureText(paint, m.getUnit(), r);
            if (r.width() > valueWidth) valueWidth = r.width();
        }

        updateSize();
    }

    /**
     * Duplicates are allowed, and each added object gets its own row.
     */
    public void addMeasurement(ChannelMeasurement m) {
        measurements.add(m);
        updateMetrics();
        requestLayout();
        invalidate();
    }

    void updateSize() {
        // The width is the name and unit columns with two paddings each, plus columnWidth and one
        // padding per shown column. It is never less than one column, even when all columns are
        // off.
        float minWidth = nameWidth + padding * 2 + valueWidth + padding * 2 + columnWidth + padding;        // 1 column minimum
        float width = nameWidth + padding * 2 + valueWidth + padding * 2;

        if (showLast) width += columnWidth + padding;
        if (showMean) width += columnWidth + padding;
        if (showMin) width += columnWidth + padding;
        if (showMax) width += columnWidth + padding;

        if (width < minWidth) width = minWidth;

        // Height is one header row plus one row per measurement, each rowHeight plus padding, with
        // a minimum of three rows. With rowHeight 17 and padding 8, one measurement gives 50,
        // which is raised to 75.
        int height = (int) (rowHeight + padding) * (measurements.size() + 1);
        int minHeight = (int) (rowHeight + padding) * 3;
        if (height < minHeight) height = minHeight;

        setMeasuredDimension((int) width, height);
    }

    public void removeMeasurement(ChannelMeasurement m) {
        // Removes the first entry that is equal under ArrayList equality, then refits the size.
        measurements.remove(m);
        updateMetrics();
        requestLayout();
        invalidate();
    }

    public boolean hasMeasurement(ChannelMeasurement m) {
        return (measurements.contains(m));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (measurements.size() > 0) {
            paint.setTextAlign(Paint.Align.LEFT);
            // Shifts right by 10 and down so the header baseline sits at rowHeight.
            canvas.translate(10, rowHeight);
            paint.setColor(textColor);
            // save and restore keep the header's column shifts from moving the rows.
            canvas.save();
            canvas.translate(nameWidth + padding * 2 + valueWidth + padding * 2, 0);
            if (showLast) {
                canvas.drawText(lastLabel, 0, 0, paint);
                canvas.translate(columnWidth + padding, 0);
            }
            if (showMean) {
                canvas.drawText(meanLabel, 0, 0, paint);
                canvas.translate(columnWidth + padding, 0);
            }
            if (showMin) {
                canvas.drawText(minLabel, 0, 0, paint);
                canvas.translate(columnWidth + padding, 0);
            }
            if (showMax) {
                canvas.drawText(maxLabel, 0, 0, paint);
                canvas.translate(columnWidth + padding, 0);
            }
            canvas.restore();

            for (ChannelMeasurement m : measurements) {
                paint.setColor(m.getChannel().getColor().toArgb());
                // Each row's baseline sits rowHeight plus padding below the previous one.
                canvas.translate(0, rowHeight + padding);
                canvas.drawText(m.getChannel().getName(), 0, 0, paint);
                canvas.drawText(m.getUnit(), nameWidth + padding * 2, 0, paint);
                // Value columns start after the name and unit columns, each columnWidth plus
                // padding apart; only the columns shown in the header are drawn.
                int column = 0;
                // With nameWidth 40, valueWidth 20, padding 8 and columnWidth 100, the columns
                // start at x 92, 200, 308 and 416, matching the header.
                if (showLast) canvas.drawText(m.formatLatest(), nameWidth + padding * 2 + (valueWidth + padding * 2) + (columnWidth + padding) * column++, 0, paint);
                if (showMean) canvas.drawText(m.formatAverage(), nameWidth + padding * 2 + (valueWidth + padding * 2) + (columnWidth + padding) * column++, 0, paint);
                if (showMin) canvas.drawText(m.formatMin(), nameWidth + padding * 2 + (valueWidth + padding * 2) + (columnWidth + padding) * column++, 0, paint);
                if (showMax) canvas.drawText(m.formatMax(), nameWidth + padding * 2 + (valueWidth + padding * 2) + (columnWidth + padding) * column++, 0, paint);
            }
        } else {
            paint.setColor(Color.WHITE);
            // The hint is centred on the canvas, whose size comes from getWidth and getHeight.
            canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(hintText, 0, 0, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both specs and reports the size computed by updateSize.
        updateSize();
    }

    public void setTextSize(float size) {
        // All metrics derive from the paint's text size, so they are measured again.
        paint.setTextSize(size);
        updateMetrics();
        requestLayout();
        invalidate();
    }
}
