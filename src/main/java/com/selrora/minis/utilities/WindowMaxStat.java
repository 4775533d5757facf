/*
 * Reports the largest of the last n samples, kept in a circular buffer whose empty slots hold
 * negative infinity; with n of zero or less it keeps the largest value ever seen.
 */
package com.selrora.minis.utilities;

public class WindowMaxStat extends RunningStat {
    private float[] buffer;
    private int size = 0;
    private int index = 0;
    private float max = Float.NEGATIVE_INFINITY;

    public WindowMaxStat(int n) {
        size = n;
        reset();
    }

    private void recomputeMax() {
        max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < size; i++) {
            if (buffer[i] > max) {
                max = buffer[i];
            }
        }
    }

    public float getValue() {
        return max;
    }

    public float update(float value) {
        if (size > 0) {
            buffer[index] = value;
            index++;
            if (index >= size) {
                index = 0;
            }
            if (value > max) {
                max = value;
            }
            // The maximum is taken from the buffer alone by scanning all n slots, so evicted
            // values drop out: with n = 2, samples 5, 1, 2 give 5, 5, 2.
            recomputeMax();
        } else {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    public void reset() {
        max = Float.NEGATIVE_INFINITY;
        if (size > 0) {
            buffer = new float[size];
        }
        for (int i = 0; i < size; i++) {
            buffer[i] = Float.NEGATIVE_INFINITY;
        }
    }
}
