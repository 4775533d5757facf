/*
 * Builds and draws the log-frequency grid of the spectrum view, and converts between pixels and
 * frequency. rebuildGrid reads bounds, so setBounds must come first. It fills one direct vertex
 * buffer with vertical lines, then horizontal lines, then four border corners. drawGrid draws
 * every line before the corners, and drawBorder draws only the corners. bounds, minFreq, maxFreq
 * and decadeCount are static, so every instance and FftSpectrumTrace share the values of the
 * latest rebuild.
 */
package com.selrora.minis.fft;

import android.graphics.RectF;

import com.selrora.minis.touch.Vec2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FftGrid {

    // properties, settable
    public static RectF bounds;
    public static int gridDivisions = 10;
    public static float aspectRatio = 1;
    public static float minFreq = 1;
    public static float maxFreq = 5000000;

    // determined:
    private static int decadeCount;
    private FloatBuffer vertexBuffer; // buffer holding the vertices

    public float gridStep;

    private float vertices[]; // vertex array

    private int minorFloatCount = 0; // how many floats the minor grid lines take

    private int vertexIndex = 0; // what position we're writing to in the array

    private int majorFloatCount = 0;
    private int borderFloatCount = 8;
    public float gridLineWidth = 1;
    public float borderLineWidth = 10;

    int viewHeight;
    int viewWidth;


    // methods

    public static int getDecadeCount() {
        return decadeCount;
    }

    /**
     * Pixel x maps linearly to a decade exponent. With min 1, max 5000000 and viewWidth 1000, x
     * 500 gives 0.5 × 6.699 = 3.349, and 10^3.349 ≈ 2236.
     */
    public Vec2 pixelToData(Vec2 in) {
        // TODO use viewport rather than bounds?
        float x = (float) (in.getX() / viewWidth * Math.log10(maxFreq / minFreq));
        x = (float) (minFreq * Math.pow(10, x));
        // With bounds from −5 to 5, y 0 maps to +5 and y viewHeight maps to −5, because screen y
        // grows downward.
        float y = (0.5f - (in.getY() / viewHeight)) * (bounds.top - bounds.bottom);
        return new Vec2(x, y);
    }

    /**
     * RectF takes (left, top, right, bottom), so setBounds(…, −5, 5) leaves bounds.top at 5 and
     * bounds.bottom at −5.
     */
    public void setBounds(float left, float right, float bottom, float top) {
        bounds = new RectF(left, top, right, bottom);
    }

    // block of memory for x,y positions
    // we update this when the grid size or scale changes

    void rebuildGrid(float min, float max, int divisions) {

        // a full rebuild
        vertexIndex = 0;

        minFreq = min;
        maxFreq = max;
        gridDivisions = divisions;
        // The logs are truncated to int: 5000000 gives 6 and 1 gives 0, so decadeCount is 6.
        int maxPower10 = (int) Math.log10(max);
        int minPower10 = (int) Math.log10(min);
        decadeCount = maxPower10 - minPower10;
        // With top above bottom this is −10, so the public gridStep is −1 for ten divisions; the
        // local gridStep declared below shadows it for drawing.
        float height = bounds.bottom - bounds.top; // for horiz. grid
        gridStep = height / divisions; // must be rectangular - 'square'
        // find out which minor grid lines we're drawing

        double startFactor = 9 - (int) (minFreq / Math.pow(10, minPower10));

        double endRatio = maxFreq / Math.pow(10, maxPower10) - 1;
        // 5000000 / 10^6 − 1 = 4 gives lines at 2, 3, 4 and 5 million; a negative ratio is clamped
        // to 0.
        int endFactor = (int) endRatio < 0 ? 0 : (int) endRatio;

        // Covers the left edge, one line per decade, the right edge and the rows, at four floats
        // each: 8 × 4 + 11 × 4 = 76 for six decades and ten divisions.
        majorFloatCount =
                (decadeCount + 2) * 4 // decade vertical lines
                        + (divisions + 1) * 4; // horizontal lines

        // Eight lines (2 to 9 times the power) for each full inner decade, plus the lines of the
        // partial lowest and highest decades. For 1 to 5000000 this is 5 × 32 + 12 × 4 = 208
        // floats, and the loops below must write exactly that many.
        minorFloatCount =
                (decadeCount - 1) * 8 * 4
                        + (int) (startFactor + endFactor) * 4;

        // now build the thing

        vertices = new float[majorFloatCount + borderFloatCount + minorFloatCount];
        float renderHeight = bounds.top - bounds.bottom; // interval over which GL renders grid lines
        float gridStep = renderHeight / divisions; // render step

        vertices[vertexIndex++] = bounds.left;
        vertices[vertexIndex++] = bounds.top;
        vertices[vertexIndex++] = bounds.left;
        vertices[vertexIndex++] = bounds.bottom;

        // A line's x lies at log10(f / min) / log10(max / min) of the width; 1000 Hz with min 1
        // and max 5000000 lands at 3 / 6.699 ≈ 0.448.
        for (int c = 1; c <= decadeCount; c++) {
            // coeff = log(10^i / minval) / log (maxval / minval)
            float coeff = (float) (Math.log10(
                    Math.pow(10, minPower10 + c) / minFreq)
                    / Math.log10(maxFreq / minFreq));
            vertices[vertexIndex++] = bounds.left + bounds.width() * coeff;
            vertices[vertexIndex++] = bounds.top;
            vertices[vertexIndex++] = bounds.left + coeff * bounds.width();
            vertices[vertexIndex++] = bounds.bottom;
        }
        for (int c = 2; c <= endFactor + 1; c++) {
            float coeff = (float) (Math.log10(
                    (Math.pow(10, maxPower10) * c) / minFreq)
                    / Math.log10(maxFreq / minFreq));
            vertices[vertexIndex++] = bounds.left + bounds.width() * coeff;
            vertices[vertexIndex++] = bounds.top;
            vertices[vertexIndex++] = bounds.left + coeff * bounds.width();
            vertices[vertexIndex++] = bounds.bottom;
        }
        for (int a = 1; a <= decadeCount - 1; a++) {
            for (int c = 2; c <= 9; c++) {
                float coeff = (float) (Math.log10(
                        Math.pow(10, minPower10 + a) * c / minFreq)
                        / Math.log10(maxFreq / minFreq));
                vertices[vertexIndex++] = bounds.left + bounds.width() * coeff;
                vertices[vertexIndex++] = bounds.top;
                vertices[vertexIndex++] = bounds.left + coeff * bounds.width();
                vertices[vertexIndex++] = bounds.bottom;
            }
        }
        // Starts at the first whole multiple above min in its decade: min 1 gives 2 to 9, the
        // eight lines that startFactor counted.
        for (int c = (int) (minFreq / Math.pow(10, minPower10) + 1); c <= 9; c++) {
            float coeff = (float) (Math.log10(
                    (Math.pow(10, minPower10) * c) / minFreq)
                    / Math.log10(maxFreq / minFreq));
            vertices[vertexIndex++] = bounds.left + bounds.width() * coeff;
            vertices[vertexIndex++] = bounds.top;
            vertices[vertexIndex++] = bounds.left + coeff * bounds.width();
            vertices[vertexIndex++] = bounds.bottom;
        }

        vertices[vertexIndex++] = bounds.right;
        vertices[vertexIndex++] = bounds.top;
        vertices[vertexIndex++] = bounds.right;
        vertices[vertexIndex++] = bounds.bottom;

        // and now draw the horizontal lines
        // gridDivisions + 1 lines, left to right
        for (int c = 0; c <= divisions; c++) {
            // Rows step up from bounds.bottom by the local step of 1, from −5 to 5.
            vertices[vertexIndex++] = bounds.left;
            vertices[vertexIndex++] = bounds.bottom + gridStep * c;
            vertices[vertexIndex++] = bounds.right;
            vertices[vertexIndex++] = bounds.bottom + gridStep * c;
        }

        // now the border

        vertices[vertexIndex++] = bounds.left;
        // The corners are written as a path for GL_LINE_LOOP, not as pairs. They stay last so that
        // drawGrid's count leaves them out.
        vertices[vertexIndex++] = bounds.top;
        vertices[vertexIndex++] = bounds.right;
        vertices[vertexIndex++] = bounds.top;
        vertices[vertexIndex++] = bounds.right;
        vertices[vertexIndex++] = bounds.bottom;
        vertices[vertexIndex++] = bounds.left;
        vertices[vertexIndex++] = bounds.bottom;

        // send them to the buffer

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        // Rewinding lets glVertexPointer read from the first vertex.
        vertexBuffer.position(0);
    }

    public void drawGrid(GL10 gl) {

        // GRID
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(0.188f, 0.345f, 0.306f, 1);
        gl.glLineWidth(gridLineWidth);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        // Each vertex has two floats, so half the float counts is the number of vertices before
        // the border.
        gl.glDrawArrays(GL10.GL_LINES, 0,
                majorFloatCount / 2
                        + minorFloatCount / 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

    }

    public Vec2 dataToPixel(Vec2 in) {
        // Inverse of pixelToData for x only, e.g. 2236 Hz maps back to about 500 px; y is returned
        // as 0.
        float x = (float) (Math.log10(in.getX() / minFreq) /
                Math.log10(maxFreq / minFreq) * viewWidth);
        return new Vec2(x, 0);
    }

    void drawBorder(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(0.188f, 0.345f, 0.306f, 1);
        gl.glLineWidth(borderLineWidth);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_LINE_LOOP, majorFloatCount / 2
                        + minorFloatCount / 2,
                borderFloatCount / 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
