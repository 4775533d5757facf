package com.selrora.minis.utilities.packet;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PacketBuilderTest {

    @Test
    public void errorAndIntPacketsAreFramedLikeTheOthers() {
        // u16 length of what lies between it and the "OK" terminator, then the packet, then "OK"
        assertArrayEquals(new byte[]{4, 0, 0, 0, 'E', 'R', 'O', 'K'}, new PacketBuilder().buildErrorPacket());
        assertArrayEquals(new byte[]{8, 0, 0, 0, 'E', 'W', 0x78, 0x56, 0x34, 0x12, 'O', 'K'},
                new PacketBuilder().buildIntPacket(0x12345678));
    }
}
