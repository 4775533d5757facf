/*
 * Finds a USB device whose vendor and product ids match, asks for permission when needed, opens it
 * as a serial port through the usbserial library and then streams incoming data to a
 * CommunicationProtocol listener while a timer sends a fixed series of setup packets built from
 * the oscilloscope's state. The port sits in a static field shared by every instance and by the
 * static sendText, so one port is open at a time. The inner receiver drives the cycle: a granted
 * permission or an attach calls scanDevices again, and detaching the connected device stops its
 * reader, closes the port and tells MainActivity. The context must be a MainActivity, since it is
 * cast on connect and disconnect.
 */
package com.selrora.minis.utilities.packet;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.selrora.minis.MainActivity;
import com.selrora.minis.Metrics;
import com.selrora.minis.R;
import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.oscilloscope.Trace;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/*
UsbConnectionThread, bilgisayara takılan usb cihazlarını tarayıp mini olup olmadığını algılayan bu sınıf.

 */
public class UsbConnectionThread extends Thread {

    /************************* Static Definations *************************/
    public static ArrayList<String> allowedSerials = new ArrayList<>();
    /**
     * Shared by all instances and null whenever no port is open, which each write method checks
     * before writing.
     */
    public static UsbSerialDevice serialPort;
    /**
     * Checked by the first setup step, which sends its packet only while this is false.
     */
    public static boolean initSent = false;

    static {
        // Serials listed here get the extra first setup packet when they connect.
        allowedSerials.add("00000000001A");
    }

    /************************* User Defination *************************/
    public CommunicationProtocol dataListener;
    public Context context;
    /**
     * Set true after a port opens in normal mode and false on detach; a bootloader connection or a
     * failed signature check leaves it unchanged.
     */
    public boolean connected = false;
    UsbManager usbManager;
    Map<String, UsbDevice> deviceMap;
    UsbDeviceConnection deviceConnection;
    Iterator<UsbDevice> deviceIterator;
    /**
     * Kept after the scan so the detach handler can tell whether the unplugged device is this one.
     */
    UsbDevice currentDevice;
    /**
     * Must be set through setOscilloscope before the setup timer can send anything; until then
     * every tick returns early.
     */
    OscilloscopeRenderer oscilloscope;
    /**
     * A device matches when its vendor id equals vendorId and its product id is either productId
     * or the next id, productIdAlt.
     */
    int vendorId = 1155, productId = 41741, productIdAlt = productId + 1;


    /************************* Constructors *************************/
    public UsbConnectionThread(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /* CONNECT TO DEVICE */
    private void connectDevice(UsbDevice device) {
        // Opened before the metrics update, so the session changes even when opening fails; a null
        // connection is handled further down.
        deviceConnection = usbManager.openDevice(device);
        Log.d("UsbConnectionThread","SERIAL NUMBER: " + device.getSerialNumber());

        // With no session a new one starts for this serial; a different non-null serial flushes
        // and reports the old session and starts a new one, while the same or a null serial only
        // logs a connect event. Metrics errors are caught so they never stop the connection.
        if(Metrics.session == null) { Metrics.startSession(device.getSerialNumber()); } else {
            try {
                if(device.getSerialNumber() != null && !device.getSerialNumber().equals(Metrics.session.serialNumber)) {
                    Metrics.flushEvents();
                    Metrics.reportSession();
                    Metrics.startSession(device.getSerialNumber());
                } else {
                    Metrics.logSessionEvent(String.format("connectedDevice:" + device.getSerialNumber()));
                }
            } catch(Exception exception) { exception.printStackTrace(); }
        }



        if (deviceConnection == null) {
            Toast.makeText(context, context.getString(R.string.cannotconnect), Toast.LENGTH_SHORT).show();
            return;
        }

        // A rescan reconnects a Minis that is already connected: its earlier port is let go first.
        if(serialPort != null) { serialPort.close(); }
        serialPort = UsbSerialDevice.createUsbSerialDevice(device, deviceConnection);

        // A null port means no serial device was made for this connection, so the connection is
        // closed and nothing else happens.
        if(serialPort == null) { deviceConnection.close(); return; }


        if (serialPort.open()) {

            // A device whose product name contains Bootloader is handed to BootloaderController
            // with the open port; the listener, the connected flag and the setup packets are
            // skipped.
            if(device.getProductName().contains("Bootloader")) {
                BootloaderController.deviceId = device.getSerialNumber();
                BootloaderController.attach(serialPort);
                return;
            }

            // With the challenge on and no valid signature the port stays open, but only a fixed
            // byte string is sent and no listener or setup follows.
            if (!BootloaderController.signatureValid && BootloaderController.challengeEnabled) {
                Toast.makeText(context, context.getString(R.string.signature_cannotbe_verified), Toast.LENGTH_SHORT).show();
                writeBytes("PPPPPPPPP".getBytes());
                return;
            }
            Toast.makeText(context, context.getString(R.string.connection_established), Toast.LENGTH_SHORT).show();
            serialPort.setBaudRate(256000);
            // The baud rate is set before reading starts; the new CommunicationProtocol becomes
            // dataListener and receives the incoming data.
            serialPort.read(dataListener = new CommunicationProtocol());
            ((MainActivity)context).onSerialPortOpened();
            connected = true;
            ((MainActivity)context).onDeviceConnected();

            // SEND INITIAL MESSAGES //
            new CountDownTimer(2000, 23) {
                // step advances only on ticks past the checks, so a tick skipped for missing state
                // delays the sequence instead of dropping a step.
                int step = -2;
                PacketBuilder packetBuilder = new PacketBuilder();
                @Override
                public void onTick(long millisUntilFinished) {
                    if(oscilloscope == null) { return; }
                    if(OscilloscopeRenderer.primaryChannel == null || OscilloscopeRenderer.secondaryChannel == null) { return; }
                    if(oscilloscope.state == null) { return; }
                    // Step -2 may send the error packet; steps -1 to 6 send units, the two channel
                    // ranges, channel state, bounds, sampling rate, halt and a fixed string; step
                    // 7 sends nothing, step 8 sends the mode only while the view is running, and
                    // later steps do nothing.
                    switch(step++) {
                        case -2: if(allowedSerials.contains(device.getSerialNumber()) && !initSent){ writeBytes(packetBuilder.buildErrorPacket()); } break;
                        case -1: writeBytes(packetBuilder.buildUnitPacket(10, 0)); break;
                        case 0: writeBytes(packetBuilder.buildRangePacket(10, 0, 1, Trace.getHorizontalScale(), OscilloscopeRenderer.primaryChannel.getDisplayScale())); break;
                        case 1: writeBytes(packetBuilder.buildRangePacket(10, 0, 2, Trace.getHorizontalScale(), OscilloscopeRenderer.secondaryChannel.getDisplayScale())); break;
                        case 2: writeBytes(packetBuilder.buildChannelPacket(oscilloscope.state)); break;
                        case 3: writeBytes(packetBuilder.buildBoundsPacket(OscilloscopeRenderer.bufferSize, OscilloscopeRenderer.triggerPosition)); break;
                        case 4: writeBytes(packetBuilder.buildFloatPacket(OscilloscopeRenderer.samplingRate)); break;
                        case 5: writeBytes(packetBuilder.buildHaltPacket()); break;
                        case 6: writeBytes("KKKKKKKKK".getBytes()); break;
                        case 8: if(oscilloscope.view.running) { writeBytes(packetBuilder.buildModePacket(10,0,oscilloscope.state.mode)); } break;
                        default: break;
                    }
                }
                @Override
                public void onFinish() { }
            }.start();

        } else {
            // On a failed open the connection is closed and the shared port cleared, so later
            // writes do nothing.
            Log.e("UsbConnectionThread", "Serialport Açılamadı!");
            deviceConnection.close();
            serialPort = null;
        }
    }


    /* SEND FUNCTIONS */
    public static void sendText(String text) {if (serialPort != null) {serialPort.write(text.getBytes()); }}

    /* TRACE DEVICES */
    public void scanDevices() {
        Log.d("UsbConnectionThread", "getDeviceList()");
        // A fresh device list is read on each scan, so devices attached since the last scan are
        // seen.
        deviceMap = usbManager.getDeviceList();

        Log.d("UsbConnectionThread", "iterator()");
        deviceIterator = deviceMap.values().iterator();

        // Devices are examined in the map's order until the first Minis, which is connected; with
        // none among them the user is told. Without permission a request is sent and the method
        // returns; the receiver calls scanDevices again once permission is granted.
        while (deviceIterator.hasNext()) {
            currentDevice = deviceIterator.next();
            Log.d("UsbConnectionThread", "hasPermission()");
            if (currentDevice.getVendorId() == vendorId && (currentDevice.getProductId() == productId || currentDevice.getProductId() == productIdAlt)) {
                if (!usbManager.hasPermission(currentDevice)) {
                    // The permission result comes back as this broadcast action, which
                    // UsbEventReceiver handles.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1133, new Intent("com.selrora.minis.USB_PERMISSION"), 0);
                    usbManager.requestPermission(currentDevice, pendingIntent);
                    return;
                }
                connectDevice(currentDevice);
                // The event time is recorded after connectDevice even when opening the port
                // failed.
                Metrics.recordEventTime("usbConnected");
                return;
            }
        }
        // Reached only when no device in the list has the matching ids.
        Toast.makeText(context, context.getString(R.string.nominisfound), Toast.LENGTH_SHORT).show();
    }

    public void setOscilloscope(OscilloscopeRenderer oscilloscope) {
        this.oscilloscope = oscilloscope;
    }

    public void writeText(String data) {if (serialPort != null) {serialPort.write(data.getBytes()); }}


    /**
     * Returns whether a port was there to write to; true does not confirm that the device received
     * the data.
     */
    public boolean writeBytes(byte[] data) {
        if(serialPort != null) {
            serialPort.write(data);
            return true;
        }

        return false;
    }

    /**
     * Handles the permission action and the attach and detach broadcasts; a granted permission and
     * an attach both fall through to scanDevices at the end.
     */
    public class UsbEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) { return; }

            if ("com.selrora.minis.USB_PERMISSION".equals(action)) {
                // A denied permission ends here without a rescan.
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d("CommBroadcastReceiver", "Usb bağlandı");
            } else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d("CommBroadcastReceiver", "Usb çıkartıldı");

                // Only the unplugging of the connected device lets its port go; other devices leave it.
                UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing device extra is treated as the connected device having been removed.
                if(serialPort != null && (detached == null || detached.equals(currentDevice))) {

                    try {
                        Log.d("CommBroadcastReceiver", "trying to force stop");
                        /* STOP READER THREAD HERE */
                        Field field = UsbSerialDevice.class.getDeclaredField("readerThread");
                        field.setAccessible(true);
                        Thread reader_thread = (Thread) field.get(serialPort);
                        reader_thread.interrupt();
                    } catch(Exception exception) { exception.printStackTrace(); }

                    serialPort.close();
                    serialPort.syncClose();
                    // Clearing the shared port makes every later write a no-op until a new
                    // connection.
                    serialPort = null;

                    connected = false;
                    ((MainActivity) UsbConnectionThread.this.context).onDeviceDisconnected();
                    Metrics.recordEventTime("usbDisconnected");
                }
                // A detach never triggers a rescan.
                return;
            } else {
                // Any other action is logged and ignored without a rescan.
                Log.d("CommBroadcastReceiver", "Bilinmeyen Action : " + action);
                return;
            }

            // RESCAN DEVICES ON ATTACH OR GRANTED PERMISSION //
            scanDevices();
        }
    }

}
