/*
 * Holds the plot rectangle in world coordinates, builds one direct vertex buffer of grid lines
 * followed by four frame corners, and converts between screen pixels, world positions and trace
 * time. setBounds must run before buildGrid, and buildGrid before drawGrid or drawFrame, since
 * both read vertexBuffer and split it at lineFloatCount. width and height have to be set before
 * any pixel conversion. The colours and grid line width are static, so every instance and the
 * renderer's clear colour read the same values.
 */
package com.selrora.minis.oscilloscope;

import android.graphics.RectF;

import com.selrora.minis.touch.Vec2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Graticule {

    public static RgbaColor gridColor = new RgbaColor(0.188f, 0.345f, 0.306f, 1);
    public static RgbaColor backgroundColor = new RgbaColor(0, 0, 0, 0);
    public static RgbaColor highlightColor = new RgbaColor(1f, 1f, 1f, 1f);
    public static float gridLineWidth;

    static {
        gridLineWidth = 1f;
    }

    public RectF bounds;
    public int width;
    public int height;
    public float xStep;
    public float yStep;
    public float frameLineWidth = 10f;

    private int writeIndex = 0;
    /**
     * Returns the offset from the centre of bounds, with y flipped because pixel rows grow
     * downward. With width 1000 and bounds 17.78 wide, pixel x 750 gives (0.75 - 0.5) * 17.78 =
     * 4.44, and pixel y 0 gives the top edge. It equals a world coordinate because the renderer
     * centres bounds on 0.
     */
    public Vec2 pixelToWorld(Vec2 pixel) {
        return new Vec2((pixel.getX() / width - 0.5f) * (bounds.right - bounds.left),
                (0.5f - pixel.getY() / height) * (bounds.top - bounds.bottom));
    }

    private float[] lineVertices;
    private int lineFloatCount = 0;

    private int frameFloats = 8;

    public Graticule() {

    }

    /**
     * The arguments are (left, right, top, bottom) but RectF takes (left, top, right, bottom), so
     * the renderer's call with top -5 and bottom 5 leaves bounds.top = 5 and bounds.bottom = -5,
     * making top the larger y as in OpenGL.
     */
    public void setBounds(float left, float right, float top, float bottom) {
        bounds = new RectF(left, bottom, right, top);
    }

    private FloatBuffer vertexBuffer;

    public void buildGrid(int xStepCount, int yStepCount) {

        this.xStep = (bounds.right - bounds.left) / xStepCount;
        this.yStep = (bounds.bottom - bounds.top) / yStepCount;
        // Each line takes four floats (two 2D points), with count+1 lines per direction. A 10x10
        // grid gives 88 floats. frameFloats reserves room after them.
        lineFloatCount = (xStepCount + 1) * 4 + (yStepCount + 1) * 4;
        lineVertices = new float[lineFloatCount + frameFloats];
        writeIndex = 0;

        // add vertical lines
        for (int i = 0; i <= xStepCount; i++) {
            // Vertical line i sits i/xStepCount of the way across and spans top to bottom; i runs
            // up to xStepCount inclusive so both edges get a line.
            lineVertices[writeIndex++] = bounds.left + ((bounds.right - bounds.left) * i) / xStepCount;
            lineVertices[writeIndex++] = bounds.top;
            lineVertices[writeIndex++] = bounds.left + (i * (bounds.right - bounds.left)) / xStepCount;
            lineVertices[writeIndex++] = bounds.bottom;
        }

        // add horizontal lines
        for (int i = 0; i <= yStepCount; i++) {
            lineVertices[writeIndex++] = bounds.left;
            lineVertices[writeIndex++] = bounds.bottom + ((bounds.top - bounds.bottom) * i) / yStepCount;
            lineVertices[writeIndex++] = bounds.right;
            lineVertices[writeIndex++] = bounds.bottom + (i * (bounds.top - bounds.bottom)) / yStepCount;
        }

        // add frame lines
        lineVertices[writeIndex++] = bounds.left;
        // These four frame corners fill the frameFloats tail. drawGrid stops before them, and
        // drawFrame draws them as a closed loop.
        lineVertices[writeIndex++] = bounds.top;
        lineVertices[writeIndex++] = bounds.right;
        lineVertices[writeIndex++] = bounds.top;

        lineVertices[writeIndex++] = bounds.right;
        lineVertices[writeIndex++] = bounds.bottom;
        lineVertices[writeIndex++] = bounds.left;
        lineVertices[writeIndex++] = bounds.bottom;

        // allocate and fill vertex buffer
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect((lineVertices.length * 4));
        byteBuffer.order((ByteOrder.nativeOrder()));
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(lineVertices);
        vertexBuffer.position(0);

    }

    public void drawGrid(GL10 gl) {

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(gridColor.red, gridColor.green, gridColor.blue, gridColor.alpha);
        gl.glLineWidth(gridLineWidth);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // Two floats per vertex, so a 10x10 grid draws 44 vertices, which GL_LINES pairs into 22
        // lines.
        gl.glDrawArrays(GL10.GL_LINES, 0, lineFloatCount / 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Turns pixel x into trace time by undoing the horizontal zoom and scroll; toPixel inverts it.
     * Dividing the 10 * aspectRatio width by aspectRatio leaves ten scale units across: at scale
     * 0.001 and no scroll, the right edge maps to 0.005.
     */
    public Vec2 toScaledWorld(Vec2 pixel) {
        return new Vec2(Trace.getHorizontalScale() * (pixel.getX() / width - 0.5f) * (bounds.right - bounds.left) / Trace.aspectRatio - Trace.getHorizontalScroll() * Trace.getHorizontalScale() / Trace.aspectRatio,
                (0.5f - pixel.getY() / height) * (bounds.top - bounds.bottom));
    }

    public void drawFrame(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(gridColor.red, gridColor.green, gridColor.blue, gridColor.alpha);
        gl.glLineWidth(frameLineWidth);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // Starts right after the grid vertices and closes the four corners into a rectangle.
        gl.glDrawArrays(GL10.GL_LINE_LOOP, lineFloatCount / 2, frameFloats / 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public Vec2 toPixel(Vec2 point) {
        // Adds back the scroll term, rescales into the -0.5..0.5 range and shifts by 0.5 before
        // multiplying by width; y is returned as 0.
        return new Vec2(((point.getX() + Trace.getHorizontalScroll() * Trace.getHorizontalScale() / Trace.aspectRatio) * Trace.aspectRatio / (bounds.right - bounds.left) / Trace.getHorizontalScale() + 0.5f) * width, 0);
    }
}
