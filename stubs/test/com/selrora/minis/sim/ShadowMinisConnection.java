/*
 * STAND-IN for the USB link to a real Minis (part of the simulated device, see MinisDevice).
 * A Robolectric shadow of UsbDeviceConnection: for a connection to a MinisDevice, bulk OUT transfers
 * go to the device, control transfers are answered by it (CDC line coding, STM32 DFU requests), and
 * what the device sends completes the queued UsbRequest in requestWait (or a bulk IN read), one
 * device transfer at a time, as a real USB transfer ends with its short packet. Connections to
 * any other device keep Robolectric's own behaviour.
 */
package com.selrora.minis.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Implements(UsbDeviceConnection.class)
public class ShadowMinisConnection extends ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection realConnection;
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private final ArrayDeque<ShadowMinisRequest> queuedIn = new ArrayDeque<>();
    private final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();
    private byte[] partial;
    private int partialPos;
    private volatile boolean closed;
    volatile byte[] lastSample;
    private boolean sampleHanded;

    /** The simulated device at the other end, or null for any other device. */
    public MinisDevice device() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return device == null ? null : MinisDevice.forName(device.getDeviceName());
    }

    /** Closed, unplugged, or opened before the device last re-enumerated: transfers fail, as on a real bus. */
    private boolean gone(MinisDevice device) {
        UsbDevice current = device.getUsbDevice(), mine = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed || !device.isAttached() || current == null || !current.getDeviceName().equals(mine.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return super.claimInterface(usbInterface, force) || device() != null;
    }

    @Implementation
    protected void close() { closed = true; }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        MinisDevice device = device();
        if (device == null) return super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
        if (gone(device)) return -1;
        return device.control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        MinisDevice device = device();
        if (device == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (gone(device)) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) { // a synchronous read
            long end = System.currentTimeMillis() + (timeout > 0 ? timeout : Long.MAX_VALUE / 2);
            try {
                while (System.currentTimeMillis() < end && !gone(device)) {
                    byte[] chunk = nextChunk(length, 20);
                    if (chunk != null) {
                        System.arraycopy(chunk, 0, buffer, offset, chunk.length);
                        return chunk.length;
                    }
                    device.pump(this);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        device.fromHost(this, Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return await(0);
        } catch (TimeoutException e) {
            return null;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        return await(timeout);
    }

    /** What the device sends: one USB transfer, handed to the app's next request. */
    @Override
    public void writeIncomingData(byte[] data) {
        if (device() == null) super.writeIncomingData(data);
        else incoming.add(data);
    }

    synchronized boolean enqueue(ShadowMinisRequest request, byte[] outData) {
        if (gone(device())) return false; // unplugged: the request fails
        if (outData != null) { // a queued bulk OUT transfer completes at once
            device().fromHost(this, outData);
            completed.add(request.realRequest());
        } else queuedIn.add(request);
        return true;
    }

    synchronized void cancel(ShadowMinisRequest request) { queuedIn.remove(request); }

    private UsbRequest await(long timeout) throws TimeoutException {
        MinisDevice device = device();
        if (device == null) return timeout > 0 ? super.requestWait(timeout) : super.requestWait();
        long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        try {
            while (true) {
                ShadowMinisRequest in;
                synchronized (this) {
                    if (!completed.isEmpty()) return completed.poll();
                    in = queuedIn.peek();
                }
                if (gone(device)) {
                    Thread.sleep(10);
                    return null;
                }
                byte[] chunk = in == null ? null : nextChunk(in.length(), 20);
                if (chunk != null) {
                    synchronized (this) { queuedIn.remove(in); }
                    in.fill(chunk);
                    return in.realRequest();
                }
                if (in == null) Thread.sleep(10);
                else device.pump(this);
                if (System.currentTimeMillis() >= end) throw new TimeoutException();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Up to max bytes of the current device transfer; a longer transfer is handed out in parts. */
    private byte[] nextChunk(int max, long waitMillis) throws InterruptedException {
        if (sampleHanded) { // the app came back for more: it has decoded the last sample packet
            sampleHanded = false;
            device().sampleFrameProcessed();
        }
        if (partial == null) {
            partial = incoming.poll(waitMillis, TimeUnit.MILLISECONDS);
            partialPos = 0;
            if (partial == null) return null;
        }
        int n = Math.min(max, partial.length - partialPos);
        byte[] chunk = Arrays.copyOfRange(partial, partialPos, partialPos + n);
        partialPos += n;
        if (partialPos >= partial.length) {
            sampleHanded = partial == lastSample;
            partial = null;
        }
        return chunk;
    }
}
