package com.selrora.minis.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.selrora.minis.Metrics;
import com.selrora.minis.R;
import com.selrora.minis.oscilloscope.Signal;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.oscilloscope.TraceBuffer;
import com.selrora.minis.touch.Vec2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Utility class
 */

public class Utils {

    /**
     * Sample key string.
     */
    public static String sampleKey = "1234567890123456789012345678901234567890123456789012345678901234";

    /**
     * Base64-encoded public key.
     */
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxMXFuE5g6hP73ktKm8QFaBb70yPqE4kX\n" +
            "0lmT4T0UEqbszzrqd6BAhGg1HtA0PHVoYCRmoPftfzUZ2zdRuWOM9/5sBZV1eE2yiM7kD5Kde5qb\n" +
            "pjZ+2MOBFuSLB9AWE7+FLrVQSEgIDAy9Axq5iRktkYCqaSBN99yeiulnULd+A/PKzTRfINVIRI+x\n" +
            "zLSO/n5eR493rdDJ19IQtN6qFTdYnFl4LukCWS5BJwR0jP3ck9CiHUiAZNmKLoUcDGGyWQkL8Uze\n" +
            "ZIx7Fo8Q912XtJadgg4xX9nBp8fN4rxZynCJ3Q0klqt65aTmeB99wEcqBGuC3qHLYZIN7vdP40EM\n" +
            "RB1HrQIDAQAB";

    /**
     * Base64-encoded private key.
     */
    public static String privateKey = "PRIVATE_KEY_PLACEHOLDER";

    /**
     * labels[i] is the display text for values[i].
     */
    public static class ScaleOptions {
        public String[] labels;
        public float[] values;

        public ScaleOptions(String[] labels, float[] values) {
            this.labels = labels;
            this.values = values;
        }
    }

    /**
     * Clamp value between min and max.
     *
     * @param v    Value.
     * @param min  Min.
     * @param max  Max.
     * @return Clamped value.
     */
    public static float clamp(float v, float min, float max) {
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }

    private static float distanceSquared(float x0, float y0, float z0, float x1, float y1, float z1)
    {
        // Left squared, since comparing squared distances keeps the same order without a square
        // root.
        return (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1) + (z0 - z1) * (z0 - z1);
    }
    /**
     * Squared distance from point (x, y, z) to the segment from (x0, y0, z0) to (x1, y1, z1).
     *
     * @return Squared distance.
     */
    private static float distanceToSegment(float x, float y, float z, float x0, float y0, float z0, float x1, float y1, float z1) {

        float l2 = distanceSquared(x0, y0, z0, x1, y1, z1);
        // A zero-length segment would divide by zero, so it is treated as a single point.
        if (l2 == 0) {
            Log.e("Utils", "Whaaat?");
            return distanceSquared(x, y, z, x0, y0, z0);
        }
        // t is where the point projects onto the line, as a fraction of the segment. Example:
        // segment (0,0)-(2,0) and point (3,1) give t = 6/4 = 1.5.
        float t = ((x - x0) * (x1 - x0) + (y - y0) * (y1 - y0) + (z - z0) * (z1 - z0)) / l2;
        // Clamping keeps the nearest point on the segment: t = 1.5 becomes 1, the nearest point is
        // (2,0), and the squared distance is 1 + 1 = 2.
        t = clamp(t, 0.0f, 1.0f);

        float mx = x0 + t * (x1 - x0);
        float my = y0 + t * (y1 - y0);
        float mz = z0 + t * (z1 - z0);

        return distanceSquared(x, y, z, mx, my, mz);
    }

    /**
     * Squared distance from the location to the nearest segment of the trace,
     * searching only the segments around the location.
     */
    public static float nearestCurveDistance(Trace trace, Vec2 location) {
        if (trace == null) {
            // 10000 stands for "far away": with no trace or signal, nothing is near.
            return 10000.0f;
        }
        if (trace.getSignal() == null) {
            return 10000.0f;
        }

        // Stays 10000 if every index in the window is skipped.
        float nearestDistance = 10000.0f;

        // compute segment number
        int range = (int) (Trace.getHorizontalScale() / trace.getSignal().timeStep * 1.5f) + 10;
        TraceBuffer buffer = trace.getBuffer();
        int nvertices = buffer.vertices.length / 2;
        float touchX = location.getX();
        // Estimates the vertex index under the touch. The screen x is turned back into a fraction
        // of the record (time over timeStep × sample count), shifted by the trigger index's share
        // of the record, and scaled to the vertex count. The loop below searches range segments on
        // each side to absorb errors in this estimate.
        int segment = ((int) ((nvertices * ((((touchX - Trace.getHorizontalScroll()) * Trace.getHorizontalScale()) / Trace.aspectRatio) / (trace.getSignal().timeStep * trace.getSignal().samples.length) + Signal.triggerIndex / (float)trace.getSignal().samples.length))));

        // search nearby segments
        for (int i = segment - range; i < segment + range; i++) {
            // Window edges can fall before the first vertex or past the last one. Skipped indices
            // are ignored rather than clamped.
            if (i < 0) {
                continue;
            }
            // Each segment needs vertex i + 1, so the last vertex cannot start one.
            if (i + 1 >= nvertices) {
                continue;
            }
            // Stored vertices are undone by the same x and y scale and offset, so every segment is
            // measured in one coordinate space.
            float x0 = buffer.vertices[i * 2] / Trace.getHorizontalScale() + Trace.getHorizontalScroll();
            float y0 = buffer.vertices[i * 2 + 1] / trace.getDisplayScale() + trace.getVerticalOffset();
            float x1 = buffer.vertices[(i + 1) * 2] / Trace.getHorizontalScale() + Trace.getHorizontalScroll();
            float y1 = buffer.vertices[(i + 1) * 2 + 1] / trace.getDisplayScale() + trace.getVerticalOffset();
            float distance = distanceToSegment(location.getX(), location.getY(), 0.0f, x0, y0, 0.0f, x1, y1, 0.0f);
            if (distance < nearestDistance) {
                nearestDistance = distance;
            }
        }

        return nearestDistance;

    }


    /**
     * Read bitmap from GL surface
     *
     * @param x      Left corner.
     * @param y      Bottom corner.
     * @param width  Width.
     * @param height Height.
     * @return New bitmap.
     */
    public static Bitmap readBitmapFromGl(int x, int y, int width, int height, GL10 gl) {
        int size = width * height;
        int[] pixelsBuffer = new int[size];
        int[] bitmapBuffer = new int[size];
        IntBuffer pixelBuffer = IntBuffer.wrap(pixelsBuffer);
        pixelBuffer.position(0);
        try {
            // GL rows start at the bottom and Bitmap rows at the top, so row i is written to row
            // height - i - 1.
            gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
            int offset1, offset2;
            for (int i = 0; i < height; i++) {
                offset1 = i * width;
                offset2 = (height - i - 1) * width;
                for (int j = 0; j < width; j++) {
                    int texturePixel = pixelsBuffer[offset1 + j];
                    // Swaps the lowest and third bytes (red and blue) and keeps alpha and green.
                    // This turns the RGBA bytes, as read into an int, into the ARGB layout Bitmap
                    // expects. Example: 0xFF332211 becomes 0xFF112233.
                    int blue = (texturePixel >> 16) & 0xff;
                    int red = (texturePixel << 16) & 0x00ff0000;
                    int pixel = (texturePixel & 0xff00ff00) | red | blue;
                    bitmapBuffer[offset2 + j] = pixel;
                }
            }
        } catch (GLException e) {
            Log.e("Utils", "createBitmapFromGLSurface: " + e.getMessage(), e);

            return null;
        }

        return Bitmap.createBitmap(bitmapBuffer, width, height, Bitmap.Config.ARGB_8888);
    }

    // lists of pre-determined values and strings
    static String[] scaleLabels = new String[]{"1 n", "2 n", "5 n", "10 n", "20 n", "50 n", "100 n", "200 n", "500 n",
            "1 µ", "2 µ", "5 µ", "10 µ", "20 µ", "50 µ", "100 µ", "200 µ", "500 µ",
            "1 m", "2 m", "5 m", "10 m", "20 m", "50 m", "100 m", "200 m", "500 m",
            "1 ", "2 ", "5 ", "10 ", "20 ", "50 ", "100 ", "200 ", "500 ",
            "1 k", "2 k", "5 k", "10 k", "20 k", "50 k", "100 k", "200 k", "500 k"};
    /**
     * Ascending, and index-aligned with scaleLabels (45 entries each). buildScaleOptions relies on
     * both.
     */
    static float[] scaleValues = new float[]{
            1e-9f, 2e-9f, 5e-9f, 1e-8f, 2e-8f, 5e-8f, 1e-7f, 2e-7f, 5e-7f,
            1e-6f, 2e-6f, 5e-6f, 1e-5f, 2e-5f, 5e-5f, 1e-4f, 2e-4f, 5e-4f,
            1e-3f, 2e-3f, 5e-3f, 1e-2f, 2e-2f, 5e-2f, 1e-1f, 2e-1f, 5e-1f,
            1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f,
            1e3f, 2e3f, 5e3f, 1e4f, 2e4f, 5e4f, 1e5f, 2e5f, 5e5f
    };

    /**
     * Given a minimum and maximum, build value/label pairs from the predefined scale values
     * that lie in that range.
     *
     * @param min    Min value
     * @param max    Max value
     * @param symmetric true for symmetric values (-) and (+)
     * @return ScaleOptions structure.
     */
    public static ScaleOptions buildScaleOptions(float min, float max, String suffix, boolean symmetric) {
        int gt_min = 0;
        int lt_max = 0;
        int count = 0;

        // find the count of numbers between min and max
        for (int i = 0; i < scaleValues.length; i++) {
            // Because scaleValues ascends, gt_min counts entries below min and lt_max counts
            // entries up to max. Indices gt_min..lt_max-1 are the entries inside [min, max].
            // Example: min 1e-3 and max 5e-3 give 18 and 21, so count is 3 (1 m, 2 m, 5 m).
            if (min > scaleValues[i]) {
                gt_min++;
            }
            if (max >= scaleValues[i]) {
                lt_max++;
            }
        }
        // Negative when min > max, and the array creation below then throws.
        count = lt_max - gt_min;
        // The symmetric form holds count negatives, a zero and count positives. For the example
        // above that is 7 entries: -5 m … 0 … 5 m.
        String[] labels = new String[count * (symmetric ? 2 : 1) + (symmetric ? 1 : 0)];
        float[] values = new float[count * (symmetric ? 2 : 1) + (symmetric ? 1 : 0)];
        if (symmetric) {
            for (int i = 0; i < count; i++) {
                // Negatives are filled from the middle outwards, so values stay ascending from
                // most negative to most positive.
                labels[(count - i - 1)] = "-" + scaleLabels[gt_min + i] + suffix;
                labels[count + i + 1] = "" + scaleLabels[gt_min + i] + suffix;

                values[(count - i - 1)] = -scaleValues[gt_min + i];
                values[count + i + 1] = scaleValues[gt_min + i];
            }

            labels[count] = "0 " + suffix;
            values[count] = 0.f;
        } else {
            System.arraycopy(scaleValues, gt_min, values, 0, count);
            for (int i = 0; i < count; i++) {
                labels[i] = scaleLabels[gt_min + i] + suffix;
            }
        }

        return new ScaleOptions(labels, values);
    }


    /**
     * Save bitmap to file.
     *
     * @param bmp      Bitmap to save.
     * @param filename Filename.
     */

    public static File saveBitmap(Bitmap bmp, String filename) {
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/minis");
            // mkdirs failing is not checked here. An existing file of the same name is overwritten
            // by the stream, and any failure returns null.
            myDir.mkdirs();
            File file = new File(root + "/minis" + "/" + filename + ".png");
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get a file inside the Minis folder, creating it if needed.
     *
     * @param filename Name of file.
     * @return The file, or null on error.
     */

    public static File getMinisFile(String filename) {
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + "/minis");
            myDir.mkdirs();
            File file = new File(root + "/minis" + "/" + filename);
            file.createNewFile();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats value with SI prefix: 'p', 'n', 'µ', 'm', 'k', 'M', 'G' or 'T'.
     *
     * @param value Value to format.
     * @param unit  Unit appended after the prefix.
     * @return Formatted value string.
     */
    public static String formatWithSiPrefix(float value, String unit) {
        String SI_prefix = "";
        float scaled = value;
        float abs_value;

        if (value < 0) {
            abs_value = -value;
        } else {
            abs_value = value;
        }

        // Example: 0.0047 gives "4.70 m" plus unit. Values at 1e15 or above keep no prefix and are
        // not scaled. The sign is kept because value itself is scaled.
        if (abs_value < 1e-9) {
            SI_prefix = "p";
            scaled *= (float) 1e12;
        } else if (abs_value < 1e-6) {
            SI_prefix = "n";
            scaled *= (float) 1e9;
        } else if (abs_value < 1e-3) {
            SI_prefix = "µ";
            scaled *= (float) 1e6;
        } else if (abs_value < 1) {
            SI_prefix = "m";
            scaled *= (float) 1e3;
        } else if (abs_value < 1e3) {
            // no prefix
        } else if (abs_value < 1e6) {
            SI_prefix = "k";
            scaled *= 1e-3;
        } else if (abs_value < 1e9) {
            SI_prefix = "M";
            scaled *= 1e-6;
        } else if (abs_value < 1e12) {
            SI_prefix = "G";
            scaled *= 1e-9;
        } else if (abs_value < 1e15) {
            SI_prefix = "T";
            scaled *= 1e-12;
        }
        // Zero first falls into the "p" branch, so the result is reset here to "0.00 " plus unit.
        if (abs_value == 0) {
            scaled = 0;
            SI_prefix = "";
        }

        // %.2f follows the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", scaled) + " " + SI_prefix + unit;
    }

    /**
     * Format a given byte size in kilobytes + suffix
     * @param size Size in bytes.
     * @return Formatted size.
     */
    public static String formatSize(int size) {
        // Integer division truncates: 1536 gives "1k".
        if (size < 1024) {
            return "" + size;
        } else {
            return "" + (size / 1024) + "k";
        }
    }

    /**
     * Get a string, i.e., localized, using a context.
     * @param context Context to use.
     * @param id      R.string.* id.
     * @return Localized string.
     */
    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    /**
     * Format date in readable form
     * @param date Date to format.
     * @return Formatted date.
     */
    public static String formatDate(Date date) {
        String dateFormat = "dd MMMM yyyy";
        return DateFormat.format(dateFormat, date).toString();
    }

    /**
     * Convert a byte array to a hex string.
     *
     * @param bytes Array to convert.
     * @return Hex string.
     */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes negative bytes 0–255 first: -1 becomes 255, which gives "FF".
            int val = bytes[i] & 0xff;
            out[2 * i] = HEX_DIGITS[val >>> 4];
            out[2 * i + 1] = HEX_DIGITS[val & 0x0F];
        }
        return new String(out);
    }
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Set app locale
     *
     * @param context Context.
     * @param locale  Locale to set, or null to use the saved one.
     */
    public static void setLocale(Context context, String locale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With null, the saved locale (or "en") is applied. An explicit locale also shows the
        // restart notice. Either way the value is saved again below.
        if (locale == null) {
            locale = prefs.getString("default_locale", "en");
        }
        else {
            Toast.makeText(context, R.string.change_on_restart, Toast.LENGTH_SHORT).show();
        }


        Metrics.locale = locale;
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();

        config.setLocale(new Locale(locale));

        res.updateConfiguration(config, res.getDisplayMetrics());

        {
            // save locale in shared preferences
            SharedPreferences.Editor preferencesEditor = prefs.edit();

            // commit to preference
            preferencesEditor.putString("default_locale", locale);

            preferencesEditor.apply();
        }

    }

    /**
     * Compute the spectrum of the signal in lookupTable.
     *
     * @param signal Signal to process.
     */
    public static void computeSpectrum(Signal signal) {
        if (signal.samples == null) {
            return;
        }

        // power-of-two the spectrum algorithm requires specific length
        int npot = nextPowerOfTwo(signal.samples.length);
        Log.d("Utils", String.format("DEPTH: %d, NPOT : %d", signal.samples.length, npot));
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        double[] data = new double[npot];
        for (int i = 0; i < signal.samples.length; i++) {
            data[i] = signal.samples[i];
        }
        // zero-pad
        for (int i = signal.samples.length; i < npot; i++) {
            data[i] = 0;
        }

        // This transformer throws on lengths that are not a power of two, which is why data is
        // padded to npot.
        Complex[] transform = transformer.transform(data, TransformType.FORWARD);

        // A real input's spectrum is symmetric, so only bins 0..npot/2 are kept.
        signal.lookupTable = new float[npot / 2 + 1];
        signal.lookupTable[0] = (float) (20 * Math.log10((transform[0].abs() / npot)));
        signal.lookupTable[signal.lookupTable.length - 1] = (float) (20 * Math.log10((transform[npot / 2].abs() / npot)));
        for (int i = 1; i < signal.lookupTable.length - 1; i++) {
            // Bins other than DC are doubled to fold in the mirrored half. Example: a sine of
            // amplitude A gives |X| = A·npot/2, so the entry is 20·log10(A) dB. A zero bin gives
            // negative infinity.
            signal.lookupTable[i] = (float) (20 * Math.log10((2 * transform[i].abs() / npot)));

        }

    }

    /**
     * Given an integer, return the next power of 2.
     * @param v Integer value
     * @return Next power of two.
     */
    public static int nextPowerOfTwo(int v) {
        // Exact powers map to themselves: 8 gives 8 and 5 gives 8. 0 gives 0, and inputs above
        // 2^30 wrap to Integer.MIN_VALUE.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;

        return v;
    }

    /**
     * True when the text parses as a float.
     */
    public static boolean isNumber(String s)
    {
        try {
            Float.parseFloat(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidString(String s)
    {
        // The literal text "null" also counts as unset.
        return s != null && !s.equals("") && !s.equals("null");
    }


}
