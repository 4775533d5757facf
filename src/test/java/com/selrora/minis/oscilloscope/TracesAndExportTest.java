/*
 * Drives MainActivity under Robolectric in a fixed landscape configuration, reaching the scope
 * view's trace menu and export panel by clicks as a user would. The start method writes the
 * first-run preference, builds and sets up the activity, idles the main looper, and feeds one
 * packet into both channels. The feed, traceRow, newTrace and export helpers each end by idling
 * the looper so that posted UI work has run before the assertions. The channels come from
 * OscilloscopeRenderer's static fields, the same ones the activity's view uses.
 */
package com.selrora.minis.oscilloscope;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;


import com.selrora.minis.MainActivity;
import com.selrora.minis.R;
import com.selrora.minis.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Jobs 7 (traces menu) and 9 (export) of the scope screen, through MainActivity as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class TracesAndExportTest {
    static final int N = 200;
    MainActivity activity;
    OscilloscopeView scope;
    Trace ch1, ch2;

    @Before
    public void start() {
        // The preference is committed synchronously before the activity is built, so MainActivity
        // reads isFirstRun as false at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isFirstRun", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper time let delayed startup work run, so the scope view can be
        // found below.
        idle(3000);
        scope = activity.findViewById(R.id.oscilloscope_view);
        ch1 = OscilloscopeRenderer.primaryChannel;
        ch2 = OscilloscopeRenderer.secondaryChannel;
        feed(1);
    }

    void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A data packet as PacketDecoder hands it on: CH1 a ramp times k, CH2 a constant 2. */
    void feed(float k) {
        Signal a = new Signal(N, 1e-5f, N / 2), b = new Signal(N, 1e-5f, N / 2);
        for (int i = 0; i < N; i++) {
            // CH1 is a sawtooth with a period of 20 samples, running from -k to 0.9k; for k=1,
            // sample 3 is -0.7.
            a.samples[i] = k * (i % 20 - 10) / 10f;
            b.samples[i] = 2;
        }
        ch1.pushSignal(a);
        ch2.pushSignal(b);
        ch1.update();
        ch2.update();
        // onStopped is called, and the looper is idled, after both channels are updated, so the
        // manager works on the new signals.
        scope.traceManager.onStopped();
        idle(100);
    }

    /** The traces button shows the trace menu; its row i (CH1, CH2, then the traces added). */
    View traceRow(int i) {
        // Every call clicks the traces button again, so the popup is reopened and its rows are
        // rebuilt before row i is read.
        activity.findViewById(R.id.osc_trace_spinner).performClick();
        assertTrue(scope.tracePopup.isShowing());
        return scope.traceListLayout.getChildAt(i);
    }

    Trace newTrace(int category, int function, int first, String script) {
        // The new-trace button is looked up from the row's root view, since it lives in the popup
        // rather than in a row.
        traceRow(0).getRootView().findViewById(R.id.trace_list_new_iv).performClick();
        scope.traceEditHolder.categorySpinner.setSelection(category);
        // Each selection is followed by an idle, so it is handled before the next spinner is set.
        idle(10);
        scope.traceEditHolder.functionSpinner.setSelection(function);
        idle(10);
        // A null script selects the first operand by index; otherwise the script text is typed in
        // and the operand spinner is left as it is.
        if (script == null) scope.traceEditHolder.firstOperandSpinner.setSelection(first);
        else ((EditText) scope.traceDialog.findViewById(R.id.toss_script_edittext)).setText(script);
        scope.traceDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        List<Trace> channels = scope.traceManager.channels;
        // The trace just created is taken to be the last entry in the channel list.
        return channels.get(channels.size() - 1);
    }

    @Test
    public void mathAndScriptTracesFollowTheirSources() {
        Trace product = newTrace(0, 2, 0, null);
        assertEquals(2, product.mathOperation);
        // With CH2 held at 2, the product trace (function 2 of category 0) equals CH1 times 2.
        assertEquals(ch1.getSignal().samples[3] * 2, product.getSignal().samples[3], 1e-6);
        Trace sum = newTrace(4, 0, 0, "CH1+CH2");
        assertNotNull(sum.mathEngine);
        assertEquals(ch1.getSignal().samples[3] + 2, sum.getSignal().samples[3], 1e-5);
        feed(3); // the renderer updates the math traces on each data packet
        assertEquals(ch1.getSignal().samples[3] * 2, product.getSignal().samples[3], 1e-5);
        assertEquals(ch1.getSignal().samples[3] + 2, sum.getSignal().samples[3], 1e-5);
        // The rows are CH1, CH2, product and sum, so row 3 is the script trace.
        traceRow(3).findViewById(R.id.osc_delete_button).performClick();
        idle(10);
        assertFalse(scope.traceManager.channels.contains(sum));
    }

    @Test
    public void editTraceAndRowControls() {
        traceRow(0).findViewById(R.id.osc_trace_name).performClick(); // the name opens the editor
        scope.traceEditHolder.tracePreview.layout(0, 0, 0, 48); // its preview squeezed to no width
        scope.traceEditHolder.nameEdit.setText("Probe");
        scope.traceEditHolder.unitEdit.setText("A");
        scope.traceEditHolder.gainEdit.setText("10");
        // This calls the activity's colour callback as the colour picker would, with dialog id 0.
        activity.onColorSelected(0, 0xff00ff00);
        scope.traceDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Probe", ch1.getName());
        assertEquals("A", ch1.getUnit());
        assertEquals(10f, ch1.getGain(), 0);
        assertEquals(0xff00ff00, ch1.getColor().toArgb());

        // The row checkbox toggles visibility off, since CH1 starts visible.
        traceRow(0).findViewById(R.id.osc_trace_cb).performClick();
        assertFalse(ch1.isVisible());
        TextView coupling = traceRow(1).findViewById(R.id.osc_trace_coupling_button);
        coupling.performClick();
        // One click sets the coupling of row 1 (CH2) to AC, and its label shows it.
        assertEquals("AC", coupling.getText().toString());
        feed(1); // CH2's constant 2 V loses its DC part
        assertEquals(0, ch2.getSignal().samples[0], 1e-6);

        // a math trace of a math trace goes with it
        Trace product = newTrace(0, 2, 0, null);
        // First operand index 2 is the product trace, so this trace is built on a math trace.
        Trace twice = newTrace(0, 0, 2, null);
        // Deleting row 2, the product trace, also removes the trace that uses it, leaving only CH1
        // and CH2.
        traceRow(2).findViewById(R.id.osc_delete_button).performClick();
        idle(10);
        assertFalse(scope.traceManager.channels.contains(product));
        assertFalse(scope.traceManager.channels.contains(twice));
        assertEquals(2, scope.traceManager.channels.size());
    }

    void export(String name, boolean withTraces) {
        activity.findViewById(R.id.osc_export_fab).performClick();
        idle(10);
        // Clearing exported on every trace leaves nothing selected for export, which the refusal
        // test relies on.
        if (!withTraces) for (Trace t : scope.traceManager.channels) t.exported = false;
        ((RadioGroup) scope.exportView.findViewById(R.id.export_source_rg)).check(R.id.export_source_scope);
        ((RadioGroup) scope.exportView.findViewById(R.id.export_type_rg)).check(R.id.export_type_csv);
        ((EditText) scope.exportView.findViewById(R.id.export_file_name)).setText(name);
        scope.exportView.findViewById(R.id.export_button).performClick();
        // Ten rounds of real sleep followed by looper idling give the export time to finish and to
        // post its results before the caller checks the file and the UI.
        for (int i = 0; i < 10; i++) {
            try { Thread.sleep(30); } catch (InterruptedException e) { }
            idle(30);
        }
    }

    @Test
    public void exportScopeCsvAndOpen() throws Exception {
        export("t1", true);
        File file = Utils.getMinisFile("t1.csv");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("Time (s),CH 1 (V),CH 2 (V)", lines.get(1));
        // Two lines come before the N rows of samples.
        assertEquals(N + 2, lines.size());
        String[] row = lines.get(2 + 3).split(",");
        assertEquals(ch1.getSignal().samples[3], Float.parseFloat(row[1]), 0);
        // The snackbar's action button opens the exported file.
        View open = scope.exportView.getRootView().findViewById(com.google.android.material.R.id.snackbar_action);
        open.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is offered through the app's FileProvider content URI rather than as a file
        // path.
        assertEquals("content://com.selrora.minis.fileprovider/minis/t1.csv", intent.getData().toString());
    }

    @Test
    public void exportRefusedWithoutTraceOrValidName() {
        export("t2", false);
        assertEquals(activity.getString(R.string.export_no_trace_selected), ShadowToast.getTextOfLatestToast());
        export("no/such/t3", true);
        // A name containing slashes produces no file in the export directory, and the typed name
        // stays in the field.
        assertFalse(new File(Utils.getMinisFile("x").getParentFile(), "no/such/t3.csv").exists());
        assertEquals("no/such/t3", ((EditText) scope.exportView.findViewById(R.id.export_file_name)).getText().toString());
    }
}
