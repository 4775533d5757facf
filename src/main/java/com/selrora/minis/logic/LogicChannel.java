/*
 * Per-channel state shared by the analyzer, the adapter's row views and the drawing code. index
 * chooses which sample bit the channel shows; color is a random opaque colour for its row; dirty
 * and vertices serve the canvas LogicDataView; waveform serves the GL renderer; dataView and
 * glView point at whichever row last bound this channel.
 */
package com.selrora.minis.logic;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LogicChannel {

    static int count = 0;
    static Random random = new Random();
    String label = "CLOCK";
    int index = 0;
    int mode = 0;
    int visibleEnd = 0;
    int color;
    boolean dirty = true;
    float[] vertices;
    public Path path;
    LogicDataView dataView;
    LogicGLDataView glView;
    ChannelWaveform waveform;

    List<Integer> edges;

    public LogicChannel() {
        // The counter is static and shared by all instances; LogicAnalyzerView restarts it for
        // each view's channels.
        index = count++;
        // nextInt(0xFFFFFF) yields an RGB value from 0 to 0xFFFFFE, and OR-ing in 0xFF000000 makes
        // the ARGB colour fully opaque.
        color = (random.nextInt(0xFFFFFF) | 0xFF000000);

        edges = new ArrayList<>();
    }

    public String getDisplayName() {
        // Channel 3 with the default label shows "3 - CLOCK".
        return index + " - " + label;
    }

    public int getColor() {
        return color;
    }
}
