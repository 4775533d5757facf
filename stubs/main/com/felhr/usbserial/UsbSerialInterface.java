// Stand-in for the unserved felHR85 UsbSerial library: the serial port operations the app uses
// and the callback that receives the port's incoming data.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    boolean open();

    void write(byte[] buffer);

    int read(UsbReadCallback callback);

    void setBaudRate(int baudRate);

    void close();

    void syncClose();

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
