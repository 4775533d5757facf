package com.selrora.minis.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that the sliding-window maximum and minimum stats drop values once those values leave the
 * window, and that a window of 0 keeps extremes over all time.
 */
public class RunningStatTest {

    @Test
    public void windowStatsForgetValuesThatLeaveTheWindow() {
        WindowMaxStat max = new WindowMaxStat(2);
        WindowMinStat min = new WindowMinStat(2);
        float[] points = {5, 1, 2, 0.5f};
        // With a window of 2, step 2 sees {1, 2}: the 5 has left, so the maximum is 2 while the
        // minimum stays 1.
        float[] maxima = {5, 5, 2, 2};
        float[] minima = {5, 1, 1, 0.5f};
        for (int i = 0; i < points.length; i++) {
            assertEquals(maxima[i], max.update(points[i]), 0);
            assertEquals(minima[i], min.update(points[i]), 0);
        }
    }

    @Test
    public void windowOfZeroKeepsAllTimeExtremes() {
        WindowMaxStat max = new WindowMaxStat(0);
        for (float point : new float[]{3, 7, 1, 2})
            max.update(point);
        assertEquals(7, max.getValue(), 0);
        max.reset();
        // After reset, the maximum returns to negative infinity, so any later value replaces it.
        assertEquals(Float.NEGATIVE_INFINITY, max.getValue(), 0);
    }
}
