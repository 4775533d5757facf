package com.selrora.minis.utilities.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.BufferOverflowException;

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

    @Test(expected = BufferOverflowException.class)
    public void refusesMoreThanItsCapacity() {
        new PacketBuffer(4).append(new byte[]{1, 2, 3, 4});
    }
}
