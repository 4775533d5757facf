/*
 * Drives touch gestures on the scope GL surface of MainActivity as it starts: drags scale time and
 * move offsets, pinches zoom around an anchor, taps select traces, long presses place cursors, and
 * the lock button stops all of these. start() builds the app, gives the renderer its surface size
 * through the null GL proxy, and resets the static Trace scale, scroll and selection so each test
 * starts alike. touch and touchIds build multi-pointer events in window coordinates and dispatch
 * them at the root view, so parent views get the events on their way to the surface. The GL proxy,
 * POINTER_2_DOWN, startApp and touch are public statics that the other test classes use.
 */
package com.selrora.minis.oscilloscope;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.MainActivity;
import com.selrora.minis.R;
import com.selrora.minis.sim.MinisDevice;
import com.selrora.minis.sim.ShadowMinisConnection;
import com.selrora.minis.sim.ShadowMinisRequest;
import com.selrora.minis.touch.Vec2;
import com.selrora.minis.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static com.selrora.minis.logic.ControlsTest.draw;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (scope gestures) and 2 (cursors), by touches on the scope surface of MainActivity as it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMinisConnection.class, ShadowMinisRequest.class}, qualifiers = "w800dp-h450dp-land-mdpi")
public class ScopeGesturesTest {
    // Every GL10 method on this proxy returns null.
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    // ACTION_POINTER_DOWN with pointer index 1 in the index bits: a second finger lands.
    public static final int POINTER_2_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT);
    MainActivity activity;
    OscilloscopeView scope;
    OscilloscopeRenderer renderer;
    View gl;
    Trace ch1, ch2;
    // perPixel is divisions per pixel, 10 divisions over the height: a 400 px high surface gives
    // 0.025.
    float w, perPixel;

    /** MainActivity as it starts after the first run, past its splash. */
    public static MainActivity startApp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isFirstRun", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    @Before
    public void start() {
        activity = startApp();
        scope = activity.findViewById(R.id.oscilloscope_view);
        renderer = scope.traceManager;
        gl = scope.scopeGlSurfaceView;
        // Called directly with the view's size so the renderer's pixel-to-world mapping matches
        // the surface.
        renderer.onSurfaceChanged(GL, gl.getWidth(), gl.getHeight()); // the host's part
        w = gl.getWidth();
        perPixel = 10f / gl.getHeight();
        ch1 = OscilloscopeRenderer.primaryChannel;
        ch2 = OscilloscopeRenderer.secondaryChannel;
        // These are static, so the values a previous test left are reset here.
        Trace.selectedTrace = null;
        Trace.setHorizontalScale(1e-3f);
        Trace.setHorizontalScroll(0);
        Trace.setScrollDelta(0);
    }

    /** A touch on the window where the view lies; xy holds each finger's x, y in the view (finger i has id i). */
    public static void touch(View view, int action, float... xy) {
        int[] ids = new int[xy.length / 2];
        for (int i = 0; i < ids.length; i++) ids[i] = i;
        touchIds(view, action, ids, xy);
    }

    /** The same touch with the given pointer ids, as Android numbers fingers that come and go. */
    public static void touchIds(View view, int action, int[] ids, float... xy) {
        int n = ids.length;
        int[] at = new int[2];
        // The view's window position is added to each finger, since the event is dispatched at the
        // root view.
        view.getLocationInWindow(at);
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = ids[i];
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i] + at[0];
            coords[i].y = xy[2 * i + 1] + at[1];
        }
        long now = SystemClock.uptimeMillis();
        // n pointers, no meta or button state, precision 1 on both axes, device id, edge flags,
        // source and flags all 0.
        view.getRootView().dispatchTouchEvent(obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void drag(float x0, float y0, float x1, float y1) {
        // A single move carries the whole drag in one step.
        touch(gl, ACTION_DOWN, x0, y0);
        touch(gl, ACTION_MOVE, x1, y1);
        touch(gl, ACTION_UP, x1, y1);
    }

    void longPress(float x, float y) {
        touch(gl, ACTION_DOWN, x, y);
        // 600 ms of simulated time between down and up make the press a long one.
        MinisDevice.passTime(600);
        touch(gl, ACTION_UP, x, y);
    }

    /** Data as PacketDecoder hands it on: 10 ms records, CH1 a constant 0.5 V, CH2 2.5 V. */
    void feed() {
        for (Trace trace : new Trace[]{ch1, ch2}) {
            // 1000 samples at 1e-5 s give a 10 ms record.
            Signal signal = new Signal(1000, 1e-5f, 500);
            Arrays.fill(signal.samples, trace == ch1 ? 0.5f : 2.5f);
            trace.pushSignal(signal);
            trace.update();
        }
    }

    @Test
    public void dragScalesTimeAndSendsItScrollsPinchZoomsAndLockStopsAll() {
        MinisDevice minis = new MinisDevice();
        minis.attach();
        MinisDevice.passTime(2500); // the device opens and the start-up packets go
        float h = Trace.getHorizontalScale(), off1 = ch1.getVerticalOffset(), off2 = ch2.getVerticalOffset();
        drag(300, 100, 400, 100);
        // 100 px right multiplies the time scale by 2^(-100 × perPixel / aspectRatio); with
        // perPixel 0.025 and aspectRatio 2 that is 2^-1.25 ≈ 0.42.
        h *= (float) Math.pow(2, -100 * perPixel / Trace.aspectRatio);
        assertEquals(h, Trace.getHorizontalScale(), 1e-9);
        // Polls in 10 ms steps, up to 1 s, until the range packet reaches the device.
        for (int t = 0; t < 100 && minis.getTimePerDiv() != h; t++) MinisDevice.passTime(10);
        assertEquals(h, minis.getTimePerDiv(), 0); // the range packet went to the device
        minis.detach();
        // A 60 px downward drag lowers both traces' offsets by 60 × perPixel.
        drag(300, 100, 300, 160);
        assertEquals(off1 - 60 * perPixel, ch1.getVerticalOffset(), 1e-5);
        assertEquals(off2 - 60 * perPixel, ch2.getVerticalOffset(), 1e-5);

        float v = ch1.getDisplayScale();
        touch(gl, ACTION_DOWN, 300, 50);
        touch(gl, POINTER_2_DOWN, 300, 50, 500, 150);
        // The anchor is the fingers' midpoint, (300 + 500) / 2 = 400 and (50 + 150) / 2 = 100,
        // taken in world units.
        Vec2 anchor = renderer.graticule.pixelToWorld(new Vec2(400, 100));
        assertEquals(anchor.getX(), Trace.zoomAnchorX, 1e-5);
        // CH1's anchor is stored relative to its own offset.
        assertEquals(anchor.getY() - ch1.getVerticalOffset(), ch1.zoomAnchorY, 1e-5);
        // The span doubles from (200, 100) to (400, 200), so the time and volt scales halve.
        touch(gl, ACTION_MOVE, 200, 0, 600, 200); // twice the span, same midpoint
        assertEquals(h / 2, Trace.getHorizontalScale(), 1e-9);
        assertEquals(v / 2, ch1.getDisplayScale(), 1e-6);
        touch(gl, ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), 200, 0, 600, 200);
        touch(gl, ACTION_UP, 200, 0);
        off1 = ch1.getVerticalOffset();

        activity.findViewById(R.id.osc_lock_button).performClick();
        // With the lock on, neither this drag nor the pinch below may change the scales or the
        // offset left by the pinch above.
        drag(300, 100, 400, 160);
        touch(gl, ACTION_DOWN, 300, 50);
        touch(gl, POINTER_2_DOWN, 300, 50, 500, 150);
        touch(gl, ACTION_MOVE, 200, 0, 600, 200);
        assertEquals(h / 2, Trace.getHorizontalScale(), 1e-9);
        assertEquals(v / 2, ch1.getDisplayScale(), 1e-6);
        assertEquals(off1, ch1.getVerticalOffset(), 1e-5);
    }

    @Test
    public void pinchWithFingersLevelInXZoomsTheVoltsOnly() {
        float h = Trace.getHorizontalScale(), v = ch1.getDisplayScale();
        touch(gl, ACTION_DOWN, 300, 50);
        touch(gl, POINTER_2_DOWN, 300, 50, 300, 150);
        // With no x span, only the y ratio counts: 100 px growing to 200 px halves the volts a
        // division.
        touch(gl, ACTION_MOVE, 300, 0, 300, 200); // x span 0 throughout, y span doubled
        assertEquals(h, Trace.getHorizontalScale(), 1e-9);
        assertEquals(v / 2, ch1.getDisplayScale(), 1e-6);
    }

    @Test
    public void senderThreadEndsWhenTheScreenGoes() throws InterruptedException {
        Thread sender = renderer.senderThread;
        // Removing the decor view is what the activity's destruction does; the sender thread gets
        // up to 1 s to end.
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView()); // as the activity's destruction does
        sender.join(1000);
        assertFalse(sender.isAlive());
    }

    @Test
    public void tapSelectsTheNearestTraceAndAgainDeselects() {
        renderer.graticule.buildGrid(10, 10); // built once more: the grid is written afresh
        // CH1's 0.5 V lies 0.5 / scale / 10 of the height above the centre; at a scale of 1 that
        // is 0.45 of the height from the top.
        float y1 = renderer.graticule.height * (0.5f - 0.5f / ch1.getDisplayScale() / 10);
        feed();
        // A drag with no movement is a tap.
        drag(w / 2, y1, w / 2, y1);
        assertSame(ch1, Trace.selectedTrace);
        drag(w / 2, y1, w / 2, y1);
        assertNull(Trace.selectedTrace);
    }

    @Test
    public void longPressPlacesCursorsWithReadoutsAndDeltaT() {
        feed();
        longPress(w * 0.2f, 100);
        longPress(w * 0.8f, 100);
        Cursor a = renderer.cursors.get(0), b = renderer.cursors.get(1);
        // A cursor's time is the world time of the pixel pressed.
        assertEquals(renderer.graticule.toScaledWorld(new Vec2(w * 0.2f, 100)).getX(), a.time, 1e-9);
        float dt = b.time - a.time;
        List<Object> texts = draw(scope.axisSurfaceView);
        // Both cursors read CH1 at 0.5 V and CH2 at 2.5 V, so each value appears twice.
        assertEquals(2, texts.stream().filter(Utils.formatWithSiPrefix(0.5f, "V")::equals).count());
        assertEquals(2, texts.stream().filter(Utils.formatWithSiPrefix(2.5f, "V")::equals).count());
        assertTrue(texts.contains(Utils.formatWithSiPrefix(dt, "s") + " , " + Utils.formatWithSiPrefix(1 / dt, "Hz")));
    }

    @Test
    public void cursorsDragLockAndDeleteByMenuAndGoWhenDroppedOffScreen() {
        longPress(w * 0.3f, 100);
        longPress(w * 0.6f, 100);
        Cursor a = renderer.cursors.get(0), b = renderer.cursors.get(1);
        // A drag starting 20 px right of the cursor still grabs it, and moves it by the drag's 50
        // px.
        drag(a.screenX + 20, 100, a.screenX + 70, 100);
        assertEquals(w * 0.3f + 50, a.screenX, 0.5);
        assertEquals(renderer.graticule.toScaledWorld(new Vec2(a.screenX, 0)).getX(), a.time, 1e-9);
        longPress(a.screenX, 100); // on a cursor: its menu
        // The menu anchor is placed 5 px right of the cursor, in the scope view's frame.
        assertEquals(a.screenX + 5 + gl.getX(), scope.dummyCursorView.getX(), 0.5);
        // Locks cursor a to its screen place.
        scope.cursorMenu.getMenu().performIdentifierAction(R.id.cursor_lock_screen, 0);
        float x = a.screenX, t = a.time;
        drag(w * 0.5f, 150, w * 0.5f + 50, 150); // time/div changes: a keeps its place, b its time
        assertEquals(x, a.screenX, 0.5);
        assertNotEquals(t, a.time, 1e-9);
        assertEquals(renderer.graticule.toPixel(new Vec2(b.time, 0)).getX(), b.screenX, 0.5);
        scope.cursorMenu.getMenu().performIdentifierAction(R.id.cursor_delete, 0);
        // Deleting from the menu removes cursor a and leaves b.
        assertEquals(List.of(b), renderer.cursors);
        // Dropping b past the right edge removes it.
        drag(b.screenX, 100, w + 50, 100); // dropped off-screen
        assertTrue(renderer.cursors.isEmpty());
        longPress(w * 0.3f, 100);
        longPress(w * 0.6f, 100);
        scope.cursorMenu.getMenu().performIdentifierAction(R.id.cursor_delete_all, 0);
        assertTrue(renderer.cursors.isEmpty());
    }
}
