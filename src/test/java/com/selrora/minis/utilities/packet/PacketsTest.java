/*
 * Starts a real MainActivity under Robolectric, feeds it hand-built device frames through fresh
 * CommunicationProtocol instances, and checks what lands in shared state: the two channel traces,
 * the Signal statics, the default shared preferences and the scope's trigger configuration.
 * frame() writes each frame little-endian, and its length field counts the three header bytes plus
 * the payload. start() gives the two channels different display scales, 0.5 and 2, so each
 * expected value shows which channel's scale was applied.
 */
package com.selrora.minis.utilities.packet;

import android.preference.PreferenceManager;

import com.selrora.minis.MainActivity;
import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.oscilloscope.Signal;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.oscilloscope.TraceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Device frames through CommunicationProtocol and PacketDecoder into the scope of a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class PacketsTest {
    private MainActivity activity;
    private Trace ch1, ch2;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // past the splash
        // The channels are static fields of OscilloscopeRenderer, so they are read only after the
        // activity has been set up and the looper idled.
        ch1 = OscilloscopeRenderer.primaryChannel;
        ch2 = OscilloscopeRenderer.secondaryChannel;
        ch1.setDisplayScale(0.5f);
        ch2.setDisplayScale(2f);
    }

    /** A device frame: u16 length, then header 'a', version, command and the payload. */
    private static ByteBuffer frame(int version, char command, int payloadSize) {
        // 5 bytes are the u16 length plus 'a', version and command. A 29-byte payload gives a
        // 34-byte buffer whose length field holds 32.
        ByteBuffer b = ByteBuffer.allocate(5 + payloadSize).order(ByteOrder.LITTLE_ENDIAN);
        return b.putShort((short) (3 + payloadSize)).put((byte) 'a').put((byte) version).put((byte) command);
    }

    @Test
    public void sampleFramesV0AndV1FillBothTracesAtTheirScaleAndTrigger() {
        // v0: both channels (1|2), 12-bit ADC (1 << 5); per channel a float signal max in volts and 4 codes
        ByteBuffer v0 = frame(0, 'S', 5 + 2 * 12).put((byte) 0x23).putFloat(1e-6f);
        // CH1 has max 2 V. Code 0 gives −2, 4095 gives +2, and 1024 gives (2·1024/4095 − 1)·2 ≈
        // −1.0, within the 1e-3 tolerance.
        v0.putFloat(2f).putShort((short) 0).putShort((short) 4095).putShort((short) 1024).putShort((short) 2048);
        // CH2 has max 1 V, so code 4095 gives 1 and code 0 gives −1.
        v0.putFloat(1f).putShort((short) 4095).putShort((short) 0).putShort((short) 0).putShort((short) 0);
        new CommunicationProtocol().onReceivedData(v0.array());
        assertArrayEquals(new float[]{-2f, 2f, -1f, 0f}, ch1.getSignal().samples, 1e-3f);
        assertArrayEquals(new float[]{1f, -1f, -1f, -1f}, ch2.getSignal().samples, 1e-3f);
        assertEquals(2, Signal.triggerIndex);
        assertEquals(1e-6f, Signal.lastTimeStep, 0f);

        // v1: an 8-sample ring per channel (signal max in divisions), 6 shown, 2 before the trigger
        // at ring index 5: the trace shows ring[3..7], ring[0]
        int ring = 8, shown = 6, pre = 2, trigger = 5;
        // The payload is 19 + 4·ring bytes: 1 flag byte, the 4-byte time step, a 4-byte max per
        // channel (8 in all), three trailing shorts (6), and 2 bytes per code for two rings.
        ByteBuffer v1 = frame(1, 'S', 19 + 4 * ring).put((byte) 0).putFloat(2e-6f).putFloat(2.5f);
        for (int k = 0; k < ring; k++) v1.putShort((short) (2048 + 100 * k));
        v1.putFloat(1f);
        for (int k = 0; k < ring; k++) v1.putShort((short) (2048 - 50 * k));
        v1.putShort((short) pre).putShort((short) trigger).putShort((short) shown);
        new CommunicationProtocol().onReceivedData(v1.array());
        float[] expected1 = new float[shown], expected2 = new float[shown];
        for (int i = 0; i < shown; i++) {
            // With trigger 5 and pre 2, i = 0..5 gives ring indices 3, 4, 5, 6, 7, 0, wrapping
            // past the end of the 8-sample ring.
            int k = (trigger - pre + i) % ring;
            // A code of 2048 + 100k lies 100k above mid-scale. It is scaled by 2/4095, the max of
            // 2.5 divisions and CH1's display scale of 0.5. For k = 3 that is 300·2.5·2·0.5/4095 ≈
            // 0.183.
            expected1[i] = 100 * k * 2.5f * 2 * 0.5f / 4095;
            // CH2 uses max 1 and display scale 2. For k = 3 that is −150·2·2/4095 ≈ −0.147.
            expected2[i] = -50 * k * 1f * 2 * 2f / 4095;
        }
        assertArrayEquals(expected1, ch1.getSignal().samples, 1e-5f);
        assertArrayEquals(expected2, ch2.getSignal().samples, 1e-5f);
        assertEquals(pre, Signal.triggerIndex);
        assertEquals(2e-6f, ch1.getSignal().timeStep, 0f);
    }

    @Test
    public void uidFrameSplitAcrossReadsIsRebuiltAndSaved() {
        byte[] uid = {0x1F, 0x00, 0x2A, 0x00, 0x0E, 0x51, 0x33, 0x38, 0x36, 0x31, 0x34, 0x30};
        byte[] whole = frame(0, 'U', 12).put(uid).array();
        CommunicationProtocol protocol = new CommunicationProtocol();
        // The first 6 bytes hold only the length, the header and one uid byte, so nothing may be
        // saved yet.
        protocol.onReceivedData(Arrays.copyOfRange(whole, 0, 6));
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("uid", null));
        protocol.onReceivedData(Arrays.copyOfRange(whole, 6, whole.length));
        // The 12 uid bytes are saved as uppercase hex, two digits per byte, which gives 24
        // characters.
        assertEquals("1F002A000E51333836313430", PreferenceManager.getDefaultSharedPreferences(activity).getString("uid", null));
    }

    @Test
    public void autosetFrameSetsTimebaseScalesAndTrigger() {
        OscilloscopeRenderer scope = CommunicationProtocol.packetHandler.scope;
        TraceConfig state = scope.state;
        // Mode 0 and vertical offset 1 are set first, so the later asserts of mode 1 and offset 0
        // can only pass if the frame changed them.
        state.mode = 0;
        ch2.setVerticalOffset(1);
        // time/div below the shortest one, V/div factors 2 (CH1) and 0.25 (CH2), trigger CH2 at 1.5 div
        byte[] a = frame(0, 'A', 17).putFloat(Trace.minHorizontalScale / 10).putFloat(2f).putFloat(0.25f)
                .putFloat(1.5f).put((byte) 2).array();
        new CommunicationProtocol().onReceivedData(a);
        assertEquals(Trace.minHorizontalScale, Trace.getHorizontalScale(), 0f);
        // Each factor multiplies the channel's earlier scale: 0.5·2 = 1 for CH1, and 2·0.25 = 0.5
        // for CH2.
        assertEquals(1f, ch1.getDisplayScale(), 0f);
        assertEquals(0.5f, ch2.getDisplayScale(), 0f);
        assertEquals(0f, ch2.getVerticalOffset(), 0f);
        assertSame(ch2, state.trace);
        assertEquals(2, state.sourceChannel);
        // The level of 1.5 divisions is expressed in CH2's new scale: 1.5·0.5 = 0.75.
        assertEquals(1.5f * 0.5f, state.level, 1e-6f);
        assertEquals(1, state.mode);
    }
}
