/*
 * Turns a trace's histogram into bar-chart triangles in a direct native-order float buffer. The
 * constructor sizes and fills the buffer; update refills it in place while the size still matches
 * and reallocates otherwise. Bars span 0..1 in x and use raw summed counts as heights.
 */
package com.selrora.minis.oscilloscope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class HistogramBuffer {

    public int offset = 0;
    public int vertexCount;
    public float[] vertices;
    private int maxValue = 0;
    private FloatBuffer vertexBuffer;
    private java.nio.ByteBuffer byteBuffer;

    public HistogramBuffer(Trace trace) {
        allocate(trace);
    }

    private void fillVertices(Trace trace) {

        maxValue = 0;
        // sum the histogram in groups of 16 bins
        int[] sums = new int[trace.histogram.length / 16];

        for (int i = 0; i < sums.length; i++) {
            for (int j = 0; j < 16; j++) {
                sums[i] += trace.histogram[i * 16 + j];
            }
        }

        float step = 1f / sums.length;
        // A local write cursor; the public offset field is left untouched.
        int offset = 0;

        // two triangles per bar
        for (int i = 0; i < sums.length; i++) {

            if (sums[i] > maxValue) {
                maxValue = sums[i];
            }
            // Bar i covers x from i*step to (i+1)*step with height sums[i], drawn as two triangles
            // of three vertices each. maxValue ends up as the largest sum.
            vertices[offset++] = i * step;
            vertices[offset++] = sums[i];

            vertices[offset++] = i * step;
            vertices[offset++] = 0;
            vertices[offset++] = (i + 1) * step;
            vertices[offset++] = 0;

            vertices[offset++] = i * step;
            vertices[offset++] = sums[i];
            vertices[offset++] = (i + 1) * step;
            vertices[offset++] = 0;
            vertices[offset++] = (i + 1) * step;
            vertices[offset++] = sums[i];
        }
    }

    private void allocate(Trace trace) {

        // Six vertices per 16 bins: a 256-bin histogram gives 16 bars and 96 vertices, i.e. 192
        // floats.
        vertexCount = trace.histogram.length * 6 / 16;

        vertices = new float[vertexCount * 2];

        fillVertices(trace);
        byteBuffer = ByteBuffer.allocateDirect((vertices.length * 4));                        // Initialize point array
        byteBuffer.order((ByteOrder.nativeOrder()));                        // Use native byte order
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void update(Trace trace) {
        // The same vertex count means the existing buffer fits, so only its contents are
        // rewritten.
        if (vertexCount == trace.histogram.length * 6 / 16) {
            fillVertices(trace);
            vertexBuffer.position(0);
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        }
        else {
            allocate(trace);
        }
    }
}
