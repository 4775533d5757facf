/*
 * Checks that PacketBuffer rebuilds packets, each prefixed by a two-byte little-endian length,
 * from reads that split them at any byte. nextPacket returns null until a whole packet has
 * arrived, and an append beyond capacity throws BufferOverflowException.
 */
package com.selrora.minis.utilities.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.BufferOverflowException;
import java.util.Arrays;

import org.junit.Test;

public class PacketBufferTest {

    @Test
    public void joinsAPacketBrokenAcrossReads() {
        PacketBuffer buffer = new PacketBuffer(64);
        // two length-prefixed (little endian) packets, the second split across three reads
        buffer.append(new byte[]{3, 0, 'a', 'b', 'c', 2, 0});
        assertArrayEquals(new byte[]{'a', 'b', 'c'}, buffer.nextPacket());
        assertNull(buffer.nextPacket());
        buffer.append(new byte[]{'x'});
        assertNull(buffer.nextPacket());
        buffer.append(new byte[]{'y'});
        assertArrayEquals(new byte[]{'x', 'y'}, buffer.nextPacket());
    }

    @Test
    public void takesAStreamLongerThanItsCapacityWhileAPacketIsAlwaysPending() {
        PacketBuffer buffer = new PacketBuffer(16);
        byte[] stream = new byte[5 * 20]; // 20 packets of 3 bytes, each after its length
        for (int i = 0; i < 20; i++) {
            // Each 5-byte slot holds the length 3, a zero high byte, then three copies of the
            // packet number i.
            stream[5 * i] = 3;
            Arrays.fill(stream, 5 * i + 2, 5 * i + 5, (byte) i);
        }
        int taken = 0;
        // Reads start at p = 0, 7, …, 91, so the final two bytes are never appended. Since packets
        // are drained after each read, at most a partial packet plus one 7-byte read is held,
        // which stays under 16 bytes.
        for (int p = 0; p + 7 <= stream.length; p += 7) { // reads of 7 bytes, most of them ending inside a packet
            buffer.append(Arrays.copyOfRange(stream, p, p + 7));
            for (byte[] packet; (packet = buffer.nextPacket()) != null; taken++)
                assertArrayEquals(new byte[]{(byte) taken, (byte) taken, (byte) taken}, packet);
        }
        // The 98 bytes read are 19 whole 5-byte packets plus three bytes of the 20th.
        assertEquals(19, taken); // the 98 bytes read hold 19 whole packets
    }

    @Test(expected = BufferOverflowException.class)
    public void refusesMoreThanItsCapacity() {
        new PacketBuffer(4).append(new byte[]{1, 2, 3, 4, 5});
    }
}
