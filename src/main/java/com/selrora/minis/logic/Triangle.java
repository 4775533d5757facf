/*
 * Holds a fixed three-vertex 2-D triangle in a direct, native-ordered float buffer, the layout
 * that OpenGL ES vertex pointers read. pixelScale is a static scale shared with LogicRenderer.
 */
package com.selrora.minis.logic;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/***********************************************************************************************************************
 *
 * Triangle
 *
 **********************************************************************************************************************/
public class Triangle {

    private FloatBuffer vertexBuffer;

    public static float pixelScale=1;
    private float[] vertices = {
            0.25f, -0.4f, //right
            -0.25f, -0.4f, //left
            0.0f, 0.466_025_4f, //top
    };

    public int vertexCount=0;

    /***************************************************************************
     * Constructor
     **************************************************************************/
    Triangle() {

        // Each float takes four bytes, so the 6 floats take 24 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices, 0, vertices.length);
        ((Buffer) vertexBuffer).position(0);
        // Two floats per vertex, so 6 values give 3 vertices.
        vertexCount = vertices.length / 2;
    }

}
