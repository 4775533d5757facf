/*
 * Turns a Signal's samples into x/y vertex pairs in a direct native-order float buffer and draws
 * them as a line strip, or as points when OscilloscopeView.noInterpolation is set. Construction
 * and update both go through fillVertices; update reuses the buffer while the sample count is
 * unchanged and reallocates otherwise.
 */
package com.selrora.minis.oscilloscope;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TraceBuffer {

    public int offset = 0;
    public int vertexCount;

    public float[] vertices;

    private FloatBuffer vertexBuffer;
    private java.nio.ByteBuffer byteBuffer;

    public TraceBuffer(Signal signal) {
        allocate(signal);
    }


    private void fillVertices(Signal signal) {

        // By default the trace is centred on x = 0. x is time multiplied by Trace.aspectRatio.
        float startX = -signal.timeStep * Trace.aspectRatio * (vertexCount) / 2;

        // With a trigger index, the trigger sample lands at x = 0: index 2048, step 1.71e-5 and
        // ratio 1.778 give startX of about -0.0622.
        if (Signal.triggerIndex > 0)
            startX = -Signal.triggerIndex * Signal.lastTimeStep * Trace.aspectRatio;

        float step = signal.timeStep * Trace.aspectRatio;

        for (int i = 0; i < vertexCount; i++) {
            vertices[2 * i] = i * step + startX;
            vertices[2 * i + 1] = signal.samples[i];
        }
    }

    private void allocate(Signal signal) {
        vertexCount = signal.samples.length;
        Log.d("a", "" + vertexCount);
        vertices = new float[vertexCount * 2];
        fillVertices(signal);
        byteBuffer = ByteBuffer.allocateDirect((vertices.length * 4));                        // Initialize point array
        byteBuffer.order((ByteOrder.nativeOrder()));                        // Use native byte order
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void update(Signal signal) {
        // Same length means the existing direct buffer still fits, so only its contents are
        // rewritten.
        if (vertices.length == signal.samples.length * 2) {
            fillVertices(signal);
            vertexBuffer.position(0);
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        } else {
            allocate(signal);
        }

    }

    public void draw(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

        if (OscilloscopeView.noInterpolation) {
            gl.glDrawArrays(GL10.GL_POINTS, 0, vertexCount);
        } else {
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, vertexCount);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public void drawWithGap(GL10 gl, int gap) {
        // A gap of 0 draws the whole trace.
        if (gap == 0) {
            draw(gl);
            return;
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        if (OscilloscopeView.noInterpolation) {
            gl.glDrawArrays(GL10.GL_POINTS, 0, gap - 2);
            // Leaves an undrawn hole after the gap index: with 4096 vertices and gap 1000 the
            // first draw covers vertices 0..997 and the second starts at 1409 with 2685 vertices,
            // ending at 4093.
            gl.glDrawArrays(GL10.GL_POINTS, gap + vertexCount / 10, vertexCount - gap - vertexCount / 10 - 2);
        } else {
            gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, gap - 2);
            gl.glDrawArrays(GL10.GL_LINE_STRIP, gap + vertexCount / 10, vertexCount - gap - vertexCount / 10 - 2);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
