/*
 * Packs two traces' signals into a direct, native-order float buffer of (x, y) pairs and draws
 * them as OpenGL points, which plots the first signal against the second. update overwrites the
 * buffer in place when the sample count is unchanged and rebuilds it otherwise. The y signal must
 * hold at least as many samples as x, since the point count follows x. The trace field supplies
 * the point colour.
 */
package com.selrora.minis.oscilloscope;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class TraceVertexBuffer  {
    
    private FloatBuffer floatBuffer;
    public int pointCount;
    public float[] vertexData;
    public long lastUpdateMillis;

    public Trace trace;

    ByteBuffer byteBuffer;
        
    public TraceVertexBuffer() {
    	// Uses the renderer's primary channel as x and its secondary channel as y.
    	Signal x = OscilloscopeRenderer.primaryChannel.getSignal();
    	Signal y = OscilloscopeRenderer.secondaryChannel.getSignal();
        // Initialize the data arrays...
        pointCount = x.samples.length;

        vertexData = new float[x.samples.length * 2];
        for (int i = 0; i < x.samples.length; i++) {
            vertexData[i*2] = x.samples[i];
            vertexData[i*2+1] = y.samples[i];
        }
        // Four bytes per float. The buffer is direct and in native byte order so OpenGL can read
        // it.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexData.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(vertexData);
        ((Buffer) floatBuffer).position(0);
    }
    public TraceVertexBuffer(Trace x, Trace y) {
        initBuffers(x, y);
    }
    // Interleaves the samples of x and y as vertex pairs
    private void fillVertices(Signal x, Signal y) {
        for (int i = 0; i < x.samples.length; i++) {
            vertexData[i*2] = x.samples[i];
            vertexData[i*2+1] = y.samples[i];
        }
        lastUpdateMillis = System.currentTimeMillis();
    }
    
    private void initBuffers(Trace a, Trace b) {
        Signal x = a.getSignal();
        Signal y = b.getSignal();
        
        pointCount = x.samples.length;
        vertexData = new float[x.samples.length *2];

        fillVertices(x, y);
        
        byteBuffer = ByteBuffer.allocateDirect(vertexData.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(vertexData);
        ((Buffer) floatBuffer).position(0);
    }

    public void update(Trace x, Trace y) {
        // If the sample count changes, for example from 1000 to 2000, new arrays are allocated.
        // Otherwise the existing ones are overwritten.
        if (vertexData.length != x.getSignal().samples.length * 2) {
            initBuffers(x, y);
        } else {
            fillVertices(x.getSignal(), y.getSignal());
            ((Buffer) floatBuffer).position(0);
            floatBuffer.put(vertexData);
            ((Buffer) floatBuffer).position(0);
        }
    }

    public void draw(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer);
        // The trace must be set before draw is called (GlRenderer.updateDrawState sets it).
        gl.glColor4f(trace.getColor().red, trace.getColor().green, trace.getColor().blue, trace.getColor().alpha);
        // pointCount is x's sample count, so one point is drawn per interleaved pair.
        gl.glDrawArrays(GL10.GL_POINTS, 0, pointCount);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
