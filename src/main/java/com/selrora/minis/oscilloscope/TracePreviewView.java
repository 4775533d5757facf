/*
 * Draws a small static preview of a trace: a one-period sine curve over a 3 by 3 grid on black, in
 * the colour set by the layout attribute or setTraceColor. Both point arrays are rebuilt in
 * onSizeChanged from the new size, and onDraw only replays them, so a size change must come before
 * drawing. Only the two-argument constructor creates the paints that setTraceColor and
 * getTraceColor use.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrora.minis.R;

public class TracePreviewView extends View {
    /**
     * Shared by all instances; the colour fields below start out as references to these same
     * objects.
     */
    public static RgbaColor blackColor = new RgbaColor(0, 0, 0);
    public static RgbaColor defaultTraceColor = Trace.traceColors[0];
    public static RgbaColor accentColor = new RgbaColor(0.188f, 0.345f, 0.306f, 1.0f);

    public static int pointCount = 100;

    Paint tracePaint;
    Paint gridPaint;

    int viewWidth;
    int viewHeight;

    float[] tracePoints;
    float[] gridLines;

    float strokeWidth = 2.0f;
    RgbaColor traceColor = defaultTraceColor;
    RgbaColor backgroundColor = blackColor;
    RgbaColor gridColor = accentColor;

    int initialTraceColor = 0xffff0000;

    public TracePreviewView(Context context) {
        super(context);
    }

    public TracePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();

        TypedArray styleableAttributes = context.obtainStyledAttributes(attrs, R.styleable.TracePreviewView);
        try {
            // Reads previewTraceColor, falling back to 0 (fully transparent) when the
            // attribute is absent.
            int initialTraceColorAttr = styleableAttributes.getColor(R.styleable.TracePreviewView_previewTraceColor, 0);
            setTraceColor(initialTraceColorAttr);
        } finally {
            styleableAttributes.recycle();
        }
    }

    public TracePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void initPaints() {
        tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tracePaint.setColor(traceColor.toArgb());
        // The second setColor wins, so the paint starts opaque red until the constructor applies
        // the layout attribute.
        tracePaint.setColor(initialTraceColor);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(strokeWidth);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(gridColor.toArgb());
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
    }

    void buildTracePoints() {
        // Four floats per segment (x0, y0, x1, y1). Stepping from 0.1w to 0.9w by 0.8w/100 gives
        // 101 segments, the first zero-length, for 404 = 4*100 + 4 floats; at width 0 the step is
        // 0 and the array's end stops the loop.
        tracePoints = new float[4 * pointCount + 4];

        int index = 0;
        float xStartRatio = 0.1f;
        float xEndRatio = 0.9f;
        float xRange = viewWidth * 0.8f;
        float xStep = xRange / pointCount;

        float prevX = xStartRatio * viewWidth;
        float prevY = viewHeight / 2;

        for (float x = xStartRatio * viewWidth; x <= xEndRatio * viewWidth && index < tracePoints.length; x += xStep) {
            // index grows by 4 per segment, so segment k uses the angle k * pi / 50, and k = 100
            // reaches 2 * pi. This draws one full period with an amplitude of 0.4 of the height
            // about the centre; positive values go upward because canvas y grows downward.
            float y = (float) (viewHeight / 2 - viewHeight * 0.4f * Math.sin((float) index / pointCount / 2.0f * Math.PI));
            tracePoints[index++] = prevX;
            tracePoints[index++] = prevY;
            tracePoints[index++] = x;
            tracePoints[index++] = y;
            prevX = x;
            prevY = y;
        }
    }

    void buildGridLines() {
        // Four lines of four floats each: verticals at 1/3 and 2/3 of the width and horizontals at
        // 1/3 and 2/3 of the height. For a 300 by 150 view that is x = 100 and 200, and y = 50 and
        // 100.
        this.gridLines = new float[4 * 4];

        gridLines[0] = 1f * viewWidth / 3;
        gridLines[1] = 0;
        gridLines[2] = 1f * viewWidth / 3;
        gridLines[3] = viewHeight;

        gridLines[4] = 2f * viewWidth / 3;
        gridLines[5] = 0;
        gridLines[6] = 2f * viewWidth / 3;
        gridLines[7] = viewHeight;

        gridLines[8] = 0;
        gridLines[9] = 1f * viewHeight / 3;
        gridLines[10] = viewWidth;
        gridLines[11] = 1f * viewHeight / 3;

        gridLines[12] = 0;
        gridLines[13] = 2f * viewHeight / 3;
        gridLines[14] = viewWidth;
        gridLines[15] = 2f * viewHeight / 3;
    }

    int getTraceColor() {
        return tracePaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both arrays come from onSizeChanged.
        canvas.drawColor(backgroundColor.toArgb());
        canvas.drawLines(gridLines, gridPaint);
        canvas.drawLines(tracePoints, tracePaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;

        buildTracePoints();
        buildGridLines();
    }

    public void setTraceColor(int color) {
        tracePaint.setColor(color);
        // postInvalidate lets this be called from any thread, not only the UI thread.
        postInvalidate();
    }
}
