/*
 * Keeps the mean of the most recent n samples using a circular buffer and a running sum; with n of
 * zero or less it keeps the mean of every sample since the last reset.
 */
package com.selrora.minis.utilities;

public class WindowAverageStat extends RunningStat {
    private int size = 0;
    private int index = 0;
    private float sum = 0f;
    private float average = 0f;
    private int count = 0;
    private float[] buffer;

    public WindowAverageStat(int n) {
        size = n;
        if (size > 0) {
            buffer = new float[size];
        }
    }

    private void recomputeSum() {
        sum = 0f;
        for (int x = 0; x < size; x++) {
            sum += buffer[x];
        }
    }

    public float getValue() {
        return average;
    }

    public float update(float value) {
        if (size > 0) {
            // Unwritten slots hold 0, so subtracting them changes nothing while count grows; with
            // n = 3, updates 2, 4, 6, 8 give averages 2, 3, 4, 6.
            float elementToBeRemoved = buffer[index];
            sum = sum - elementToBeRemoved;
            sum = sum + value;
            buffer[index] = value;
            index++;
            if (count < size) {
                count++;
            }
            if (index >= size) {
                index = 0;
            }
            // A NaN sum, e.g. from an infinite value leaving the window, is rebuilt from the
            // buffer and clears once the bad value is evicted.
            if (Float.isNaN(sum)) {
                recomputeSum();
            }
            average = sum / count;
        } else {
            // In unbounded mode a NaN sum restarts the mean from this sample, with index counting
            // samples.
            if (Float.isNaN(sum)) {
                reset();
            }
            sum += value;
            ++index;
            average = sum / index;
        }
        return average;
    }

    public void reset() {
        if (size > 0)
            buffer = new float[size];
        sum = 0f;
        average = 0f;
        index = 0;
        count = 0;
    }
}
