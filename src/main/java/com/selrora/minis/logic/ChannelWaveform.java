/*
 * Builds an OpenGL line strip for one logic channel's square wave from packed samples, taking bit
 * bitIndex of each sample. Vertices sit at x = sample index × unitScale and at y = LogicRenderer's
 * top bound for 1 and bottom bound for 0, and are copied into a direct native-order float buffer
 * that draw hands to GL10 as a black 2-pixel strip.
 */
package com.selrora.minis.logic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ChannelWaveform {
    /**
     * Static and shared, but read only at construction, so a change affects only waveforms built
     * afterwards.
     */
    public static float unitScale = 1f;
    public float width = 0;
    public int vertexCount;
    private float[] points;
    private FloatBuffer vertexBuffer;
    private int[] samples;
    private int bitIndex;

    /**
     * Sample 0 is read unconditionally, so an empty array throws here.
     */
    ChannelWaveform(int[] samples, int bitIndex) {
        width = unitScale * samples.length;

        // Worst case is a transition at every sample: 2 floats for the start, 4 per transition and
        // 2 for the end give 4 × length, e.g. bits 0,1,0 use 2 + 8 + 2 = 12 = 4 × 3.
        points = new float[samples.length * 2 * 2];

        this.samples = samples;
        this.bitIndex = bitIndex;

        int currentBit = sampleBit(0);

        int pointIndex = 0;

        points[pointIndex++] = 0;
        points[pointIndex++] = levelFor(currentBit);

        for (int i = 1; i < samples.length; i++) {
            int bit = sampleBit(i);

            // Runs of equal bits add no vertices; only level changes do.
            if (bit == currentBit) continue;

            final float x = i * unitScale;

            // Both the old and the new level at the same x, which draws the vertical step.
            points[pointIndex++] = x;
            points[pointIndex++] = levelFor(currentBit);

            points[pointIndex++] = x;
            points[pointIndex++] = levelFor(bit);

            currentBit = bit;
        }

        // Extends the last level to the right end. Bits 0,0,1 give (0,bottom) (2,bottom) (2,top)
        // (3,top) and vertexCount 4.
        points[pointIndex++] = samples.length * unitScale;
        points[pointIndex++] = levelFor(currentBit);

        vertexCount = pointIndex / 2;

        // Four bytes per float; GL reads vertex data from a direct buffer in native byte order.
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(pointIndex * 4);

        vertexByteBuffer.order(ByteOrder.nativeOrder());

        vertexBuffer = vertexByteBuffer.asFloatBuffer();

        vertexBuffer.put(points, 0, pointIndex);
        // Rewound so glVertexPointer reads from the first vertex.
        vertexBuffer.position(0);
    }

    private int sampleBit(int i) {
        // Sample 0b0100 with bitIndex 2 gives 1.
        return (samples[i] >> bitIndex) & 0x1;
    }

    private float levelFor(int currentBit) {
        if (currentBit == 1) {
            return LogicRenderer.topBound;
        } else {
            return LogicRenderer.bottomBound;
        }
    }

    /**
     * Synchronized on the waveform; a redraw of a channel builds a new object rather than changing
     * this one.
     */
    public synchronized void draw(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glLineWidth(2);
        gl.glEnable(GL10.GL_BLEND);
        gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);

        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vertexCount);

        gl.glDisable(GL10.GL_BLEND);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
