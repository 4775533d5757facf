/*
 * Builds a fixed arrow-shaped marker and draws it as triangles from a direct vertex buffer. Draw
 * sets no colour or transform, so the caller positions, scales and colours it.
 */
package com.selrora.minis.oscilloscope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Marker {
    private FloatBuffer vertexBuffer;

    public float[] vertices;

    public Marker() {

        // A 2x1 rectangle hanging below y = 0 (two triangles) plus a tip reaching down to (0, -2),
        // so the shape points downward from the origin.
        vertices = new float[] {  // Triangle vertices of the marker shape
                -1,0,
                1,0,
                1,-1,

                -1, 0,
                 1, -1,
                -1, -1,

                -1,-1,
                 1, -1,
                0,   -2

        };

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect((vertices.length * 4));                        // Initialize point array
        byteBuffer.order((ByteOrder.nativeOrder()));                    // Use native byte order
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

    }

    public void draw(GL10 gl) {

        // Draw the marker triangles
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // Nine vertices, matching the 18 floats above.
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 9);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
