/*
 * Canvas renderer for one channel's edges, given as a sorted list of batch positions. Edge x is
 * edge × samplesPerBatch × scale + offset × scale, with scale and offset static and shared by
 * every instance. onDraw paints the background and, when the channel is dirty, rebuilds
 * channel.vertices from the edges in view before drawing them as line segments between rails at
 * 10% and 90% of the height. setLogicChannel must be called before the first draw.
 */
package com.selrora.minis.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.FloatBuffer;
import java.util.Collections;

public class LogicDataView extends View {
    int width;
    int height;
    float baseScale = 1.0F;
    public static float scale = 0.5F;
    public static float offset = 0;
    float bottomY;
    float topY;
    Path path;
    Paint linePaint;
    Paint fillPaint;
    private LogicChannel channel;

    public LogicDataView(Context context) {
        super(context);
        initPaints();
    }

    public LogicDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public LogicDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Edge 3, 20 samples per batch, scale 0.5 and offset 10 give 3 × 20 × 0.5 + 10 × 0.5 = 35.
     */
    private float scaledX(int rawEdge, int samplesPerBatch) {
        return rawEdge * samplesPerBatch * scale + offset * scale;
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(2);

        fillPaint = new Paint();
        fillPaint.setColor(0xDDFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);

        path = new Path();
    }

    private void updateDrawable(int samplesPerBatch) {
        Log.d("LogicDataView", "updateDrawable()");

        final float xLimit = 1;
        final float scaledOffset = scale * offset;
        final float visibleStart = -offset;

        final int visibleStartBatch = (int) Math.floor(visibleStart / samplesPerBatch);
        // Width 400, scale 0.5, offset 0 and 20 samples per batch give ceil(400 / 10) = 40.
        final int visibleEndBatch = (int) Math.ceil((width - scaledOffset) / (scale * samplesPerBatch));

        int startE = 0;

        int endE = channel.edges.size() - 1;

        // The edge range is narrowed only when the view starts past batch 0 or ends before
        // channel.visibleEnd; otherwise all edges are used.
        if (visibleStartBatch > 0) {
            startE = findPreviousIndex(visibleStartBatch);

            if (startE < 0) startE = 0;
        }

        if (visibleEndBatch < channel.visibleEnd) {
            endE = findNextIndex(visibleEndBatch);

            if (endE >= channel.edges.size())
                endE = channel.edges.size() - 1;
        }

        // Only a mode of 1 selects the top rail for startY below; any other value means the bottom
        // rail.
        int level = channel.mode;

        if (startE % 2 == 0) {
            level = level == 1 ? 1 : 0;
        }

        final float visibleEdges = endE - startE + 1;

        // Reserves 32 floats per edge in range; the loop writes at most 8 per edge, the start 10
        // and the end 2.
        FloatBuffer polyline = FloatBuffer.allocate((int) (2 * visibleEdges) * 16);

        polyline.position(0);

        // With no edges, a flat line at the mode's rail spans the width. dirty stays true, so each
        // draw rebuilds it.
        if (channel.edges.size() == 0) {
            float y = channel.mode == 1 ? topY : bottomY;

            channel.vertices = new float[]{
                    0, y,
                    width, y,
            };

            return;
        }

        float prevX;

        float firstX = scaledX(channel.edges.get(startE), samplesPerBatch);

        // startY is the y of the level before edge 0 and oppositeY is the other rail, while
        // this.topY and this.bottomY stay the fixed rails.
        float startY = level == 1 ? this.topY : bottomY;
        float oppositeY = startY == this.topY ? this.bottomY : this.topY;

        // Edges alternate the level, so an odd first visible edge starts on the opposite rail.
        float firstY = startE % 2 == 0 ? startY : oppositeY;
        // drawLines takes floats four at a time as separate segments. This pair and the next draw
        // the lead-in level up to the first edge.
        polyline.put(0);
        polyline.put(firstY);

        polyline.put(firstX);
        polyline.put(firstY);

        float levelY = startE % 2 == 0 ? oppositeY : startY;

        // Each edge is drawn as a full rail-to-rail vertical segment, whichever way the level
        // changes.
        polyline.put(firstX);
        polyline.put(this.topY);

        polyline.put(firstX);
        polyline.put(this.bottomY);

        // Starts the next horizontal segment; its end point is written by the loop or by the
        // closing put.
        polyline.put(firstX);
        polyline.put(levelY);

        prevX = firstX;

        // The first pass revisits edge startE, whose x equals prevX, so it only sets the level.
        for (int i = startE; i < endE; i++) {
            float x = scaledX(channel.edges.get(i), samplesPerBatch);

            // Edges closer than one pixel only update the level
            if (x - prevX < xLimit) {
                levelY = i % 2 == 0 ? oppositeY : startY;
                continue;
            }

            float nextLevelY = i % 2 == 0 ? oppositeY : startY;

            polyline.put(x);
            polyline.put(levelY);

            polyline.put(x);
            polyline.put(this.topY);

            polyline.put(x);
            polyline.put(this.bottomY);

            polyline.put(x);
            polyline.put(nextLevelY);

            levelY = nextLevelY;
            prevX = x;
        }

        // Edge endE only ends the pending horizontal segment, because the loop stops before it.
        polyline.put(scaledX(channel.edges.get(endE), samplesPerBatch));
        polyline.put(levelY);

        int floatArrayLength = polyline.position();

        float[] polylineArray = new float[floatArrayLength];
        polyline.position(0);
        polyline.get(polylineArray, 0, floatArrayLength);

        channel.vertices = polylineArray;
        channel.dirty = false;
    }

    /**
     * binarySearch returns the index on a hit and -(insertion point) - 1 otherwise, so negation
     * gives insertion point + 1. For edges [5,10,15] and key 12 this returns 1 (edge 10); a hit on
     * 10 returns -1, which the caller clamps to 0.
     */
    private int findPreviousIndex(int visibleStartBatch) {
        int i = Collections.binarySearch(channel.edges, visibleStartBatch);

        if (i < 0) {
            i *= -1;
        }

        return i - 2;
    }

    /**
     * For edges [5,10,15] and key 12 this returns 5, which the caller clamps to 2; a hit on 10
     * returns 3.
     */
    private int findNextIndex(int visibleEndBatch) {
        int i = Collections.binarySearch(channel.edges, visibleEndBatch);

        if (i < 0) i *= -1;

        return i + 2;
    }


    public void setPath(Path path) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, width, height, fillPaint);

        if (channel.dirty) {
            // Batches are fixed at 20 samples here.
            updateDrawable(20);
        }

        canvas.drawLines(channel.vertices, linePaint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // Rails for high (topY) and low (bottomY) levels, with 10% margins.
        bottomY = height * 0.9f;
        topY = height * 0.1f;

        invalidate();

        Log.d("LogicDataView", "invalidate()");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setLogicChannel(LogicChannel channel) {
        this.channel = channel;
    }
}
