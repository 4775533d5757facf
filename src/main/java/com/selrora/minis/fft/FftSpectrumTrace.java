/*
 * Turns a Signal's spectrum into a GL line strip on the shared log-frequency axis. Each bin's x
 * comes from FftGrid's static bounds and frequency range, and its y from the signal's lookupTable.
 * The vertices live in a direct buffer: update refills it in place when the bin count is unchanged
 * and reallocates it otherwise. The draw methods render the buffer, optionally with a hole in the
 * line.
 */
package com.selrora.minis.fft;

import com.selrora.minis.oscilloscope.Signal;
import com.selrora.minis.utilities.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FftSpectrumTrace {

    public float vertices[]; // vertex array
    public int pointCount;
    ByteBuffer rawBuffer;
    private FloatBuffer vertexBuffer;

    /**
     * Constructor - set up the buffer
     */
    public FftSpectrumTrace(Signal s) {
        initialize(s);
    }

    private void fillVertices(Signal s) {
        float freq = 1.0f / s.timeStep;
        // Bin spacing is the sample rate divided by the padded FFT length; 1000 samples pad to
        // 1024.
        float ftResolution = freq / Utils.nextPowerOfTwo(s.samples.length);
        freq = ftResolution * pointCount;
        double xFraction;

        double freqScale = 1 / Math.log10(FftGrid.maxFreq / FftGrid.minFreq);

        for (int c = 0; c < pointCount; c++) {
            // Bin 0 is 0 Hz, for which log10 returns negative infinity, so the first vertex's x is
            // negative infinity.
            xFraction = freqScale * Math.log10(c * ftResolution / FftGrid.minFreq);
            vertices[c * 2] = FftGrid.bounds.left +
                    FftGrid.bounds.width() * (float) xFraction;
            // lookupTable must hold at least pointCount entries.
            vertices[c * 2 + 1] = s.lookupTable[c];
        }
    }

    private void initialize(Signal s) {
        // freq is determined by sample size
        if (s.lookupTable == null) {
            return;
        }
        // Counts the bins from 0 Hz up to the Nyquist frequency: 1000 samples pad to 1024, giving
        // 513 points.
        pointCount = Utils.nextPowerOfTwo(s.samples.length) / 2 + 1;
        vertices = new float[pointCount * 2]; // waveform is vertex count * 2
        fillVertices(s);

        rawBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        // byte is 8 bits, float is 32 bits
        rawBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = rawBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void update(Signal s) {
        // As in initialize, a signal with no spectrum yet leaves the current vertices and count.
        if (s.lookupTable == null) {
            return;
        }
        // resize the buff if necessary
        pointCount = Utils.nextPowerOfTwo(s.samples.length) / 2 + 1;

        // An equal length means the existing direct buffer fits, so only its contents are
        // overwritten.
        if (vertices.length == pointCount * 2) {
            // self managed buf
            fillVertices(s);
            vertexBuffer.position(0);
            vertexBuffer.put(vertices);
            vertexBuffer.position(0);
        } else {
            initialize(s); // this sorts out the buffer
        }
    }

    public void draw(GL10 gl) {

        if (vertexBuffer == null) {
            return;
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, pointCount);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public void drawWithGap(GL10 gl, int gap) {

        if (gap == 0) {
            draw(gl);
            return;
        }

        if (vertexBuffer == null) {
            return;
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // With 513 points and gap 50, the first strip covers vertices 0 to 47. The second starts
        // at 51 + 50 = 101 and draws 410, leaving 48 to 100 out.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, gap - 2);
        int p = pointCount;
        gl.glDrawArrays(GL10.GL_LINE_STRIP,
                (p / 10) + gap,
                p - gap - (p / 10) - 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

}
