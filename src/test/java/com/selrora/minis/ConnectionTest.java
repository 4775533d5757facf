/*
 * Drives MainActivity under Robolectric against a simulated Minis that MinisDevice attaches to and
 * detaches from the USB manager, with MinisDevice.passTime moving simulated time on between
 * checks. The first test sets scope state on static OscilloscopeRenderer fields and on the trace
 * manager before anything is plugged in. It then reads back what the device decoded from the
 * start-up packets, checks CH1's measurements and checks that nothing reaches the device after
 * unplugging. The second test arranges for a device of another maker to be listed first, then
 * checks that a further attach broadcast replaces the serial port and ends the earlier port's
 * reader thread.
 */
package com.selrora.minis;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.oscilloscope.TraceConfig;
import com.selrora.minis.sim.MinisDevice;
import com.selrora.minis.utilities.ChannelMeasurement;
import com.selrora.minis.utilities.packet.PacketBuilder;
import com.selrora.minis.utilities.packet.UsbConnectionThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity and the simulated Minis: plug-in, start-up packets, samples and measurements, unplug. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class ConnectionTest {

    /**
     * Reads the named ChannelMeasurement field of the trace by reflection; the tests pass
     * "frequencyMeasure" and "peakToPeakMeasure".
     */
    private static float latest(Trace trace, String measurement) {
        return ((ChannelMeasurement) ReflectionHelpers.getField(trace, measurement)).getLatest();
    }

    /**
     * The cast assumes a ColorDrawable background; the colour is compared with selroraGreen while
     * connected and with colorPrimary after unplugging.
     */
    private static int toolbarColor(MainActivity activity) {
        return ((ColorDrawable) activity.toolbar.getBackground()).getColor();
    }

    /**
     * OscilloscopeRenderer keeps these as statics, so values a test sets would carry into later
     * tests unless restored after each one.
     */
    @After
    public void restoreBufferSettings() {
        OscilloscopeRenderer.bufferSize = 2048;
        OscilloscopeRenderer.triggerPosition = 1024;
        OscilloscopeRenderer.samplingRate = 0;
    }

    @Test
    public void plugInConnectsSendsTheScopeStateMeasuresTheSignalAndUnplugLetsGo() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no device attached, the first 1500 ms end with the nominisfound toast.
        MinisDevice.passTime(1500); // the splash, with nothing plugged in
        assertEquals(activity.getString(R.string.nominisfound), ShadowToast.getTextOfLatestToast());

        // the user's settings before the Minis is plugged in: 200 µs/div, CH2 at 0.5 V/div, a
        // falling CH2 trigger at 0.25 V with noise reject, normal mode, 4096 samples at 102.4 kS/s
        Trace ch1 = OscilloscopeRenderer.primaryChannel, ch2 = OscilloscopeRenderer.secondaryChannel;
        // Everything set from here on happens before attach, so the start-up packets sent on
        // connection must carry it; the asserts after getBaudRate check each value as the device
        // decoded it.
        TraceConfig state = activity.oscilloscopeView.traceManager.state;
        Trace.setHorizontalScale(2e-4f);
        ch2.setDisplayScale(0.5f);
        state.trace = ch2;
        state.sourceChannel = 2;
        state.edge = 128;
        state.level = 0.25f;
        state.hfReject = true;
        state.mode = 2;
        OscilloscopeRenderer.bufferSize = 4096;
        OscilloscopeRenderer.triggerPosition = 819;
        OscilloscopeRenderer.samplingRate = 102400;

        // The asserts below expect about 2000 Hz and a peak-to-peak of 1.6 on CH1, twice the 0.8
        // passed here.
        MinisDevice minis = new MinisDevice().setSine(2000, 0.8f);
        minis.attach();
        // Waits for three sample frames, up to 20000 ms; the toast, toolbar colour and stored uid
        // are checked only after that.
        assertTrue(minis.awaitSampleFrames(3, 20000));
        assertEquals(activity.getString(R.string.connection_established), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getResources().getColor(R.color.selroraGreen), toolbarColor(activity));
        assertEquals("1F002A000E51333836313430",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("uid", null));
        assertEquals(256000, minis.getBaudRate());
        // the start-up packets as the device decoded them
        assertEquals(2e-4f, minis.getTimePerDiv(), 0f);
        assertEquals(ch1.getDisplayScale(), minis.getVoltsPerDiv(1), 0f);
        assertEquals(0.5f, minis.getVoltsPerDiv(2), 0f);
        assertEquals(2, minis.getTriggerChannel());
        assertTrue(minis.isFallingEdge());
        assertTrue(minis.isHfReject());
        // The expected level is the 0.25 trigger level plus CH2's vertical offset, divided by
        // CH2's 0.5 per division; with an offset of 0 that gives 0.5.
        assertEquals((0.25f + ch2.getVerticalOffset()) / 0.5f, minis.getTriggerLevel(), 1e-6f);
        assertEquals(4096, minis.getDepth());
        assertEquals(819, minis.getTriggerPosition());
        assertEquals(102400f, minis.getSampleRate(), 0f);
        assertEquals(2, minis.getRunMode());
        // CH1 as measured from its samples
        assertEquals(2000f, latest(ch1, "frequencyMeasure"), 20f);
        assertEquals(1.6f, latest(ch1, "peakToPeakMeasure"), 0.02f);

        minis.detach();
        MinisDevice.passTime(100);
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), toolbarColor(activity));
        assertNull(UsbConnectionThread.serialPort);
        // Counts the transfers the device has had so far; a mode packet written after unplugging
        // must return false, and 1500 ms later the count must not have grown.
        int written = minis.received().size();
        assertFalse(activity.usbThread.writeBytes(new PacketBuilder().buildModePacket(10, 0, 1)));
        MinisDevice.passTime(1500);
        assertEquals(written, minis.received().size());

        // The count staying the same after attaching again shows that the destroyed activity no
        // longer opens a device.
        controller.pause().stop().destroy(); // a screen gone takes no device plugged in later
        minis.attach();
        MinisDevice.passTime(1500);
        assertEquals(written, minis.received().size());
    }

    /** A USB device of another maker (a wireless receiver), listed with permission granted. */
    private static UsbDevice plugOther(UsbManager manager, String name) {
        // A device with a vendor and product id other than the Minis and no configurations, added
        // with permission granted so the app meets it in the device list.
        UsbDevice device = new UsbDevice.Builder(name, 0x046D, 0xC52B, 0, 0, 0, "Logitech", "USB Receiver", "1.00",
                new UsbConfiguration[0], name, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void minisListedAfterAnotherDeviceIsConnectedAndAnotherPlugInLeavesOnePort() throws InterruptedException {
        MinisDevice minis = new MinisDevice();
        minis.attach();
        // another device on the same hub, which the device list yields before the Minis
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Tries paths under bus 002 one after another, keeping the first device that the device
        // list yields ahead of the others and removing each that it doesn't, so the app's scan
        // meets it before the Minis; the loop has no bound.
        for (int i = 1; ; i++) {
            UsbDevice other = plugOther(manager, "/dev/bus/usb/002/" + i);
            if (manager.getDeviceList().values().iterator().next().equals(other)) break;
            shadowOf(manager).removeUsbDevice(other);
        }

        // The activity is built only after both devices are listed, so its first scan must pass
        // over the other device and still connect.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(minis.awaitSampleFrames(3, 20000));
        assertEquals(activity.getString(R.string.connection_established), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.usbThread.connected);

        // one more device plugged in: the rescan connects the Minis again, and its earlier port stops reading
        UsbSerialDevice earlier = UsbConnectionThread.serialPort;
        // Taken by reflection before the rescan so that the test can join it afterwards.
        Thread earlierReader = ReflectionHelpers.getField(earlier, "readerThread");
        UsbDevice third = plugOther(manager, "/dev/bus/usb/003/1");
        // The broadcast names the third device, not the Minis, yet the rescan must open the Minis
        // again, so serialPort changes.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, third));
        MinisDevice.passTime(300);
        assertNotSame(earlier, UsbConnectionThread.serialPort);
        // Waits up to 2000 ms; the earlier reader must have ended by then.
        earlierReader.join(2000);
        assertFalse(earlierReader.isAlive());
        assertTrue(minis.awaitSampleFrames(3, 20000));
        // Detaching ends the simulated stream, so no reader is left running after the test.
        minis.detach(); // its stream ends with the test
        MinisDevice.passTime(100);
    }
}
