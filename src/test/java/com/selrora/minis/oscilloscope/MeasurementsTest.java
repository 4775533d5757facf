/*
 * Starts MainActivity with the first-run flag off and the "measure_last" preference on, lets its
 * delayed start-up run, then checks the measurement toggle, the dialog that picks measurements,
 * the values computed from a pushed signal, the overlay's drawn texts, and drags and taps on the
 * overlay. The steps depend on their order: the toggle enables the overlay before the dialog adds
 * a measurement, the signal is pushed before values are read, and the preference is changed before
 * the draw that counts texts. The idle helper advances the main looper clock, and the touch helper
 * sends events straight to a view in its own coordinates, unlike ScopeGesturesTest.touch.
 */
package com.selrora.minis.oscilloscope;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.selrora.minis.MainActivity;
import com.selrora.minis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 6: the measurement toggle, dialog, overlay and its columns, through MainActivity as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class MeasurementsTest {

    /**
     * idleFor moves the looper's clock forward and runs every task due by then, delayed ones
     * included.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both 0; the event goes to this view alone, not through its
        // parents.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void toggleChooseMeasureAndDrag() {
        // commit writes the preferences synchronously, so the activity sees them when it is built
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isFirstRun", false).putBoolean("measure_last", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time let the delayed start-up tasks run before the views are
        // read.
        idle(3000);
        OscilloscopeView scope = activity.findViewById(R.id.oscilloscope_view);
        MeasurementView overlay = activity.findViewById(R.id.osc_measurements_view);
        Trace ch1 = OscilloscopeRenderer.primaryChannel;

        activity.findViewById(R.id.osc_measure_button).performClick();
        assertTrue(scope.traceManager.measureEnabled);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Turning measurements on must already show CH1's average measurement, before anything is
        // picked in the dialog.
        assertTrue(overlay.hasMeasurement(ch1.averageMeasure));

        // the dialog: CH1's row has its header box and the 18 measurements; ticking one adds it
        ViewGroup row = (ViewGroup) scope.measureDialogContainer.getChildAt(0);
        // One header box plus the 18 measurement boxes.
        assertEquals(19, row.getChildCount());
        // The loop starts at 1 to skip the header box, and finds the frequency box by comparing
        // its tag by identity.
        for (int i = 1; i < row.getChildCount(); i++)
            if (row.getChildAt(i).getTag() == ch1.frequencyMeasure) ((CheckBox) row.getChildAt(i)).setChecked(true);
        assertTrue(overlay.hasMeasurement(ch1.frequencyMeasure));

        // a 1 kHz sine (100 samples a period) as the packet decoder hands it on
        Signal s = new Signal(1000, 1e-5f, 500);
        // 1000 samples, 100 a period at a step of 1e-5 s, give a 1 ms period, so 1 kHz with a peak
        // of 1.
        for (int i = 0; i < 1000; i++) s.samples[i] = (float) Math.sin(2 * Math.PI * i / 100);
        ch1.pushSignal(s);
        ch1.update();
        // update and onStopped run here on the test thread, before the measures are read.
        scope.traceManager.onStopped();
        assertEquals(1000, ch1.frequencyMeasure.getLatest(), 1);
        assertEquals(1, ch1.maxMeasure.getLatest(), 1e-3);

        // last/mean/min/max as set: without "last", each row draws name, label and three values
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("measure_last", false).commit();
        final List<String> texts = new ArrayList<>();
        overlay.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        });
        // 7 rows of 5 texts plus 3 more: 38 in all.
        assertEquals(3 + 7 * 5, texts.size());
        assertTrue(texts.contains(ch1.frequencyMeasure.formatAverage()));

        // drag moves the overlay; a short tap opens the dialog
        float x = overlay.getX(), y = overlay.getY();
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 180, 160);
        touch(overlay, MotionEvent.ACTION_UP, 180, 160);
        // A drag of (80, 60) moves the overlay by exactly the same amount.
        assertEquals(x + 80, overlay.getX(), 0);
        assertEquals(y + 60, overlay.getY(), 0);
        // A drag must not count as a tap.
        assertFalse(scope.measureDialog.isShowing());
        // Down and up at the same point with no move between count as a short tap.
        touch(overlay, MotionEvent.ACTION_DOWN, 180, 160);
        touch(overlay, MotionEvent.ACTION_UP, 180, 160);
        assertTrue(scope.measureDialog.isShowing());
    }
}
