/*
 * Runs MainActivity against the simulated device MinisDevice, with the connection and request
 * classes shadowed. start() attaches the device before the activity is built, then passes
 * simulated time so the splash ends and the start-up packets are exchanged. Each test acts through
 * buttons, dialogs, the shared number picker and touches, passes simulated time so the packets
 * reach the device, then reads the device's settings back through MinisDevice getters and compares
 * them with the app's static Trace and OscilloscopeRenderer state. tearDown detaches the device
 * after each test. The helpers here confirm dialogs, pick picker labels, read dialog messages and
 * icon resource ids, and send touches straight to a view in its own coordinates.
 */
package com.selrora.minis.oscilloscope;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.selrora.minis.MainActivity;
import com.selrora.minis.R;
import com.selrora.minis.sim.MinisDevice;
import com.selrora.minis.sim.ShadowMinisConnection;
import com.selrora.minis.sim.ShadowMinisRequest;
import com.selrora.minis.utilities.DiscreteSeekBar;
import com.selrora.minis.utilities.packet.CommunicationProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Trigger, run/hold, autoset, fit-all, scale pickers, buffer settings, back and expiry on the simulated Minis. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMinisConnection.class, ShadowMinisRequest.class}, qualifiers = "w800dp-h450dp-land-mdpi")
public class ScopeControlsTest {
    // Set by start(); stays null if start() never ran, which tearDown checks.
    private MinisDevice minis;
    private MainActivity activity;
    private OscilloscopeView view;

    private void start(MinisDevice device) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstRun", false).commit();
        // Registers media info (duration 500 ms, no preparation delay) for the relay sound
        // resource, so the shadowed media player can load it when autoset plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.relay_sound),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        minis = device;
        // The device is attached before the activity is built, so it is there when the app starts.
        minis.attach();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // passTime advances the simulated clock.
        MinisDevice.passTime(3500); // splash, then the start-up packets
        view = activity.findViewById(R.id.oscilloscope_view);
    }

    @After
    public void tearDown() {
        if (minis != null) minis.detach();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // dialogs hand clicks on through the looper
    }

    /** Turns the shared number picker to the label, and confirms. */
    private void pick(String label) {
        assertTrue(view.numberPickerDialog.isShowing());
        // The picker value is one more than the label's index: the first label is value 1, and a
        // missing label gives -1 + 1 = 0.
        view.numberPicker.setValue(java.util.Arrays.asList(view.numberPicker.getDisplayedValues()).indexOf(label) + 1);
        ok(view.numberPickerDialog);
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int iconOf(ImageView image) {
        // The resource id the drawable was created from, so icons compare by id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action, float x, float y) {
        // Coordinates are in the view's own frame and the event goes to this view alone; the event
        // is recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void triggerDialogSendsItsSettingsAndIconGuideLineAndAxisResetFollow() {
        start(new MinisDevice());
        view.triggerButton.performClick();
        assertTrue(view.triggerDialog.isShowing());
        // Chooses CH2 as source, normal mode, falling edge and HF reject.
        for (int id : new int[]{R.id.trigger_dialog_ch2_rb, R.id.trigger_dialog_normal_rb, R.id.trigger_dialog_falling_rb, R.id.trig_hfreject})
            view.triggerDialog.findViewById(id).performClick();
        view.triggerDialog.findViewById(R.id.trigger_dialog_level_et).performClick();
        pick("500 mV");
        assertEquals("500 mV", ((TextView) view.triggerDialog.findViewById(R.id.trigger_dialog_level_et)).getText().toString());
        ok(view.triggerDialog);
        // Time for the settings packets to reach the device.
        MinisDevice.passTime(200);

        Trace ch2 = OscilloscopeRenderer.secondaryChannel;
        assertEquals(2, minis.getTriggerChannel());
        assertTrue(minis.isFallingEdge());
        assertTrue(minis.isHfReject());
        // The device's level is the picked volts divided by CH2's display scale; at a scale of 2,
        // 0.5 V would give 0.25.
        assertEquals(0.5f / ch2.getDisplayScale(), minis.getTriggerLevel(), 1e-6f);
        assertEquals(2, minis.getRunMode()); // the mode packet that re-arms in normal mode
        assertEquals(R.drawable.ic_falling_n, iconOf(view.triggerButton));
        // The filter compares equal on its colour and mode, so the button must be tinted in CH2's
        // colour with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(ch2.getColor().toArgb(), PorterDuff.Mode.SRC_ATOP), view.triggerButton.getColorFilter());

        OscilloscopeAxisSurfaceView axis = activity.findViewById(R.id.oscilloscope_axis_surface_view);
        Rect b = axis.bounds;
        // Non-empty bounds show the axis view has laid out its graticule.
        assertFalse(b.isEmpty());
        final List<Float> lines = new ArrayList<>();
        // Only horizontal lines are recorded, since the trigger guide line has y0 equal to y1.
        axis.draw(new Canvas(Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                if (y0 == y1) lines.add(y0);
            }
        });
        // With 10 divisions the centre is 0.5 of the height; a level of 0.5 V at a scale of 1
        // gives top + 0.45 × height.
        assertTrue(lines.contains(b.top + (0.5f - 0.5f / ch2.getDisplayScale() / 10) * b.height()));

        // a long press left of the graticule puts the level back to 0
        touch(axis, MotionEvent.ACTION_DOWN, b.left / 2f, b.centerY());
        MinisDevice.passTime(400);
        touch(axis, MotionEvent.ACTION_UP, b.left / 2f, b.centerY());
        assertEquals(0f, view.traceManager.state.level, 0f);
    }

    @Test
    public void runHoldAutosetFitAllAndScalePickers() {
        start(new MinisDevice().setSine(1000, 1));
        TextView runHoldText = activity.findViewById(R.id.osc_toolbar_runhold_text);
        View playStop = activity.findViewById(R.id.osc_play_stop_button);
        // One press holds the running device: run mode 0 and the play icon.
        playStop.performClick();
        MinisDevice.passTime(200);
        assertEquals(0, minis.getRunMode());
        assertFalse(view.running);
        assertEquals(R.drawable.ic_action_play, iconOf(view.playStopButton));
        assertEquals(activity.getString(R.string.tb_hold), runHoldText.getText().toString());

        TraceConfig state = view.traceManager.state;
        // These trigger values differ from the device's, so the asserts below show that autoset
        // replaced each of them.
        state.sourceChannel = 2; // a CH2 trigger at 1 V in single mode before the autoset
        state.trace = OscilloscopeRenderer.secondaryChannel;
        state.level = 1;
        state.mode = 3;
        activity.findViewById(R.id.osc_autoset_button).performClick();
        assertTrue(view.autosetDialog.isShowing());
        // The relay sound plays only because start() registered its media info.
        assertTrue(view.relaySound.isPlaying());
        MinisDevice.passTime(300); // the device's 'A' reply
        assertFalse(view.autosetDialog.isShowing());
        // After autoset the app's time and volt scales equal the device's.
        assertEquals(minis.getTimePerDiv(), Trace.getHorizontalScale(), 1e-9f);
        assertEquals(minis.getVoltsPerDiv(1), OscilloscopeRenderer.primaryChannel.getDisplayScale(), 1e-6f);
        assertEquals(minis.getVoltsPerDiv(2), OscilloscopeRenderer.secondaryChannel.getDisplayScale(), 1e-6f);
        assertSame(OscilloscopeRenderer.primaryChannel, state.trace); // the device's trigger: CH1 at 0, auto
        assertEquals(1, state.sourceChannel);
        assertEquals(0f, state.level, 0f);
        assertEquals(1, state.mode);
        assertEquals(R.drawable.ic_action_pause, iconOf(view.playStopButton));
        playStop.performClick(); // the device runs again: one press holds it
        MinisDevice.passTime(200);
        assertEquals(0, minis.getRunMode());

        activity.findViewById(R.id.osc_fit_all_button).performClick();
        for (Trace trace : view.traceManager.channels) {
            Signal s = trace.getSignal();
            // Fit-all makes a trace's peak magnitude fill 3.5 divisions and centres it: a peak of
            // 1 V gives 1 / 3.5 ≈ 0.2857 V a division.
            assertEquals(Math.max(Math.abs(s.maxSample), Math.abs(s.minSample)) / 3.5f, trace.getDisplayScale(), 1e-6f);
            assertEquals(0f, trace.getVerticalOffset(), 0f);
        }
        // The whole record spans 20 horizontal units: a 10 ms record gives 0.5 ms.
        assertEquals(Signal.lastTimeStep * Signal.sampleCount / 20f, Trace.getHorizontalScale(), 1e-9f);

        activity.findViewById(R.id.select_timediv_view).performClick();
        pick("200 µs");
        assertEquals(2e-4f, Trace.getHorizontalScale(), 0f);
        OscilloscopeAxisSurfaceView axis = activity.findViewById(R.id.oscilloscope_axis_surface_view);
        // A tap with no time passed, left of the graticule, opens the volts picker for CH1,
        // whereas a long press at the same spot resets the trigger level.
        touch(axis, MotionEvent.ACTION_DOWN, axis.bounds.left / 2f, axis.bounds.centerY());
        touch(axis, MotionEvent.ACTION_UP, axis.bounds.left / 2f, axis.bounds.centerY());
        pick("2 V");
        assertEquals(2f, OscilloscopeRenderer.primaryChannel.getDisplayScale(), 0f);
    }

    @Test
    public void navigatorDragsJumpsAndOpensBufferSettings() {
        start(new MinisDevice());
        BufferNavigatorView navigator = view.bufferNavigatorView;
        // Every GL10 call on this proxy returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        int w = navigator.getWidth();
        navigator.onSurfaceChanged(gl, w, navigator.getHeight()); // the display's GL surface
        Trace.setHorizontalScroll(0);
        Signal s = OscilloscopeRenderer.primaryChannel.getSignal();
        // The scroll span that the navigator's full width stands for: the record length in
        // horizontal scale units times the aspect ratio, so x px of drag moves the scroll by -x /
        // w × tMax.
        float tMax = s.samples.length * s.timeStep / Trace.getHorizontalScale() * Trace.aspectRatio;
        // The trigger's place as a fraction of the record; at scroll 0 the navigator's window is
        // centred at w × trigger.
        float trigger = (float) Signal.triggerIndex / Signal.sampleCount;
        // through the window, in 3 px steps: no parent takes the drag
        ScopeGesturesTest.touch(navigator, MotionEvent.ACTION_DOWN, w * trigger, 10); // inside the window: drag
        for (int x = 3; x <= 24; x += 3) ScopeGesturesTest.touch(navigator, MotionEvent.ACTION_MOVE, w * trigger + x, 10);
        ScopeGesturesTest.touch(navigator, MotionEvent.ACTION_UP, w * trigger + 24, 10);
        // Dragging the window 24 px right lowers the scroll by 24 / w × tMax.
        assertEquals(-24f / w * tMax, Trace.getHorizontalScroll(), 1e-3f);
        touch(navigator, MotionEvent.ACTION_DOWN, 4, 20); // outside, slid to 28 px: jump there, then follow the finger
        for (int x = 7; x <= 28; x += 3) touch(navigator, MotionEvent.ACTION_MOVE, x, 20);
        touch(navigator, MotionEvent.ACTION_UP, 28, 20);
        // The window jumps to be centred at 28 px: the scroll becomes -(28 / w - trigger) × tMax,
        // and the drag from 4 to 28 px lands at the same place.
        assertEquals(-(28f / w - trigger) * tMax, Trace.getHorizontalScroll(), 1e-3f);
        assertFalse(view.bufferDialog.isShowing());

        // Without the refresh the window would stay where it was drawn, and the later touch at 40
        // px would not fall inside it.
        view.traceManager.refresh(); // the window moves to the new scroll, centred on 28 px
        touch(navigator, MotionEvent.ACTION_DOWN, w - 5, 20); // a tap outside opens the buffer settings
        touch(navigator, MotionEvent.ACTION_UP, w - 5, 20);
        assertTrue(view.bufferDialog.isShowing());
        touch(navigator, MotionEvent.ACTION_DOWN, 40, 20); // then a 24 px drag inside, right of its centre, drags
        for (int x = 43; x <= 64; x += 3) touch(navigator, MotionEvent.ACTION_MOVE, x, 20);
        touch(navigator, MotionEvent.ACTION_UP, 64, 20);
        // The new 24 px drag adds its -24 / w × tMax to the scroll set by the jump.
        assertEquals(-(28f / w - trigger) * tMax - 24f / w * tMax, Trace.getHorizontalScroll(), 1e-3f);
        assertEquals(View.GONE, view.bufferDialog.findViewById(R.id.buffer_calib_buton).getVisibility()); // Metrics.enabled off
        int[] bars = {R.id.buffer_depth_sb, R.id.buffer_sampling_freq_sb, R.id.buffer_trig_pos_sb, R.id.buffer_fps_limit_sb};
        int[] progress = {3, 3, 2, 1}; // 4096 samples, 100k, 20 %, 10 fps
        for (int i = 0; i < 4; i++) ((DiscreteSeekBar) view.bufferDialog.findViewById(bars[i])).setProgress(progress[i]);
        int sent = minis.received().size();
        ok(view.bufferDialog);
        MinisDevice.passTime(200);
        assertEquals(4096, minis.getDepth());
        // 20 % of 4096 is 819.2, expected as 819.
        assertEquals(819, minis.getTriggerPosition());
        // 100 × 1024 = 102400.
        assertEquals(102400f, minis.getSampleRate(), 0f);
        assertEquals(10, minis.getFpsLimit());
        StringBuilder order = new StringBuilder();
        // Byte 4 of each packet longer than 4 bytes sent after OK is compared with the three
        // letters; they must arrive as B, then f, then L.
        for (byte[] packet : minis.received().subList(sent, minis.received().size()))
            if (packet.length > 4 && "BfL".indexOf(packet[4]) >= 0) order.append((char) packet[4]);
        assertEquals("BfL", order.toString());

        // A click on the navigator opens the buffer dialog again.
        navigator.performClick();
        ((DiscreteSeekBar) view.bufferDialog.findViewById(R.id.buffer_depth_sb)).setProgress(0);
        ((DiscreteSeekBar) view.bufferDialog.findViewById(R.id.buffer_fps_limit_sb)).setProgress(11);
        // Cancelling puts the seek bars back to the last confirmed progress, 3 and 1, and not the
        // 0 and 11 set here.
        view.bufferDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((DiscreteSeekBar) view.bufferDialog.findViewById(R.id.buffer_depth_sb)).getProgress());
        assertEquals(1, ((DiscreteSeekBar) view.bufferDialog.findViewById(R.id.buffer_fps_limit_sb)).getProgress());
    }

    // NATIVE graphics mode draws real pixels, so the bitmap can be counted.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void measureButtonShowsOnTheConnectedToolbarOnAndOff() {
        start(new MinisDevice());
        View toolbar = activity.findViewById(R.id.oscilloscope_toolbar), button = activity.findViewById(R.id.osc_measure_button);
        int green = activity.getColor(R.color.selroraGreen);
        assertEquals(green, ((ColorDrawable) toolbar.getBackground()).getColor());
        for (boolean on : new boolean[]{true, false}) { // tinted selroraGreen while on, darkRed while off
            button.performClick();
            assertEquals(on, view.traceManager.measureEnabled);
            Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap is filled with the toolbar colour first, so the pixels that differ are
            // those the button paints over it; more than a quarter must differ in both states.
            bitmap.eraseColor(green);
            button.draw(new Canvas(bitmap));
            int differ = 0;
            for (int x = 0; x < bitmap.getWidth(); x++)
                for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) != green) differ++;
            assertTrue(differ > bitmap.getWidth() * bitmap.getHeight() / 4);
        }
    }

    /** The rect, given in the view's own coordinates, moved into window coordinates. */
    private static Rect inWindow(View v, Rect r) {
        // getLocationInWindow gives the view's top-left in window pixels; offset moves r in place
        // and returns the same object.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        r.offset(at[0], at[1]);
        return r;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text widths as drawn
    public void debugPanelCoversNeitherTheAxisLabelsNorTheMenu() {
        start(new MinisDevice());
        View axis = activity.findViewById(R.id.oscilloscope_axis_surface_view), panel = activity.findViewById(R.id.osc_debug_panel);
        final List<Rect> labels = new ArrayList<>(); // each text the axis view draws: V labels, V/div and s/div, time labels
        axis.draw(new Canvas(Bitmap.createBitmap(axis.getWidth(), axis.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // The left edge depends on the text's alignment: a 40 px wide text centred at x
                // 100 spans 80 to 120; ascent is negative, so y + ascent is the top.
                float width = paint.measureText(text), left = x - width * (paint.getTextAlign() == Paint.Align.CENTER ? 0.5f : paint.getTextAlign() == Paint.Align.RIGHT ? 1 : 0);
                labels.add(new Rect((int) left, (int) (y + paint.ascent()), (int) (left + width), (int) (y + paint.descent())));
            }
        });
        // 22 V labels, 11 time labels, 2 V/div and 1 s/div make 36, so more than 30 are expected.
        assertTrue(labels.size() > 30); // 2 x 11 V labels, 11 time labels, 2 V/div, s/div
        Rect panelRect = inWindow(panel, new Rect(0, 0, panel.getWidth(), panel.getHeight()));
        // The label's rect, as a short string, is the failure message.
        for (Rect label : labels) assertFalse(label.toShortString(), Rect.intersects(panelRect, inWindow(axis, label)));
        View menu = activity.findViewById(R.id.osc_main_fab);
        assertFalse(Rect.intersects(panelRect, inWindow(menu, new Rect(0, 0, menu.getWidth(), menu.getHeight()))));
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeaves() {
        start(new MinisDevice());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.pressBackAgain), ShadowToast.getTextOfLatestToast());
        int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
        // Two seconds is past the 1.5 s window, so the next press starts over.
        MinisDevice.passTime(2000);
        activity.onBackPressed(); // too late: the toast again
        assertFalse(activity.isFinishing());
        assertEquals(toasts + 1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
        // A press within the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiryPacketShowsTheExpiryDialog() {
        // Seconds since the epoch, as an int.
        int now = (int) (System.currentTimeMillis() / 1000);
        // An expiry one day (86400 s) in the past.
        start(new MinisDevice(MinisDevice.LISTED_SERIAL, "Minis").setExpiry(now - 86400));
        assertTrue(view.expireDialog.isShowing());
        assertEquals(activity.getString(R.string.expire_dialog_expired_text), message(view.expireDialog));
        assertEquals(Integer.valueOf(0), minis.getExpiry()); // the device was told it expired

        view.expireDialog.dismiss();
        // 9 bytes: a little-endian short 7 counting the bytes after it, then three bytes and a
        // 4-byte expiry 10 days plus 100 s ahead.
        byte[] frame = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 7)
                .put((byte) 'a').put((byte) 0).put((byte) 'E').putInt(now + 10 * 86400 + 100).array();
        // The frame goes straight to a new CommunicationProtocol and not through the device; 50 ms
        // then let the main thread show the dialog.
        new CommunicationProtocol().onReceivedData(frame);
        MinisDevice.passTime(50);
        assertTrue(view.expireDialog.isShowing());
        assertEquals(activity.getString(R.string.expire_dialog_days_text, 10), message(view.expireDialog));
    }
}
