/*
 * Marks one point on the spectrum plot by a screen x in pixels (position) and the matching
 * frequency (value), and keeps the two in step through an FftGrid. syncWithGrid picks the
 * direction from mode. updateTraceValues samples each visible trace at the value, and the
 * comparisons order cursors by position.
 */
package com.selrora.minis.fft;

import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.touch.Vec2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class FftCursor implements Comparable, Comparator {
    float position = 0;
    float value = 0;
    /**
     * Mode 0 derives value from position. Any other mode, 1 here, derives position from value, so
     * the cursor stays on its frequency when the grid rescales.
     */
    byte mode = 1;
    HashMap<Trace, Float> traceValues;


    public FftCursor(float value, float position) {
        this.position = position;
        this.value = value;
        traceValues = new HashMap<>();
    }

    public int comparePosition(FftCursor another) {
        // The difference is truncated to int, so cursors less than a pixel apart, such as 10.4 and
        // 10.9, compare equal.
        return (int) (position - another.position);
    }

    public int comparePositions(FftCursor a, FftCursor b) {
        return (int) (a.position - b.position);
    }

    public void syncWithGrid(FftGrid grid) {
        if (mode == 0) {
            value = grid.pixelToData(new Vec2(position, 0)).getX();
        } else {
            position = grid.dataToPixel(new Vec2(value, 0)).getX();
        }
    }

    public void updateTraceValues(ArrayList<Trace> traces) {
        // performance hit - get Trace info
        traceValues.clear();
        for (Trace trace : traces) {

            if (trace.isVisible()) {
                traceValues.put(trace, trace.getSignal().valueAtTime(value));
            }
        }
    }

    public void updateValueFromPosition(FftGrid grid) {
        value = grid.pixelToData(new Vec2(position, 0)).getX();
    }

    @Override
    public int compare(Object t0, Object t1) {
        return comparePositions((FftCursor) t0, (FftCursor) t1);
    }

    @Override
    public int compareTo(Object t1) {
        return comparePosition((FftCursor) t1);
    }
}
