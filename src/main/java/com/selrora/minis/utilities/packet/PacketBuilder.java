/*
 * Builds the byte frames the app sends to the device. Each public method allocates a fixed-size
 * array, fills in a command letter and its parameters, and finishes with writeFrameTrailer. That
 * trailer stamps a two-byte little-endian length at the start and the ASCII terminator 'O','K' at
 * the end. Multi-byte values go through writeFloat, writeShort and writeInt, which all store the
 * least significant byte first. The builder keeps no state, so one instance can build any number
 * of packets in any order.
 */
package com.selrora.minis.utilities.packet;

import com.selrora.minis.oscilloscope.TraceConfig;

public class PacketBuilder {


    /**
     * Stores the IEEE 754 bit pattern of value in four bytes, lowest byte first; index must leave
     * room for all four.
     */
    private void writeFloat(byte[] payload, int index, float value){

        final int fixedData = Float.floatToIntBits(value);
        payload[index+0] = (byte)(fixedData & 0xFF);
        payload[index+1] = (byte)((fixedData >> 8) & 0xFF);
        payload[index+2] = (byte)((fixedData >> 16) & 0xFF);
        payload[index+3] = (byte)((fixedData >> 24) & 0xFF);
    }

    /**
     * Keeps only the low 16 bits of value, lowest byte first, so 0x12345 is written as 0x45 then
     * 0x23.
     */
    private void writeShort(byte[] payload, int index, int value){
        payload[index+0] = (byte)(value & 0xFF);
        payload[index+1] = (byte)((value >> 8) & 0xFF);
    }

    /**
     * Must run after the body is filled, since it overwrites bytes 0 and 1 and the last two bytes.
     * The stored length leaves out the two length bytes and the two terminator bytes, so an 8-byte
     * error packet carries length 4.
     */
    private void writeFrameTrailer(byte[] payload){

        // write packet length
        int frameLength = payload.length - 4;
        payload[0] = (byte)(frameLength & 0xFF);
        payload[1] = (byte)((frameLength >> 8) & 0xFF);

        // write terminator
        payload[payload.length - 2] = (byte) 'O';
        payload[payload.length - 1] = (byte) 'K';
    }

    /**
     * Same little-endian layout as writeFloat, applied to the raw int.
     */
    private void writeInt(byte[] payload,int index, int data){

        payload[index+0] = (byte)(data & 0xFF);
        payload[index+1] = (byte)((data >> 8) & 0xFF);
        payload[index+2] = (byte)((data >> 16) & 0xFF);
        payload[index+3] = (byte)((data >> 24) & 0xFF);

    }

    /**
     * Two zero bytes at 2 and 3, then 'E','R' at 4 and 5, then the trailer at 6 and 7.
     */
    public byte[] buildErrorPacket(){
        final int packetSize = 8;
        final byte[] packet = new byte[packetSize];
        packet[2] = 0;
        packet[3] = 0;
        packet[4] = 'E';
        packet[5] = 'R';
        writeFrameTrailer(packet);
        return packet;
    }

    public byte[] buildFloatPacket(float val){

        // Two length bytes, three header bytes, a 4-byte float and two terminator bytes add up to
        // 11.
        final int packetSize = 11;
        final byte[] packet = new byte[packetSize];

        packet[2] = 0;
        packet[3] = 0;
        packet[4] = 'f';
        writeFloat(packet, 5, val);
        writeFrameTrailer(packet);

        return packet;
    }

    public byte[] buildIntPacket(int val){

        final int packetSize = 12;
        final byte[] data = new byte[packetSize];

        data[2] = 0;
        data[3] = 0;
        data[4] = 'E';
        data[5] = 'W';
        // The int fills offsets 6 to 9, just before the terminator at 10 and 11; the decoder sends
        // this packet with value 0 when an expiry timestamp has passed.
        writeInt(data, 6, val);
        writeFrameTrailer(data);

        return data;
    }

    public byte[] buildAckPacket(int ch, int state){
        final int length = 7;
        byte[] payload = new byte[length];

        // Channel and state take bytes 2 and 3 with the 'A' letter at 4, and each is cut to its
        // low 8 bits.
        payload[2] = (byte)ch;
        payload[3] = (byte)state;

        payload[4] = 'A';

        writeFrameTrailer(payload);
        return payload;
    }
    public byte[] buildModePacket(int side, int ch, int dc_ac){

        int length = 8;

        byte[] payload = new byte[length];
        payload[2] = (byte)side;
        payload[3] = (byte)ch;
        payload[4] = (byte)'M';
        payload[5] = (byte)((dc_ac) & 0xFF);

        writeFrameTrailer(payload);

        return payload;
    }

    public byte[] buildRangePacket(int side, int ch, int scale, float timeDiv, float voltDiv){

        int length = 16;

        byte[] payload = new byte[length];
        payload[2] = (byte)side;
        payload[3] = (byte)ch;
        payload[4] = (byte)'D';
        payload[5] = (byte) scale;
        writeFloat(payload, 6, timeDiv);
        writeFloat(payload, 10, voltDiv);

        writeFrameTrailer(payload);
        return payload;
    }



    public byte[] buildTriggerPacket(int side, int scale, int trig_source, int trig_edge, float trig_level, boolean noise_reject){

        int length = 13;

        byte[] payload = new byte[length];

        // Only an edge value of exactly 0x80 is sent, by setting the top bit of the source byte;
        // any other edge value leaves the source unchanged.
        if(trig_edge == 0x80){
            trig_source |= 0x80;
        }

        payload[2] = (byte)side;
        payload[3] = (byte)scale;
        payload[4] = (byte)'T';
        payload[5] = (byte)trig_source;
        writeFloat(payload, 6, trig_level);
        // length - 3 is offset 10, right after the float at 6 to 9 and before the terminator.
        payload[payload.length -3] = (byte)(noise_reject ? 1 : 0);

        writeFrameTrailer(payload);
        return payload;
    }

    public byte[] buildChannelPacket(TraceConfig trace){
        // Sends the trigger level in unscaled units as (level + vertical offset) / display scale;
        // for example level 2, offset 0 and scale 4 give 0.5. Side 0x0A and scale 0 are fixed.
        return buildTriggerPacket(0x0A,0, trace.sourceChannel, trace.edge, (trace.level + trace.trace.getVerticalOffset()) / trace.trace.getDisplayScale(), trace.hfReject);

    }

    public byte[] buildAuthPacket(byte[] key){
        int len = 57;

        byte[] message = new byte[len];
        message[2] = (byte)'s';
        // Key bytes start at offset 3, and only 48 of them fit before the int written at 51; the
        // trailer takes 55 and 56.
        System.arraycopy(key, 0, message, 3, key.length);

        writeInt(message,51, 0x56F9F91A);

        writeFrameTrailer(message);
        return message;
    }

    public byte[] buildHaltPacket(){
        // Halt and pause packets carry no parameters, only their command letter repeated at
        // offsets 2 to 4.
        int size = 7;  byte[] data = new byte[size];
        data[2] = 'F';
        data[3] = 'F';
        data[4] = 'F';
        writeFrameTrailer(data);
        return data;
    }

    public byte[] buildLevelPacket(int level)
    {
        final int size = 8;
        final byte[] data = new byte[size];
        data[2] = (byte)0;
        data[3] = (byte)0;
        data[4] = (byte)'L';
        // Only the low 8 bits of level are sent.
        data[5] = (byte)((level) & 0xFF);

        writeFrameTrailer(data);

        return data;
    }

    public byte[] buildUnitPacket(int ch, int unit) {
        int size = 7;
        byte[] data = new byte[size];
        data[2] = (byte)ch;
        data[3] = (byte)unit;
        data[4] = (byte)'U';
        writeFrameTrailer(data);

        return data;
    }

    public byte[] buildPausePacket() {
        final int size = 7;
        final byte[] data = new byte[size];
        data[2] = (byte)'P';
        data[3] = (byte)'P';
        data[4] = (byte)'P';
        writeFrameTrailer(data);
        return data;
    }

    public byte[] buildBoundsPacket(int left,int right) {
        final int size =  11;
        final byte[] data = new byte[size];
        data[2] = (byte)'B';
        data[3] = (byte)'B';
        data[4] = (byte)'B';
        // The two bounds fill offsets 5 to 8 as 16-bit values, so anything above 65535 is cut.
        writeShort(data, 5, left);
        writeShort(data, 7, right);
        writeFrameTrailer(data);

        return data;
    }

}
