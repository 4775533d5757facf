/*
 * Base for statistics fed one sample at a time through update, which returns the new value that
 * getValue then reports.
 */
package com.selrora.minis.utilities;

public abstract class RunningStat {
    public abstract float getValue();
    public abstract float update(float point);
}
