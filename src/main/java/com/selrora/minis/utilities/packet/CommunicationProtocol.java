/*
 * Splits incoming USB serial frames into packets prefixed by a 2-byte little-endian length and
 * passes each packet body to the shared PacketDecoder. A frame whose length field matches its own
 * size is sent on directly. Any other frame is appended to a PacketBuffer, which joins split
 * packets or separates several packets from one frame.
 */
package com.selrora.minis.utilities.packet;

import android.util.Log;

import com.felhr.usbserial.UsbSerialInterface;
import com.selrora.minis.Metrics;

import java.util.Arrays;

/**
 * Parses byte array to packets, and dispatches it to the packet decoder.
 */

public class CommunicationProtocol implements UsbSerialInterface.UsbReadCallback {
    public static String lastStatus = "";

    private byte[] buffer;
    boolean receiving;
    PacketBuffer reassembler;

    /**
     * Static, so every instance dispatches to the same decoder.
     */
    public static PacketDecoder packetHandler = new PacketDecoder();

    public CommunicationProtocol() {
        buffer = new byte[17000];
        receiving = false;
        reassembler = new PacketBuffer(50000);
    }

    private void dispatchPacket(byte[] packet) {
        Log.d(CommunicationProtocol.class.getSimpleName(), "receivedPackage(len: + " + packet.length + ")");
        packetHandler.receivePacket(packet);
    }

    @Override
    public void onReceivedData(byte[] data) {
        Log.d(CommunicationProtocol.class.getSimpleName(), "onReceivedData(len:" + data.length + ")");
        if (data.length <= 0) return;
        if (!receiving) { //Still waiting for a packet
            // Low byte first; for frame 05 00 followed by 5 bytes, len is 5 and the frame length
            // is 7, so the direct path applies; a 1-byte frame uses only data[0].
            int len = (data.length > 1 ? (data[1] & 0xff) << 8 : 0) | (data[0] & 0xff);
            Log.d(CommunicationProtocol.class.getSimpleName(), "len: " + len);
            // Only an exact match skips the reassembler; a frame that also contains the start of
            // the next packet goes through the buffer.
            if (data.length-len == 2) {
                byte[] packet = new byte[data.length-2];
                System.arraycopy(data, 2, packet, 0, data.length - 2);
                dispatchPacket(packet);
                receiving = false;
            } else { //Packet will be received across multiple frames. Start to assemble
                Log.e(CommunicationProtocol.class.getSimpleName(), "data.length - len = " + (data.length - len));
                Log.e(CommunicationProtocol.class.getSimpleName(), "Array: " + Arrays.toString(data));
                try {
                    reassembler.append(data);
                    // One frame can complete several packets, so the loop drains them until
                    // nextPacket returns null.
                    while (true) {
                        byte[] reassembledPacket = reassembler.nextPacket();
                        if (reassembledPacket != null) dispatchPacket(reassembledPacket);
                        else break; //wait for next data
                    }
                } catch (Exception e) {
                    // data that can't be assembled is dropped
                }
            }
            // Counts frames received, not packets.
            Metrics.receivedCount++;
        }
    }
}
