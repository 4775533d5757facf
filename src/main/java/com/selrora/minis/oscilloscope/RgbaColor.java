/*
 * Stores a colour as four floats in 0..1 and packs it back into an Android ARGB int for Paint
 * calls.
 */
package com.selrora.minis.oscilloscope;

public class RgbaColor {
    public float red;
    public float green;
    public float blue;
    public float alpha = 1.0f;

    public RgbaColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public RgbaColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Only the low 24 bits are read, so alpha stays 1.0; for example, 0x336699 gives red 51/255 =
     * 0.2.
     */
    public RgbaColor(int argbHex) {
        this.red = ((argbHex >> 16) & 0xff) / 255f;
        this.green = ((argbHex >> 8) & 0xff) / 255f;
        this.blue = (argbHex & 0xff) / 255f;
    }

    public RgbaColor(int red255, int green255, int blue255) {
        this.red = red255 / 255f;
        this.green = green255 / 255f;
        this.blue = blue255 / 255f;
    }

    /**
     * Alpha is always written as 0xff, and components must lie in 0..1 so that each product fits
     * in its byte.
     */
    public int toArgb() {
        return 0xff000000 | (((int) (red * 255)) << 16) | (((int) (green * 255)) << 8) | ((int) (blue * 255));
    }
}
