/*
 * Holds one measurement marker as a time and a horizontal pixel position, kept in step through a
 * Graticule: in mode 0 the pixel position drives the time, otherwise the time drives the pixel
 * position. sampleChannels then reads each visible trace at that time, and the comparator orders
 * markers by pixel position.
 */
package com.selrora.minis.oscilloscope;

import com.selrora.minis.touch.Vec2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class Cursor implements Comparator {
    float time = 0.0f;
    float screenX = 0.0f;
    byte mode = 1; //0 = SCREEN 1=TIME
    HashMap<Trace, Float> valuesByChannel;

    public Cursor(float t, float mScreenX) {
        this.screenX = mScreenX;
        this.time = t;
        this.valuesByChannel = new HashMap<>();
    }

    public int compareByX(Cursor a1, Cursor a2) {
        return Float.compare(a1.screenX, a2.screenX);
    }

    /**
     * Call after the view transform changes; with the default mode 1 the marker keeps its time and
     * moves on screen.
     */
    public void updateFromTransform(Graticule g) {
        if (this.mode == 0) {
            this.time = g.toScaledWorld(new Vec2(this.screenX, 0.0f)).getX();
        } else {
            this.screenX = g.toPixel(new Vec2(this.time, 0.0f)).getX();
        }
    }

    public void sampleChannels(ArrayList<Trace> channelsList) {
        this.valuesByChannel.clear();
        for (Trace c : channelsList) {
            if (c.isVisible()) {
                this.valuesByChannel.put(c, Float.valueOf(c.getValueAt(this.time)));
            }
        }
    }

    public void updateTimeFromTransform(Graticule g) {
        this.time = g.toScaledWorld(new Vec2(this.screenX, 0.0f)).getX();
    }


    @Override
    public int compare(Object o1, Object o2) {
        return compareByX((Cursor) o1, (Cursor) o2);
    }
}
