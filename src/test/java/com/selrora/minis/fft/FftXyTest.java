/*
 * Robolectric tests of the scope's FFT and XY windows, reached through the mode popup menu after
 * startApp from ScopeGesturesTest has started MainActivity. Signals are pushed into the static
 * primary and secondary channels of OscilloscopeRenderer and drawn through the renderers, whose
 * surface sizes are set here by hand with the shared GL stub, since the host does not call
 * onSurfaceChanged. Touches from the shared touch helpers then drive cursors, pinch zoom and the
 * pickers, which are answered through pick. The FFT state in Trace statics, fftEnabled and
 * verticalScale, flips with each choice of the FFT item in the mode menu.
 */
package com.selrora.minis.fft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.selrora.minis.MainActivity;
import com.selrora.minis.R;
import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.oscilloscope.Signal;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.render.GlRenderer;
import com.selrora.minis.sim.MinisDevice;
import com.selrora.minis.touch.Vec2;
import com.selrora.minis.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static com.selrora.minis.logic.ControlsTest.draw;
import static com.selrora.minis.oscilloscope.ScopeGesturesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Job 8: the FFT and XY windows, shown and hidden by the mode menu of MainActivity as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class FftXyTest {
    MainActivity activity;
    Trace ch1, ch2;

    @Before
    public void start() {
        // The channels are read only after the app has started, from the renderer's statics.
        activity = startApp();
        ch1 = OscilloscopeRenderer.primaryChannel;
        ch2 = OscilloscopeRenderer.secondaryChannel;
    }

    /**
     * Presses the mode button, then fires the menu item on the view's mode menu, reached by
     * reflection, and idles so the layout changes run; choosing the FFT item twice turns FFT on
     * and off again.
     */
    void mode(int id) {
        activity.findViewById(R.id.osc_mode_button).performClick();
        ((PopupMenu) getField(activity.findViewById(R.id.oscilloscope_view), "modeMenu")).getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Picks the given 1-based entry in the number picker dialog now showing and presses OK. */
    static void pick(int position) {
        // The latest dialog is the number picker just opened; its value is 1-based, and pressing
        // OK then idling applies the choice.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npd_np)).setValue(position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text widths as drawn
    public void fftShowsTheDbSpectrumWithFrequencyCursorsAndDbPerDiv() {
        View layout = activity.findViewById(R.id.fft_layout), fftGl = activity.findViewById(R.id.fft_gl_surface_view);
        mode(R.id.mode_fft);
        assertTrue(layout.getVisibility() == View.VISIBLE && Trace.fftEnabled);
        FFTAxisView axis = activity.findViewById(R.id.fft_axis_view);
        FftRenderer renderer = axis.renderer;
        // 1024 samples 10 µs apart span 10.24 ms, so bin 64 is 64 / 0.01024 s = 6250 Hz.
        Signal sine = new Signal(1024, 1e-5f, 512); // 100 kHz sampling: bin 64 is 6250 Hz
        // Exactly 64 whole periods fit the record, so the sine falls in a single bin with no
        // leakage into its neighbours.
        for (int i = 0; i < 1024; i++) sine.samples[i] = (float) Math.sin(2 * Math.PI * 64 * i / 1024);
        renderer.onSurfaceChanged(GL, fftGl.getWidth(), fftGl.getHeight()); // the host's part
        ch1.pushSignal(sine);
        ch1.update();
        FftSpectrumTrace spectrum = getField(ch1, "spectrumTrace");
        // The vertices hold x,y pairs, so index 2*64+1 is bin 64's level in dB: 0 dB within 0.01,
        // while bin 200, far from the tone, lies below -60 dB.
        assertEquals(0, spectrum.vertices[2 * 64 + 1], 0.01); // a 1 V sine is 0 dB
        assertTrue(spectrum.vertices[2 * 200 + 1] < -60);

        // A press held 600 ms at 6250 × 1.005 = 6281.25 Hz places a cursor there, which the axis
        // prints as 6.28 kHz.
        float x = renderer.grid.dataToPixel(new Vec2(6250 * 1.005f, 0)).getX();
        touch(fftGl, ACTION_DOWN, x, 100);
        MinisDevice.passTime(600);
        touch(fftGl, ACTION_UP, x, 100);
        FftCursor cursor = renderer.cursors.get(0);
        assertEquals(6250 * 1.005f, cursor.value, 1);
        assertEquals(0, cursor.traceValues.get(ch1), 0.01);
        List<Object> texts = draw(axis); // the axis view shows the cursor's frequency and dB
        assertTrue(texts.contains("6.28 kHz")); // with decimals: the cursor is not at a whole kHz
        assertTrue(texts.contains(axis.formatDb(cursor.traceValues.get(ch1))));
        // The widest dB label, -250, must fit whole on either side of the plot with a 10 px gap.
        float widest = axis.textPaint.measureText(axis.formatDb(-250)); // dB labels, 10 px off the plot, read whole
        assertTrue(fftGl.getLeft() - 10 - widest >= 0 && fftGl.getRight() + 10 + widest <= axis.getWidth());
        // The drag grabs the cursor 10 px to its right and moves 100 px left; the cursor follows
        // by that 100 px rather than jumping to the finger.
        touch(fftGl, ACTION_DOWN, x + 10, 100);
        touch(fftGl, ACTION_MOVE, x - 90, 100);
        assertEquals(renderer.grid.pixelToData(new Vec2(x - 100, 0)).getX(), cursor.value, 1);
        touch(fftGl, ACTION_MOVE, -50, 100);
        touch(fftGl, ACTION_UP, -50, 100); // dropped off-screen
        assertTrue(renderer.cursors.isEmpty());

        // A tap at x = 5 falls left of the plot and opens the dB/div picker; entry 5 gives 20
        // dB/div.
        touch(axis, ACTION_DOWN, 5, 100); // a tap left of the plot: the dB/div picker
        touch(axis, ACTION_UP, 5, 100);
        pick(5);
        assertEquals(20, Trace.verticalScale, 0);
        mode(R.id.mode_fft);
        assertFalse(layout.getVisibility() == View.VISIBLE || Trace.fftEnabled);
    }

    @Test
    public void spectrumShownAgainAfterADepthChangeKeepsItsVertexCount() {
        // Pausing stops new records, so only the signals pushed by hand below reach CH1.
        activity.findViewById(R.id.osc_play_stop_button).performClick(); // held: no new records
        MinisDevice.passTime(200);
        View fftGl = activity.findViewById(R.id.fft_gl_surface_view);
        FftRenderer renderer = ((FFTAxisView) activity.findViewById(R.id.fft_axis_view)).renderer;
        mode(R.id.mode_fft);
        renderer.onSurfaceChanged(GL, fftGl.getWidth(), fftGl.getHeight());
        ch1.pushSignal(new Signal(1024, 1e-5f, 512));
        ch1.update();
        // While hidden, a 2048-point record gets no new spectrum; after the window is shown and
        // its surface changed, the vertex buffer must still be 2 floats per point so drawing reads
        // no further than the buffer.
        mode(R.id.mode_fft); // hidden: a record at another depth gets no spectrum
        ch1.pushSignal(new Signal(2048, 1e-5f, 1024));
        ch1.update();
        mode(R.id.mode_fft); // shown again, its surface changed before any new record
        renderer.onSurfaceChanged(GL, fftGl.getWidth(), fftGl.getHeight());
        FftSpectrumTrace spectrum = getField(ch1, "spectrumTrace");
        assertEquals(spectrum.vertices.length, 2 * spectrum.pointCount); // draw reads no further than the buffer
    }

    @Test
    public void fftTouchesGoOnAfterThreeFingersLiftOutOfOrder() {
        mode(R.id.mode_fft);
        View fftGl = activity.findViewById(R.id.fft_gl_surface_view);
        // Index 0 and index 1 pointer-up actions; the index sits in the bits above
        // ACTION_POINTER_INDEX_SHIFT.
        int up0 = ACTION_POINTER_UP, up1 = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);
        touchIds(fftGl, ACTION_DOWN, new int[]{0}, 100, 100);
        touchIds(fftGl, POINTER_2_DOWN, new int[]{0, 1}, 100, 100, 200, 100);
        touchIds(fftGl, ACTION_POINTER_DOWN | (2 << ACTION_POINTER_INDEX_SHIFT), new int[]{0, 1, 2}, 100, 100, 200, 100, 300, 100);
        touchIds(fftGl, up0, new int[]{0, 1, 2}, 100, 100, 200, 100, 300, 100); // the first finger lifts
        // After id 0 lifts, ids 1 and 2 are left at indexes 0 and 1, so up1 lifts id 2 and id 1
        // remains.
        touchIds(fftGl, up1, new int[]{1, 2}, 200, 100, 300, 100); // then the third: the second stays
        touchIds(fftGl, ACTION_POINTER_DOWN, new int[]{0, 1}, 150, 100, 200, 100); // a new finger takes id 0
        FftTouchHandler handler = getField(getField(fftGl, "mListenerInfo"), "mOnTouchListener");
        // Id 1 stays the primary pointer after the new finger takes id 0, and deltaX is -50, the
        // new finger's 150 less the remaining one's 200.
        assertEquals(1, handler.primaryPointer.getId());
        assertEquals(-50, handler.deltaX(), 0);
    }

    @Test
    public void xyPicksTracesAndScalesAndPinchZooms() {
        mode(R.id.mode_xy);
        mode(R.id.mode_analog);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.xy_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scope_layout).getVisibility());
        GlRenderer xy = getField(activity.findViewById(R.id.oscilloscope_view), "xyRenderer");
        assertSame(ch1, xy.channelA);
        assertSame(ch2, xy.channelB);
        TextView top = activity.findViewById(R.id.xy_top_tv), bottom = activity.findViewById(R.id.xy_bottom_tv);
        top.performClick(); // the X trace menu: CH 2
        ((PopupMenu) getField(getField(getField(top, "mListenerInfo"), "mOnClickListener"), "val$topMenu")).getMenu().performIdentifierAction(1, 0);
        assertSame(ch2, xy.channelA);
        assertSame(ch2, getField(getField(xy, "drawState"), "trace"));
        assertEquals(ch2.getName(), top.getText().toString());

        bottom.performClick(); // the X V/div picker
        // The picker lists the options built from the minimum scale factor times CH2's gain up to
        // 20 times its gain; values[7] is the eighth entry, so pick(8) chooses it.
        float scale = Utils.buildScaleOptions(Trace.minVerticalScaleFactor * ch2.getGain(), ch2.getGain() * 20, ch2.getUnit(), false).values[7];
        pick(8);
        assertEquals(scale, xy.getScaleX(), 0);
        assertEquals(Utils.formatWithSiPrefix(scale, "V/div"), bottom.getText().toString());

        View xyGl = activity.findViewById(R.id.xy_gl_surface_view);
        float sy = xy.getScaleY();
        touch(xyGl, ACTION_DOWN, 300, 100);
        touch(xyGl, POINTER_2_DOWN, 300, 100, 500, 300);
        // Both fingers' spans double, from 200 by 200 to 400 by 400 px, so the X and Y scales
        // halve.
        touch(xyGl, ACTION_MOVE, 200, 0, 600, 400);
        assertEquals(scale / 2, xy.getScaleX(), 1e-6);
        assertEquals(sy / 2, xy.getScaleY(), 1e-6);
        touch(xyGl, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 200, 0, 600, 400);
        touch(xyGl, ACTION_UP, 200, 0);
        // With no x span, x scale stays put while the y span going from 200 to 400 halves y again,
        // to a quarter of the start.
        touch(xyGl, ACTION_DOWN, 300, 100); // fingers level in x: only the y scale follows
        touch(xyGl, POINTER_2_DOWN, 300, 100, 300, 300);
        touch(xyGl, ACTION_MOVE, 300, 0, 300, 400);
        assertEquals(scale / 2, xy.getScaleX(), 1e-6);
        assertEquals(sy / 4, xy.getScaleY(), 1e-6);
    }
}
