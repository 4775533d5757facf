/*
 * Running statistic that keeps only the most recent sample, whatever its value, and reports it.
 */
package com.selrora.minis.utilities;

public class LatestStat extends RunningStat{
    float value;
    @Override
    public float getValue() {
        return value;
    }

    @Override
    public float update(float point) {
        this.value = point;
        return point;
    }
}
