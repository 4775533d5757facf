// Stand-in for the unserved felHR85 UsbSerial library: a serial port on a USB CDC-ACM device,
// driven through android.hardware.usb only (so it runs on a phone and on Robolectric's USB
// shadows). open() claims the CDC data interface and finds its bulk endpoints, setBaudRate sends
// SET_LINE_CODING, read() starts a thread that queues UsbRequests on the IN endpoint (one
// transfer of up to 16 KB each) and hands every chunk to the callback on that thread, write() is a
// bulk transfer on the OUT endpoint, close() stops the thread and closes the connection.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;
    /** DTR and RTS set: the host is ready. */
    private static final int CDC_CONTROL_LINE_ON = 0x0003;
    private static final int CDC_CONTROL_LINE_OFF = 0x0000;
    private static final int USB_TIMEOUT = 1000;
    /** The largest bulk transfer that every Android version accepts at once. */
    private static final int MAX_BULK_TRANSFER = 16384;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /** wIndex of the CDC class requests: the communication interface's number. */
    private int controlIndex;
    private boolean closed;

    private volatile boolean reading;
    private volatile UsbReadCallback callback;
    private volatile UsbRequest inRequest;
    /** The thread that reads the IN endpoint, started by read(). */
    private Thread readerThread;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** A port for a device with a CDC data interface, otherwise null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return new UsbSerialDevice(device, connection);
            }
        }
        return null;
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlIndex = usbInterface.getId();
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                UsbEndpoint in = null, out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
                if (in != null && out != null) {
                    dataInterface = usbInterface;
                    inEndpoint = in;
                    outEndpoint = out;
                }
            }
        }
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            dataInterface = null;
            inEndpoint = null;
            outEndpoint = null;
            return false;
        }
        setBaudRate(9600);
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_ON, controlIndex, null, 0, USB_TIMEOUT);
        return true;
    }

    /** SET_LINE_CODING: the rate, one stop bit, no parity, eight data bits. */
    @Override
    public void setBaudRate(int baudRate) {
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                0, 0, 8
        };
        connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_LINE_CODING, 0, controlIndex, lineCoding, lineCoding.length, USB_TIMEOUT);
    }

    /** Starts the reader thread (once); later calls only change the callback. -1 when not open. */
    @Override
    public synchronized int read(UsbReadCallback callback) {
        if (inEndpoint == null || closed) return -1;
        this.callback = callback;
        if (readerThread == null) {
            final UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, inEndpoint)) return -1;
            inRequest = request;
            reading = true;
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop(request);
                }
            }, "UsbSerialDevice reader");
            readerThread.start();
        }
        return 0;
    }

    private void readLoop(UsbRequest request) {
        int size = MAX_BULK_TRANSFER;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        try {
            while (reading) {
                buffer.clear();
                UsbRequest done;
                try {
                    if (!request.queue(buffer, size)) break;
                    do {
                        done = connection.requestWait();
                    } while (done != null && done != request && reading);
                } catch (RuntimeException e) {
                    // the connection was closed under the wait
                    break;
                }
                if (!reading || done == null) break;
                if (buffer.position() == 0) continue;
                byte[] data = new byte[buffer.position()];
                System.arraycopy(buffer.array(), 0, data, 0, data.length);
                UsbReadCallback receiver = callback;
                if (receiver != null) receiver.onReceivedData(data);
            }
        } finally {
            inRequest = null;
            request.close();
        }
    }

    @Override
    public void write(byte[] buffer) {
        if (outEndpoint == null || closed) return;
        int offset = 0;
        while (offset < buffer.length) {
            int sent = connection.bulkTransfer(outEndpoint, buffer, offset, Math.min(buffer.length - offset, MAX_BULK_TRANSFER), USB_TIMEOUT);
            if (sent <= 0) break;
            offset += sent;
        }
    }

    /** Stops the reader thread, drops DTR/RTS, releases the interface and closes the connection. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        reading = false;
        if (readerThread != null) readerThread.interrupt();
        UsbRequest request = inRequest;
        if (request != null) request.cancel();
        if (dataInterface != null) {
            connection.controlTransfer(CDC_REQTYPE_HOST2DEVICE, CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_OFF, controlIndex, null, 0, USB_TIMEOUT);
            connection.releaseInterface(dataInterface);
        }
        connection.close();
    }

    @Override
    public void syncClose() {
        close();
    }
}
