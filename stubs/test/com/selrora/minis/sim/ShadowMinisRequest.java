/*
 * STAND-IN for USB requests to a real Minis (part of the simulated device, see MinisDevice).
 * A Robolectric shadow of UsbRequest: on a connection to a MinisDevice, queue() returns at once as
 * on a phone, and the request completes in UsbDeviceConnection.requestWait when the device sends
 * (IN) or at once (OUT). Requests on any other connection keep Robolectric's own behaviour.
 */
package com.selrora.minis.sim;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowMinisRequest extends ShadowUsbRequest {
    @RealObject private UsbRequest realRequest;
    private ShadowMinisConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;
    private int length;

    @Implementation
    protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint) {
        Object shadow = Shadow.extract(usbConnection);
        if (!(shadow instanceof ShadowMinisConnection) || ((ShadowMinisConnection) shadow).device() == null)
            return super.initialize(usbConnection, usbEndpoint);
        connection = (ShadowMinisConnection) shadow;
        endpoint = usbEndpoint;
        ReflectionHelpers.setField(realRequest, "mEndpoint", usbEndpoint);
        ReflectionHelpers.setField(realRequest, "mConnection", usbConnection);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer byteBuffer, int byteCount) {
        if (connection == null) return super.queue(byteBuffer, byteCount);
        buffer = byteBuffer;
        length = byteCount;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return connection.enqueue(this, null);
        byte[] out = new byte[Math.min(byteCount, byteBuffer.remaining())];
        byteBuffer.get(out);
        return connection.enqueue(this, out);
    }

    @Implementation
    protected boolean queue(ByteBuffer byteBuffer) {
        return connection == null ? super.queue(byteBuffer) : queue(byteBuffer, byteBuffer.remaining());
    }

    @Implementation
    protected boolean cancel() {
        if (connection != null) connection.cancel(this);
        return true;
    }

    @Implementation
    protected void close() {
        if (connection == null) super.close();
        else connection.cancel(this);
        connection = null;
    }

    int length() { return Math.min(length, buffer.remaining()); }

    void fill(byte[] data) { buffer.put(data); }

    UsbRequest realRequest() { return realRequest; }
}
