/*
 * Flashes a firmware image over USB DFU control transfers. flashFirmware reads the target address
 * and size from the image header, mass-erases, sets the address pointer, writes 2048-byte blocks
 * and reads the image back to compare. Every step polls GETSTATUS, which sleeps for the device's
 * poll timeout, and waitIdle keeps sending request 4 until the state is 2. When the comparison
 * fails, the static extraDelay grows by 30 ms and the whole flash runs again, limited by
 * retryCount. Progress and messages go to the two listeners.
 */
package com.selrora.minis.utilities.packet;

import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

public class DfuProgrammer {

    class DfuStatus {
        byte bStatus;
        int pollTimeout;
        byte bState;

        @Override
        public String toString() {
            return String.format("Status; bStatus: 0x%x2, bState: 0x%x2", bStatus, bState);
        }
    }

    UsbDeviceConnection connection;

    /**
     * Milliseconds added to every status sleep and to each request-4 call; it is static, so a
     * raise made during a retry carries over to all instances.
     */
    public static int extraDelay = 0;

    /**
     * flashFirmware never resets it, so one instance gets at most three retries in total, across
     * all its calls.
     */
    int retryCount = 0;

    public interface WriteProgressListener {
        void onProgress(float percentage);
    }

    public WriteProgressListener progressListener;

    private int maxPollAttempts = 20;

    public interface MessageListener {
        void onMessage(String message);
    }

    public DfuProgrammer(UsbDeviceConnection connection, MessageListener messageListener) {
        this.messageListener = messageListener;
        this.connection = connection;
    }

    MessageListener messageListener;

    public void massErase() throws Exception {
        try {
            byte[] eraseCommand = new byte[1];
            eraseCommand[0] = 'A';
            waitIdle();
            sendCommand(eraseCommand);
            DfuStatus status = getStatus();
            // State 4 is expected right after the download, and state 10 on the second read marks
            // an error; both cases only report a message and do not throw.
            if (status.bState != 4) messageListener.onMessage("ERROR WHEN MASS ERASE");
            if (getStatus().bState == 10) messageListener.onMessage("ERROR WHEN MASS ERASE.");
            waitIdle();
        } catch (Exception e) {
            messageListener.onMessage(e.getMessage());
            throw e;
        }
    }

    private void waitIdle() throws Exception{
        DfuStatus status;
        int counter = 0;
        // Each non-idle status leads to request 4 and a new poll; the exception comes on the 22nd
        // pass, once counter has gone past 20.
        while ((status = getStatus()).bState != 2) {
            sendAbort();
            if (counter++ > maxPollAttempts) throw new Exception("DFU status is not idle");
        }
    }

    private void sendAbort() throws InterruptedException{
        // 0x21 is a host-to-device class request to the interface, sent with no data and a 200 ms
        // timeout.
        connection.controlTransfer(0x21, 4, 0, 0, null, 0, 200);
        Thread.sleep(extraDelay);
    }

    private void setAddressPointer(int address) throws Exception {
        DfuStatus status;
        int i = 0;
        byte[] command = new byte[5];
        // Command byte followed by the address, low byte first: 0x08000000 becomes 21 00 00 00 08.
        command[i++] = 0x21;
        command[i++] = (byte) (address & 0xff);
        command[i++] = (byte) ((address >> 8) & 0xff);
        command[i++] = (byte) ((address >> 16) & 0xff);
        command[i++] = (byte) ((address >> 24) & 0xff);
        sendCommand(command);
        status = getStatus(); // poll once
        // Only the second status read is checked; state 10 runs readUnprotect and then throws.
        status = getStatus();
        if (status.bState == 10) {
            readUnprotect();
            throw new Exception("ERROR: setAddressPointer()");
        }
    }

    private int readAddress(byte[] firmwareData) {
        // The image header holds the target address at bytes 285..288 and the size at 289..292,
        // both little-endian; the data starts at 293.
        return firmwareData[285] & 0xff | (firmwareData[286] & 0xff) << 8 | (firmwareData[287] & 0xff) << 16 | (firmwareData[288] & 0xff) << 24;
    }

    private int readSize(byte[] firmwareData) {
        return firmwareData[289] & 0xff | (firmwareData[290] & 0xff) << 8 | (firmwareData[291] & 0xff) << 16 | (firmwareData[292] & 0xff) << 24;
    }

    private void sendCommand(byte[] command){
        // Commands go as DNLOAD with wValue 0, while data blocks use wValue block + 2.
        download(command, 0);
    }

    private DfuStatus getStatus() throws Exception{
        int result;
        byte[] payload = new byte[6];
        // GETSTATUS returns 6 bytes: status, a 3-byte little-endian poll timeout, state, and a
        // string index that is not read.
        if ((result = connection.controlTransfer(0xA1, DFU_GETSTATUS, 0, 0, payload, payload.length, 200)) >= 0) {
            DfuStatus status = new DfuStatus();
            status.bStatus = payload[0];
            status.bState = payload[4];
            status.pollTimeout = (payload[3] & 0xff) << 16;
            status.pollTimeout = status.pollTimeout | (payload[2] & 0xff) << 8;
            status.pollTimeout = status.pollTimeout | payload[1] & 0xff;
            // Every status read blocks the thread for the poll timeout plus extraDelay.
            Thread.sleep(status.pollTimeout + extraDelay);
            return status;
        } else {
            throw new Exception("FAIL : getStatus()");
        }
    }

    private static final int DFU_GETSTATUS = 0x03;

    private void upload(byte[] payload, int index) {
        // The transfer result is ignored, so a failed read leaves zeros in the payload.
        connection.controlTransfer(0xA1, DFU_UPLOAD, index, 0, payload, payload.length, 200);
    }

    private void download(byte[] payload, int index) {
        connection.controlTransfer(0x21, DFU_DNLOAD, index, 0, payload, payload.length, 200);
    }

    private void readImage(byte[] buffer) throws Exception{
        int bytes = buffer.length;
        // The loop runs blockNum + 1 times: for 5000 bytes it reads blocks 0 and 1 whole and
        // copies 904 bytes of block 2; for 4096 the third read copies nothing.
        int blockNum = bytes / 2048;
        int firstBlock = 0;
        waitIdle();
        for (int i = firstBlock; i <= blockNum; i++) {
            byte[] block = readBlock(i);
            if (bytes >= 2048) {
                bytes = bytes - 2048;
                System.arraycopy(block, 0, buffer, i*2048, 2048);
            } else {
                System.arraycopy(block, 0, buffer, i*2048, bytes);
            }
        }
    }

    private static final int DFU_UPLOAD = 0x02;

    private byte[] readBlock(int blockNum) throws Exception{
        waitIdle();
        byte[] payload = new byte[2048];
        // Uses the same wValue offset of 2 as writeBlock, so block n is read from where it was
        // written.
        upload(payload, blockNum + 2);
        waitIdle();
        return payload;
    }

    private void readUnprotect() throws Exception {
        byte[] command = new byte[1];
        command[0] = (byte)0x92;
        waitIdle();
        sendCommand(command);
        DfuStatus status = getStatus();
        if (status.bState != 4) {
            throw new Exception("ERROR When Read Unpcotect");
        }
    }

    public boolean flashFirmware(byte[] firmware) {
        int address = readAddress(firmware);
        int size = readSize(firmware);
        byte[] block = new byte[2048];
        // Full blocks only; for size 5000, two blocks go through the loop and the 904 remaining
        // bytes follow as a final block padded with 0xFF.
        int blockNum = size / 2048;
        try {
            waitIdle();
            massErase();
            waitIdle();
            setAddressPointer(address);
            waitIdle();
            Thread.sleep(extraDelay);
            int i = 0;
            for (i = 0; i < blockNum; i++) {
                System.arraycopy(firmware, i*2048+293, block, 0, 2048);
                writeBlock(block, i);
                // progressListener must be set before the call; otherwise the exception ends the
                // flash with false.
                progressListener.onProgress((float) i / blockNum);
            }
            int lastBlock = size - (i*2048);
            if (lastBlock > 0) {
                System.arraycopy(firmware, i*2048+293, block, 0, lastBlock);
                for (int a = lastBlock; a < block.length; a++) {
                    block[a] = (byte)0xFF;
                }
                writeBlock(block, i);
            }
                progressListener.onProgress(1.0f);
                messageListener.onMessage("Write OK.");
                // The read-back compares only size bytes, starting at offset 293 of the input.
                byte[] fwInMemory = new byte[size];
                readImage(fwInMemory);
                byte[] inputFirmware = new byte[size];
                System.arraycopy(firmware, 293, inputFirmware, 0, size);
                boolean result = false;
                if (Arrays.equals(inputFirmware, fwInMemory)) {
                    messageListener.onMessage("Verify OK.");
                    result = true;
                } else {
                    messageListener.onMessage("COULDN'T VERIFY, RETRYING");
                    extraDelay = extraDelay + 30;
                    if (retryCount++ < 3) {
                        // The retry repeats the erase and the full write with the raised delay and
                        // returns that attempt's result.
                        result = flashFirmware(firmware);
                    }
                }

                if (result) messageListener.onMessage("Firmware succesfully uploaded.");
                messageListener.onMessage("Please reconnect minis.");
                return result;
        } catch (Exception e) {
            messageListener.onMessage("ERROR " + e.getMessage());
            return false;
        }
    }

    private void writeBlock(byte[] payload, int blockNumber) throws Exception {
        waitIdle();
        download(payload, blockNumber + 2);
        DfuStatus status = getStatus();
        // State 4 is expected after each block download, and state 10 on a second read is an
        // error; either one aborts the flash through the catch.
        if (status.bState != 4) throw new Exception("DFU Download not busy");
        if (getStatus().bState == 10) throw new Exception("STATE_DFU_ERROR, When: writeBlock(), blocknum: " + blockNumber);
        waitIdle();
    }

    private static final int DFU_DNLOAD = 0x01;
}
