package com.selrora.minis;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.sim.MinisDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on the host: MainActivity as the launcher starts it, under Robolectric, with
 * the simulated Minis (stubs/test, com.selrora.minis.sim) attached and permission granted. After the
 * splash and the start-up packets it turns the measurement overlay on with CH1's frequency and peak
 * to peak, then prints the toasts and the texts drawn on the screen and writes the window as a PNG.
 * Not a unit test (surefire's default includes do not match it): {@code mvn test -Dtest=Start}.
 * Options: -Dminis.device=none (no device: the "no Minis found" toast), -Dminis.device=bootloader (the
 * Minis in bootloader mode with no firmware: the app opens the firmware upgrade screen, whose texts are
 * printed instead, a line per row), -Dminis.freq=1000 and
 * -Dminis.amplitude=1 (CH1 sine in Hz and volts; CH2 gets a square of a quarter of both),
 * -Dminis.png=target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        float frequency = Float.parseFloat(System.getProperty("minis.freq", "1000"));
        float amplitude = Float.parseFloat(System.getProperty("minis.amplitude", "1"));
        String device = System.getProperty("minis.device", "");
        boolean bootloader = "bootloader".equals(device);
        MinisDevice minis = "none".equals(device) ? null
                : bootloader ? new MinisDevice("0000000000B1", "Minis Bootloader") // no firmware on it
                : new MinisDevice().setSine(frequency, amplitude).setSquare(frequency / 4, amplitude / 4);
        if (minis != null) minis.attach();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        run(window, 3500, null); // the 1 s splash and its fade, the 2 s of start-up packets (or the bootloader's handshake)
        List<Intent> started = new ArrayList<>();
        FirmwareUpgradeActivity upgrade = null;
        if (bootloader) { // the app opens the upgrade screen: start it as the system would, and let its list load
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(intent);
            if (!started.isEmpty() && FirmwareUpgradeActivity.class.getName().equals(started.get(0).getComponent().getClassName())) {
                upgrade = Robolectric.buildActivity(FirmwareUpgradeActivity.class, started.get(0)).setup().get();
                window = upgrade.getWindow().getDecorView();
                run(window, 500, null);
            }
        } else {
            if (minis != null && !run(window, 20000, minis)) System.out.println("No sample packets came within 20 s.");
            // The user's part: the measure button, a tap on the overlay, CH1's two boxes in its dialog.
            activity.findViewById(R.id.osc_measure_button).performClick();
            View overlay = activity.findViewById(R.id.osc_measurements_view);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
            Dialog dialog = ShadowDialog.getLatestDialog();
            for (String measurement : new String[]{"frequencyMeasure", "peakToPeakMeasure"})
                dialog.getWindow().getDecorView().findViewWithTag(ReflectionHelpers.getField(OscilloscopeRenderer.primaryChannel, measurement)).performClick();
            dialog.dismiss();
            run(window, 1000, minis);
        }

        System.out.println("=== Minis start " + (minis == null ? "(no device attached)"
                : bootloader ? "(simulated Minis in bootloader mode, no firmware on it)"
                : String.format("(simulated Minis: CH1 sine %g Hz, %g V amplitude = %g Vpp; CH2 square %g Hz, %g Vpp)",
                frequency, amplitude, 2 * amplitude, frequency / 4, amplitude / 2)));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(intent);
        for (Intent intent : started) System.out.println("Started: " + intent.getComponent().getShortClassName());

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        TextCanvas canvas = new TextCanvas(bitmap);
        window.draw(canvas);
        if (upgrade != null) {
            System.out.println("--- On the firmware upgrade screen (a line per row: your and the latest version, the latest firmware's panel, then the list)");
            ViewGroup content = (ViewGroup) ((ViewGroup) upgrade.findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < content.getChildCount(); i++)
                if (content.getChildAt(i) != upgrade.firmwareRecycler) System.out.println("  " + texts(content.getChildAt(i)));
            System.out.println("  Listed firmwares: " + upgrade.adapter.getItemCount());
            for (int i = 0; i < upgrade.adapter.getItemCount(); i++) { // each row as the list shows it, also those scrolled out of view
                FirmwareAdapter.FirmwareViewHolder row = upgrade.adapter.createViewHolder(upgrade.firmwareRecycler, 0);
                upgrade.adapter.bindViewHolder(row, i);
                System.out.println("    " + texts(row.itemView));
            }
        } else {
            System.out.println("--- On the screen (texts as drawn, in drawing order)");
            for (String text : canvas.texts) System.out.println("  " + text);
        }
        File png = new File(System.getProperty("minis.png", "target/start.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG of the window (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png.getAbsolutePath());
    }

    /** The texts of the shown text views in the view, in layout order, joined by " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString().trim();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) joined.append(joined.length() == 0 ? "" : " | ").append(text);
        }
        return joined.toString();
    }

    /**
     * The host's part while time passes: the main looper's clock moves with the wall clock, and the
     * window is drawn every 25 ms as a display would, at the frame's drawing time (view animations
     * such as the splash fade move on draws). With a device given, it stops once the app has decoded
     * 10 more sample packets; false if that took longer than the given time.
     */
    private static boolean run(View window, long millis, MinisDevice minis) {
        int target = minis == null ? 0 : minis.getSampleFramesProcessed() + 10;
        Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 25) {
            if (minis != null && minis.getSampleFramesProcessed() >= target) return true;
            MinisDevice.passTime(25);
            Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
            if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(screen);
        }
        return minis == null || minis.getSampleFramesProcessed() >= target;
    }

    /** A canvas that also notes every text drawn on it, by text views and by the views that draw their own. */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextCanvas(Bitmap bitmap) { super(bitmap); }

        private void note(CharSequence text) {
            String value = text.toString().trim();
            if (!value.isEmpty()) texts.add(value);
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
