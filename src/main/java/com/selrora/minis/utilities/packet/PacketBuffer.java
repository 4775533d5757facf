/*
 * Collects raw bytes and splits them into packets that each start with a 2-byte little-endian
 * length. append first moves the unread bytes to the front, then adds the new ones. nextPacket
 * returns one packet body at a time, or null while the next packet is incomplete.
 */
package com.selrora.minis.utilities.packet;

import java.nio.BufferOverflowException;

/**
 * Temporary storage that puts broken packets
 * back together.
 */

public class PacketBuffer {
    byte[] data;
    int capacity;
    /**
     * The invariant is 0 ≤ readPos ≤ writePos ≤ capacity; readPos marks the next unread length
     * prefix.
     */
    int writePos;
    int readPos;

    public PacketBuffer(int capacity) {
        this.data = new byte[capacity];
        this.capacity = capacity;
        writePos = 0;
        readPos = 0;
    }

    public void append(byte[] packet) {
        // the packets nextPacket has handed out make room: what is still pending moves to the front
        System.arraycopy(data, readPos, data, 0, writePos - readPos);
        writePos -= readPos;
        readPos = 0;
        // When the bytes don't fit they are not stored and the exception is thrown, although the
        // compaction has already taken place.
        if (packet.length <= capacity - writePos) {
            System.arraycopy(packet, 0, data, writePos, packet.length);
            writePos += packet.length;
        } else {
            throw new BufferOverflowException();
        }
    }

    public byte[] nextPacket() {
        int len = (data[readPos + 1] & 0xff) << 8 | (data[readPos] & 0xff);
        // For stored bytes 03 00 a b c, len is 3, and the packet is complete once writePos reaches
        // readPos + 5.
        if (writePos >= readPos + 2 + len) {
            byte[] packet = new byte[len];
            System.arraycopy(data, readPos + 2, packet, 0, len);
            readPos += 2 + len;
            // Once everything is consumed, both positions return to 0, so the next append has
            // nothing to move.
            if (readPos == writePos) {
                readPos = 0;
                writePos = 0;
            }
            return packet;
        } else {
            return null;
        }
    }
}
