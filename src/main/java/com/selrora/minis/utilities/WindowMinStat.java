/*
 * Reports the smallest of the last n samples, kept in a circular buffer whose empty slots hold
 * positive infinity; with n of zero or less it keeps the smallest value ever seen.
 */
package com.selrora.minis.utilities;

public class WindowMinStat extends RunningStat {
    private float[] buffer;
    private int size = 0;
    private int index = 0;
    private float min = Float.POSITIVE_INFINITY;

    public WindowMinStat(int n) {
        size = n;
        reset();
    }

    private void recomputeMin() {
        min = Float.POSITIVE_INFINITY;
        for (int i = 0; i < size; i++) {
            if (buffer[i] < min) {
                min = buffer[i];
            }
        }
    }

    public float getValue() {
        return min;
    }

    public float update(float value) {
        if (size > 0) {
            buffer[index] = value;
            index++;
            if (index >= size) {
                index = 0;
            }
            if (value < min) {
                min = value;
            }
            // The minimum is taken from the buffer alone by scanning all n slots, so evicted
            // values drop out: with n = 2, samples 1, 5, 4 give 1, 1, 4.
            recomputeMin();
        } else {
            if (value < min) {
                min = value;
            }
        }
        return min;
    }

    public void reset() {
        min = Float.POSITIVE_INFINITY;
        if (size > 0) {
            buffer = new float[size];
        }
        for (int i = 0; i < size; i++) {
            buffer[i] = Float.POSITIVE_INFINITY;
        }
    }
}
