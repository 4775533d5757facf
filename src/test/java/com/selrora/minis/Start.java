package com.selrora.minis;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrora.minis.oscilloscope.MeasurementView;
import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.sim.MinisDevice;
import com.selrora.minis.sim.ShadowMinisConnection;
import com.selrora.minis.sim.ShadowMinisRequest;
import com.selrora.minis.utilities.ChannelMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on the host: MainActivity under Robolectric with the simulated Minis
 * (stubs/test, com.selrora.minis.sim) attached and permission granted. After the splash and the
 * start-up packets it prints what the screen shows and writes the window as a PNG.
 * Not a unit test (surefire's default includes do not match it): {@code mvn test -Dtest=Start}.
 * Options: -Dminis.device=none (no device: the "no Minis found" toast), -Dminis.freq=1000 and
 * -Dminis.amplitude=1 (CH1 sine in Hz and volts; CH2 gets a square of a quarter of both),
 * -Dminis.png=target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMinisConnection.class, ShadowMinisRequest.class}, qualifiers = "w800dp-h450dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        boolean withDevice = !"none".equals(System.getProperty("minis.device"));
        float frequency = Float.parseFloat(System.getProperty("minis.freq", "1000"));
        float amplitude = Float.parseFloat(System.getProperty("minis.amplitude", "1"));
        MinisDevice minis = null;
        if (withDevice) {
            minis = new MinisDevice().setSine(frequency, amplitude).setSquare(frequency / 4, amplitude / 4);
            minis.attach();
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        run(window, 3500, null, 0); // the 1 s splash and its fade, the 2 s of start-up packets
        if (minis != null && !run(window, 20000, minis, 3)) System.out.println("No sample packets came within 20 s.");

        // The user's part: the measurement overlay on, CH1 frequency and peak to peak chosen
        // (what the measurement dialog's check boxes do).
        Trace ch1 = OscilloscopeRenderer.primaryChannel;
        View measureButton = activity.findViewById(R.id.osc_measure_button);
        MeasurementView measurementView = activity.findViewById(R.id.osc_measurements_view);
        if (minis != null && ch1 != null && measureButton != null && measurementView != null) {
            measureButton.performClick();
            for (String field : new String[]{"frequencyMeasure", "peakToPeakMeasure"}) {
                ChannelMeasurement measurement = ReflectionHelpers.getField(ch1, field);
                if (!measurementView.hasMeasurement(measurement)) measurementView.addMeasurement(measurement);
            }
            run(window, 20000, minis, 10);
        }
        run(window, 200, null, 0);

        System.out.println("=== Minis start " + (minis == null ? "(no device attached)"
                : String.format("(simulated Minis: CH1 sine %g Hz, %g V amplitude = %g Vpp; CH2 square %g Hz, %g Vpp)",
                frequency, amplitude, 2 * amplitude, frequency / 4, amplitude / 2)));
        Application app = RuntimeEnvironment.getApplication();
        for (Toast toast : shadowOf(app).getShownToasts())
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            System.out.println("Started: " + started.getComponent());

        System.out.println("--- Text views (id: text)");
        printTextViews(window);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- Dialog on top");
            printTextViews(dialog.getWindow().getDecorView());
        }

        System.out.println("--- Traces");
        for (Trace trace : new Trace[]{OscilloscopeRenderer.primaryChannel, OscilloscopeRenderer.secondaryChannel}) {
            if (trace == null) continue;
            StringBuilder line = new StringBuilder(trace.getName());
            for (String field : new String[]{"frequencyMeasure", "peakToPeakMeasure"}) {
                ChannelMeasurement measurement = ReflectionHelpers.getField(trace, field);
                String label = measurement.getLabel().isEmpty() ? field : measurement.getLabel();
                line.append(", ").append(label).append(' ').append(measurement.formatLatest());
            }
            System.out.println(line);
        }

        int width = Math.max(1, window.getWidth()), height = Math.max(1, window.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        TextCanvas canvas = new TextCanvas(bitmap);
        window.draw(canvas);
        System.out.println("--- Drawn on the screen (text, in drawing order)");
        for (String text : canvas.texts) System.out.println("  " + text);

        File png = new File(System.getProperty("minis.png", "target/start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG of the window (" + width + "x" + height + "): " + png.getAbsolutePath());
    }

    /**
     * The host's part while time passes: the main looper's clock moves with the wall clock, and the
     * window is drawn every 25 ms as a display would, with the frame's drawing time (view animations
     * such as the splash fade move on draws). With a device, it stops once the app has decoded the given number of sample
     * packets; false if that took longer than the given time.
     */
    private static boolean run(View window, long millis, MinisDevice minis, int sampleFrames) {
        int target = minis == null ? 0 : minis.getSampleFramesProcessed() + sampleFrames;
        Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 25) {
            if (minis != null && minis.getSampleFramesProcessed() >= target) return true;
            MinisDevice.passTime(25);
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis()); // the frame's time
            window.draw(screen);
        }
        return minis == null || minis.getSampleFramesProcessed() >= target;
    }

    private static void printTextViews(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "-";
            try {
                if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // an id without a resource name
            }
            System.out.println("  " + id + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTextViews(((ViewGroup) view).getChildAt(i));
    }

    /** A canvas that also notes every text drawn on it: what the custom views draw themselves. */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextCanvas(Bitmap bitmap) { super(bitmap); }

        private void note(CharSequence text) {
            String value = text.toString().trim();
            if (!value.isEmpty() && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(value))) texts.add(value);
        }

        @Override public void drawText(String text, float x, float y, Paint paint) { note(text); super.drawText(text, x, y, paint); }
        @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { note(text.substring(start, end)); super.drawText(text, start, end, x, y, paint); }
        @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { note(new String(text, index, count)); super.drawText(text, index, count, x, y, paint); }
        @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { note(text.subSequence(start, end)); super.drawText(text, start, end, x, y, paint); }
        @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            note(text.subSequence(start, end));
            super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
        @Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            note(new String(text, index, count));
            super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }
    }
}
