/*
 * Robolectric tests, run in a landscape 800x450 dp mdpi configuration, that build the welcome
 * screen, the USB service, the logic analyzer views and the oscilloscope demo view, then check
 * them through their fields and through faked touches and canvases. Touches go through
 * ScopeGesturesTest.touch, which dispatches at the root view in window coordinates. The GL proxy
 * and the POINTER_2_DOWN action also come from ScopeGesturesTest, which in turn imports this
 * file's draw helper. LogicRenderer and LogicDataView keep static pan, zoom, scale and offset, so
 * the tests compare changes against values read first and put the offset back afterwards.
 */
package com.selrora.minis.logic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrora.minis.OscilloscopeSurfaceView;
import com.selrora.minis.R;
import com.selrora.minis.UsbService;
import com.selrora.minis.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.*;
import static com.selrora.minis.oscilloscope.ScopeGesturesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the welcome screen, the USB service and the two controls where a layout places them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class ControlsTest {

    @Test
    public void welcomeShowsItsLayoutAndUsbServiceBindsToNothing() {
        // setup() runs the activity through create, start and resume, so its layout is inflated
        // before the views are read.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewGroup content = welcome.findViewById(android.R.id.content);
        // The welcome layout's root is the content frame's first child, and the text is that
        // root's first child; reordering the layout breaks this cast.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(welcome.getString(R.string.welcome_text), text.getText().toString());
        // startCommand(0, 1) passes no flags and start id 1.
        UsbService service = Robolectric.buildService(UsbService.class).create().startCommand(0, 1).get();
        assertNull(service.onBind(new Intent(welcome, UsbService.class)));
    }

    @Test
    public void twoLogicAnalyzerViewsShowEightRowsOfTestDataReorderPanAndZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // LayoutParams(-1, 0, 1) means match_parent width and zero height with weight 1, so the
        // two views split the column height evenly.
        for (int v = 0; v < 2; v++) // placed twice, each half the height: some rows off-screen
            column.addView(View.inflate(activity, R.layout.logic_analyzer_view, null), new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(column);
        // Running the pending main-looper tasks lets each RecyclerView lay out its rows before the
        // first row is read.
        shadowOf(getMainLooper()).idle();
        for (int v = 0; v < 2; v++) {
            LogicAnalyzerView view = (LogicAnalyzerView) column.getChildAt(v);
            View row = view.recyclerView.getChildAt(0);
            assertNotEquals(View.VISIBLE, row.findViewById(R.id.logic_data_view).getVisibility()); // nothing over the GL waveform
            ((LogicGLDataView) row.findViewById(R.id.logic_gl_data_view)).getRenderer().onSurfaceChanged(GL, 700, 80);
            for (int bit = 0; bit < 8; bit++) { // the test pattern counts 0-255: bit n toggles every 2^n samples
                assertEquals(bit, view.channels.get(bit).index);
                // Bit 0 expects 2 + 2 × 49999 = 100000 vertices; bit 7 expects 49999 >> 7 = 390
                // toggles, so 2 + 780 = 782.
                assertEquals(2 + 2 * (49999 >> bit), view.channels.get(bit).waveform.vertexCount);
            }
        }

        LogicAnalyzerView view = (LogicAnalyzerView) column.getChildAt(0);
        LogicChannel first = view.channels.get(0);
        // Moving the holder at position 0 onto position 2 must carry the same channel object to
        // index 2 of the list the view holds.
        new LogicItemTouchCallback(view.adapter).onMove(view.recyclerView,
                view.recyclerView.findViewHolderForAdapterPosition(0), view.recyclerView.findViewHolderForAdapterPosition(2));
        assertSame(first, view.channels.get(2));

        View area = view.findViewById(R.id.logic_touch_view);
        // Both values are static and may already be changed, so only the difference each gesture
        // makes is checked.
        float pan = LogicRenderer.panOffset, zoom = LogicRenderer.previousZoom;
        touch(area, ACTION_DOWN, 100, 50);
        touch(area, ACTION_MOVE, 150, 50);
        assertEquals(pan + 50, LogicRenderer.panOffset, 1e-3);
        // The fingers start 200 px apart and move to 300 px apart, so the zoom must be 300 / 200 =
        // 1.5 times its value before the pinch.
        touch(area, POINTER_2_DOWN, 150, 50, 350, 50);
        touch(area, ACTION_MOVE, 100, 50, 400, 50);
        assertEquals(zoom * 1.5f, LogicRenderer.zoom, 1e-4);
    }

    @Test
    public void logicPinchFromFingersAtOneXLeavesTheZoomAndLaterPinchesZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(View.inflate(activity, R.layout.logic_analyzer_view, null));
        shadowOf(getMainLooper()).idle();
        View area = activity.findViewById(R.id.logic_touch_view);
        // ACTION_POINTER_UP with pointer index 1 in the index bits: the second finger lifts and
        // the first stays down.
        int secondUp = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);
        float zoom = LogicRenderer.zoom;
        touch(area, ACTION_DOWN, 100, 50);
        // The two fingers start with an x span of 0, so no finite ratio of spans exists; the zoom
        // must stay exactly as it was.
        touch(area, POINTER_2_DOWN, 100, 50, 100, 20); // the second finger right above the first
        touch(area, ACTION_MOVE, 100, 50, 200, 20);
        assertEquals(zoom, LogicRenderer.zoom, 0);
        touch(area, secondUp, 100, 50, 200, 20);
        // A new pinch from the same first finger, 200 px wide growing to 300 px, must zoom by 1.5
        // measured from the zoom before the whole test.
        touch(area, POINTER_2_DOWN, 100, 50, 300, 50);
        touch(area, ACTION_MOVE, 100, 50, 400, 50);
        assertEquals(zoom * 1.5f, LogicRenderer.zoom, 1e-4);
        touch(area, secondUp, 100, 50, 400, 50);
        touch(area, ACTION_UP, 100, 50);
    }

    @Test
    public void logicDataViewDrawsEveryEdgeFromTheRightLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogicDataView data = new LogicDataView(activity);
        LogicChannel channel = new LogicChannel(); // low before edge 0: the rails are y 10 (high) and 90 (low)
        // The vertices hold 4 floats a segment: for each edge, a run at the level before it ending
        // at the edge, then the vertical at the edge; the last edge at 270 gives only its run, so
        // 11 segments and 44 floats are expected.
        channel.edges.addAll(java.util.Arrays.asList(2, 5, 9, 14, 20, 27)); // at x 20, 50, 90, 140, 200, 270
        data.setLogicChannel(channel);
        data.layout(0, 0, 400, 100);
        LogicDataView.scale = 0.5f;
        LogicDataView.offset = 0;
        draw(data);
        assertArrayEquals(new float[]{0, 90, 20, 90, 20, 10, 20, 90, 20, 10, 50, 10, 50, 10, 50, 90, 50, 90, 90, 90,
                90, 10, 90, 90, 90, 10, 140, 10, 140, 10, 140, 90, 140, 90, 200, 90, 200, 10, 200, 90, 200, 10, 270, 10},
                channel.vertices, 0);
        // The expected x values are the first pass's minus 150: 140 becomes -10, 200 becomes 50
        // and 270 becomes 120; three edges precede the fourth (low, high, low, then high), so the
        // run before it is at y 10.
        LogicDataView.offset = -300; // scrolled: the first edge drawn is the fourth (index 3), at x -10
        // Set so the second draw rebuilds the vertices for the new offset.
        channel.dirty = true;
        draw(data);
        assertArrayEquals(new float[]{0, 10, -10, 10, -10, 10, -10, 90, -10, 90, 50, 90, 50, 10, 50, 90, 50, 10, 120, 10},
                channel.vertices, 0);
        // The offset is static; it goes back to 0 so later tests start unscrolled.
        LogicDataView.offset = 0;
    }

    @Test
    public void oscilloscopeSurfaceViewDrawsTheSineDemoAndPansByTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OscilloscopeSurfaceView demo = new OscilloscopeSurfaceView(activity, null);
        activity.setContentView(demo);
        demo.layout(0, 0, 1000, 600); // 85 px per division across, 51 down
        List<Object> drawn = draw(demo);
        // drawLines takes 4 floats a segment, so 99 segments give 396.
        assertTrue(drawn.contains(396)); // the five sine periods: 99 segments
        assertTrue(drawn.contains("5.00 s") && !drawn.contains("6.00 s"));
        float[] voltScale = new float[1];
        // This canvas records the y factor of each scale call while still scaling; the last one
        // recorded is the volts-to-pixels factor.
        demo.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)) {
            @Override public void scale(float sx, float sy) { voltScale[0] = sy; super.scale(sx, sy); }
        });
        assertEquals(-51, voltScale[0], 0); // positive volts upward, as the labels rise
        touch(demo, ACTION_DOWN, 100, 100);
        // The move is +85 px across and -51 px down, one division each way, so the time and volt
        // labels each shift by one.
        touch(demo, ACTION_MOVE, 185, 49); // the trace follows one division right and up, so do the labels
        touch(demo, ACTION_UP, 185, 49);
        drawn = draw(demo);
        assertTrue(drawn.contains("-6.00 s") && drawn.contains("4.00 s") && !drawn.contains("5.00 s"));
        assertTrue(drawn.contains("-6.00 V") && !drawn.contains("5.00 V"));
    }

    /** The texts a view draws and the lengths of the line arrays it draws. */
    public static List<Object> draw(View view) {
        List<Object> drawn = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
            @Override public void drawLines(float[] points, Paint paint) { drawn.add(points.length); }
        });
        return drawn;
    }
}
