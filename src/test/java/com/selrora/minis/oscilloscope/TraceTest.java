/*
 * Tests the oscilloscope Trace through the renderer's two channels, using synthetic 1 kHz blocks.
 * The tests cover measurements, unit formatting, AC coupling, math and script traces, history
 * averaging, roll-buffer append, zoom and timebase limits, and scroll snapping. Trace keeps its
 * palette, selection, history, timebase and scroll in static fields that persist across tests, so
 * setUp resets each one and then builds a fresh OscilloscopeRenderer. The wave, trapezoid and
 * block helpers build Signals, and push feeds one through pushSignal, update and measure in that
 * order.
 */
package com.selrora.minis.oscilloscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrora.minis.R;
import com.selrora.minis.utilities.ChannelMeasurement;

import java.util.function.IntToDoubleFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mariuszgromada.math.mxparser.Expression;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    /**
     * With DT this gives ten full 1 kHz periods per block, so period-based measurements see whole
     * cycles.
     */
    private static final int N = 1000;
    private static final float DT = 1e-5f; // 100 samples per 1 kHz period
    private OscilloscopeRenderer renderer;
    private Trace ch1, ch2;

    @Before
    public void setUp() {
        // as MainActivity loads the presets before any trace is made
        Trace.palette = RuntimeEnvironment.getApplication().getResources()
                .getIntArray(R.array.trace_color_presets);
        Trace.selectedTrace = null;
        Trace.historyDepth = 1;
        Trace.persistCount = 1;
        Trace.fftEnabled = false;
        Trace.aspectRatio = 1f;
        Trace.zoomAnchorX = 0f;
        // The timebase and scroll are reset through their setters, since the zoom and scroll tests
        // move them.
        Trace.setHorizontalScale(1e-3f);
        Trace.setHorizontalScroll(0f);
        Trace.setScrollDelta(0f);
        renderer = new OscilloscopeRenderer(null, null);
        // The channels are read from the renderer's static fields after it is constructed, so each
        // test uses the pair the renderer holds.
        ch1 = OscilloscopeRenderer.primaryChannel;
        ch2 = OscilloscopeRenderer.secondaryChannel;
    }

    private static Signal wave(IntToDoubleFunction f) {
        Signal s = new Signal(N, DT, N / 2);
        for (int i = 0; i < N; i++)
            s.samples[i] = (float) f.applyAsDouble(i);
        return s;
    }

    private static double sine(int i) {
        // The mean is 0.5 and the amplitude 2, so the peak-to-peak value is 4 and the minimum is
        // -1.5; one period spans 100 samples, or 1 ms at DT.
        return 0.5 + 2 * Math.sin(2 * Math.PI * i / 100);
    }

    // 1 kHz trapezoid: 60 samples at 0, 10-sample ramp, 20 at 3, 10-sample ramp
    private static double trapezoid(int i) {
        int k = i % 100;
        // The half-sample offset makes both ramps symmetric: k=60 gives 0.15 and k=69 gives 2.85.
        // The mean is (20*3 + 2*0.3*50)/100 = 0.9.
        return k < 60 ? 0 : k < 70 ? 0.3 * (k - 59.5) : k < 90 ? 3 : 0.3 * (99.5 - k);
    }

    // as PacketDecoder hands a decoded signal to a channel
    private static void push(Trace t, Signal s) {
        t.pushSignal(s);
        t.update();
        t.measure();
    }

    @Test
    public void sineAndSquareGiveTheirMeasurements() {
        push(ch1, wave(TraceTest::sine));
        assertEquals(1000, ch1.frequencyMeasure.getLatest(), 0.5);
        assertEquals(1e-3, ch1.periodMeasure.getLatest(), 1e-7);
        assertEquals(4, ch1.peakToPeakMeasure.getLatest(), 1e-4);
        assertEquals(0.5, ch1.averageMeasure.getLatest(), 1e-4);
        assertEquals(0.5, ch1.meanMeasure.getLatest(), 1e-4);
        assertEquals(1.5, ch1.deviationMeasure.getLatest(), 1e-3); // RMS: sqrt(2^2/2 + 0.5^2)
        // A sine sits above its mean for half of each period, and the tolerance covers sample-grid
        // rounding.
        assertEquals(50, ch1.dutyCycleMeasure.getLatest(), 1.5);
        assertEquals(0, ch1.getDcOffset(), 0); // DC coupling keeps the offset

        push(ch2, wave(TraceTest::trapezoid));
        assertEquals(1000, ch2.frequencyMeasure.getLatest(), 0.5);
        assertEquals(3, ch2.topLevelMeasure.getLatest(), 1e-4);
        assertEquals(0, ch2.baseLevelMeasure.getLatest(), 1e-4);
        assertEquals(3, ch2.levelSpanMeasure.getLatest(), 1e-4);
        assertEquals(34, ch2.dutyCycleMeasure.getLatest(), 1e-3); // 20 high + 2*7 ramp samples above the mean 0.9
        // The 34 samples above the mean, times DT (1e-5), give 0.34 ms.
        assertEquals(0.34e-3, ch2.highStateMeasure.getLatest(), 1e-8);
        // The 10% and 90% levels of the 0..3 span are 0.3 and 2.7. The rising ramp crosses them at
        // k=60.5 and k=68.5, eight samples apart, which is 8e-5 s.
        assertEquals(8e-5, ch2.highPulseWidth.getLatest(), 1e-8); // 10%-90% rise over 8 samples
        assertEquals(8e-5, ch2.lowPulseWidth.getLatest(), 1e-8);
    }

    @Test
    public void setUnitReachesTheLevelMeasurements() {
        ch1.setUnit("A");
        // No signal is pushed here; only the unit suffix of each formatted value is checked, not
        // the numbers.
        ch1.update();
        ch1.measure();
        for (ChannelMeasurement m : new ChannelMeasurement[]{ch1.topLevelMeasure, ch1.baseLevelMeasure,
                ch1.levelSpanMeasure, ch1.peakToPeakMeasure, ch1.deviationMeasure})
            assertTrue(m.formatLatest(), m.formatLatest().endsWith("A"));
        // Frequency keeps its own unit and does not take the channel unit.
        assertTrue(ch1.frequencyMeasure.formatLatest().endsWith("Hz"));
    }

    @Test
    public void acCouplingRemovesTheDcOffset() {
        ch1.modeIndex = 1; // what the AC choice of the trace menu sets
        push(ch1, wave(TraceTest::sine));
        assertEquals(0, ch1.averageMeasure.getLatest(), 1e-4);
        assertEquals(0.5, ch1.getDcOffset(), 1e-4);
        // With the 0.5 mean removed, the sine's minimum moves from -1.5 to -2, while the
        // peak-to-peak value stays at 4.
        assertEquals(-2, ch1.getSignal().minSample, 1e-4);
        assertEquals(4, ch1.peakToPeakMeasure.getLatest(), 1e-4);
    }

    @Test
    public void mathAndScriptTracesFollowTheirOperands() {
        push(ch1, wave(i -> 1 + i % 7));
        // CH2 runs 0.5, 1.5, 2.5 and never reaches zero, so the division case (op 3) stays finite
        // at every sample.
        push(ch2, wave(i -> 0.5 + i % 3));
        float[] a = ch1.getSignal().samples, b = ch2.getSignal().samples;
        Trace m = new Trace(renderer);
        m.operandA = ch1;
        m.operandB = ch2;
        // The gain of 2 scales every operation's result, which is why each expected value below is
        // doubled.
        m.setGain(2);
        for (int op = 0; op < 4; op++) {
            m.mathOperation = op;
            m.update();
            // The running maximum of the expected samples is compared exactly with maxSample after
            // each operation.
            float max = -1e9f;
            for (int i = 0; i < N; i++) {
                float r = 2 * (op == 0 ? a[i] + b[i] : op == 1 ? a[i] - b[i] : op == 2 ? a[i] * b[i] : a[i] / b[i]);
                assertEquals("op " + op + " at " + i, r, m.getSignal().samples[i], 1e-5);
                max = Math.max(max, r);
            }
            assertEquals(max, m.getSignal().maxSample, 0);
        }

        Trace script = new Trace(renderer);
        // The expression names CH1 and CH2 stand for operandA and operandB. No gain is set on this
        // trace, so the expected value is a*2+b unscaled.
        script.mathEngine = new Expression("CH1*2+CH2");
        script.operandA = ch1;
        script.operandB = ch2;
        script.update();
        for (int i = 0; i < N; i++)
            assertEquals(a[i] * 2 + b[i], script.getSignal().samples[i], 1e-5);
    }

    // as PacketDecoder builds a block of samples from a packet
    private static Signal block(float timeStep, int count, IntToDoubleFunction f) {
        // The fields are set directly on a bare Signal, without the sized constructor used by
        // wave.
        Signal s = new Signal();
        s.timeStep = timeStep;
        s.samples = new float[count];
        for (int i = 0; i < count; i++)
            s.samples[i] = (float) f.applyAsDouble(i);
        return s;
    }

    @Test
    public void averagingRestartsWhenTheTimeStepChanges() {
        // A history depth of 4 makes the channel average the blocks it is given while their time
        // step stays the same.
        Trace.historyDepth = 4;
        push(ch1, block(DT, N, i -> 1));
        push(ch1, block(DT, N, i -> 3));
        // The two blocks of 1 and 3 average to 2.
        assertEquals(2, ch1.getSignal().samples[5], 1e-6);
        push(ch1, block(2 * DT, N, i -> 7)); // the time base changes, the sample count stays
        // The changed time step drops the earlier history, so only the new 7 is seen instead of an
        // average with older blocks.
        assertEquals(7, ch1.getSignal().samples[5], 1e-6);
        assertEquals(2 * DT, ch1.getSignal().timeStep, 0);
        push(ch1, block(2 * DT, N, i -> 9));
        // The history now holds 7 and 9, which average to 8.
        assertEquals(8, ch1.getSignal().samples[5], 1e-6);
    }

    @Test
    public void appendKeepsTheNewestSamplesOfABlockLongerThanTheBuffer() {
        Signal roll = new Signal();
        roll.append(block(DT, 2500, i -> i + 1)); // 1 ms/div: ten divisions hold 1000 samples
        int n = roll.samples.length;
        // The write position wraps modulo the buffer length; a 1000-sample buffer, for example,
        // leaves it at 500.
        assertEquals(2500 % n, roll.writeIndex);
        for (int k = 0; k < n; k++)
            assertEquals(2500 - k, roll.samples[Math.floorMod(roll.writeIndex - 1 - k, n)], 0);
        assertEquals(2500, roll.lastSample, 0);
    }

    @Test
    public void zoomAndTimebaseClampAtTheirLimits() {
        ch2.setGain(2);
        ch1.setDisplayScale(10);
        ch2.setDisplayScale(10);
        renderer.zoom(1, 20); // pinch ratios outside 0.2..15 are ignored
        assertEquals(10, ch1.getDisplayScale(), 0);
        renderer.zoom(1, 0.25f); // 40 V/div: over 20*gain for CH1 only
        // 10 / 0.25 = 40 V/div, but CH1 stops at 20 while CH2, with its gain of 2, reaches 40.
        assertEquals(20, ch1.getDisplayScale(), 1e-5);
        assertEquals(40, ch2.getDisplayScale(), 1e-5);

        ch1.setDisplayScale(0.01f);
        ch2.setDisplayScale(0.01f);
        ch1.zoomAnchorY = 1;
        renderer.zoom(1, 10); // 0.001: under minVerticalScaleFactor*gain
        // 0.01 / 10 = 0.001. CH1 is held at 0.005, and CH2 stays at 0.01, its limit at gain 2.
        assertEquals(0.005f, ch1.getDisplayScale(), 1e-7);
        assertEquals(0.01f, ch2.getDisplayScale(), 1e-7);
        assertEquals(-1, ch1.getVerticalOffset(), 1e-5); // anchor shift from the clamped factor 2

        Trace.setHorizontalScale(1e-5f);
        Trace.zoomAnchorX = 0.1f;
        renderer.zoom(14, 1);
        // 1e-5 / 14 falls below the minimum, so the time scale is held at minHorizontalScale, and
        // the anchor at 0.1 shifts the horizontal scroll to -0.9.
        assertEquals(Trace.minHorizontalScale, Trace.getHorizontalScale(), 1e-12);
        assertEquals(-0.9, Trace.getHorizontalScroll(), 1e-5);
        Trace.setHorizontalScale(3);
        renderer.zoom(0.5f, 1);
        // 3 / 0.5 = 6 s/div, which is held at the 5 s/div maximum.
        assertEquals(5, Trace.getHorizontalScale(), 1e-6);

        // a drag of one division (aspectRatio) halves or doubles the time per division
        Trace.aspectRatio = 2;
        Trace.setHorizontalScale(1e-3f);
        Trace.scaleTime(2);
        // A drag of 2 equals one division at this aspect ratio, so 1 ms becomes 0.5 ms.
        assertEquals(5e-4, Trace.getHorizontalScale(), 1e-9);
        Trace.scaleTime(-4);
        // A drag of -4 is two divisions the other way, so 0.5 ms is doubled twice to 2 ms.
        assertEquals(2e-3, Trace.getHorizontalScale(), 1e-9);
        Trace.scaleTime(-100);
        assertEquals(5, Trace.getHorizontalScale(), 1e-6);
        Trace.scaleTime(100);
        assertEquals(Trace.minHorizontalScale, Trace.getHorizontalScale(), 1e-12);
    }

    @Test
    public void scrollMovesTheSelectedTraceOrAllAndSnapsNearZero() {
        // A scroll of 0.05 leaves the offset reported at exactly 0.
        renderer.scroll(0.05f);
        assertEquals(0, ch1.getVerticalOffset(), 0);
        renderer.scroll(0.5f);
        // The first 0.05 still counts: 0.05 + 0.5 gives an offset of -0.55, opposite in sign to
        // the scroll. With no trace selected, both channels move.
        assertEquals(-0.55, ch1.getVerticalOffset(), 1e-5);
        assertEquals(-0.55, ch2.getVerticalOffset(), 1e-5);
        Trace.selectedTrace = ch2;
        // With CH2 selected, only CH2 moves by the further -1.
        renderer.scroll(1);
        assertEquals(-0.55, ch1.getVerticalOffset(), 1e-5);
        assertEquals(-1.55, ch2.getVerticalOffset(), 1e-5);
        Trace.addHorizontalScroll(0.05f);
        // Horizontal scroll shows the same pattern: 0.05 reads as 0, and the next 0.5 brings the
        // total to 0.55.
        assertEquals(0, Trace.getHorizontalScroll(), 0);
        Trace.addHorizontalScroll(0.5f);
        assertEquals(0.55, Trace.getHorizontalScroll(), 1e-5);
    }
}
