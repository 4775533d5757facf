/*
 * Turns frames received from the device into scope state. receivePacket hands each frame to
 * dispatchPacket, which branches on the version byte at offset 1 and the command byte at offset 2.
 * Signal frames are decoded into Signal objects and stored in the static primary and secondary
 * channels of OscilloscopeRenderer, together with shared Signal statics such as the trigger index
 * and sample count. Unique-ID, status, expiry and autoset frames update the activity, Metrics, the
 * trigger state or the view, and expiry and autoset UI changes are posted to the view's thread.
 * Frames end with scope.redraw(), except where a signal frame returns early.
 */
package com.selrora.minis.utilities.packet;

import android.os.Handler;
import android.util.Log;

import com.selrora.minis.MainActivity;
import com.selrora.minis.Metrics;
import com.selrora.minis.R;
import com.selrora.minis.oscilloscope.OscilloscopeRenderer;
import com.selrora.minis.oscilloscope.OscilloscopeView;
import com.selrora.minis.oscilloscope.Signal;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.utilities.SincResampler;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

// Decodes incoming device packets and updates the scope display
public class PacketDecoder {


    /**
     * Supplies the sender, view, trigger state and the onStopped and redraw hooks; it must be set
     * before the first frame, because every path that reaches the end calls redraw on it.
     */
    public OscilloscopeRenderer scope;

    /**
     * Receives the unique ID and firmware notices.
     */
    public MainActivity activity;

    /**
     * Optional; when set, each version-0 signal frame sends it a message whose arg2 is the
     * milliseconds since the previous such frame and whose obj is the time step.
     */
    public Handler handler;
    /**
     * Wall-clock milliseconds of the last version-0 signal frame; it starts at 0.
     */
    long lastPacketTime;

    /***
     * Read a little-endian float from bytes at specified offset
     */
    private float readFloat(byte[] bytes,int offset){

        // Each byte is masked with 0xFF so that sign extension of a negative byte does not spill
        // into the higher bits.
        return Float.intBitsToFloat((bytes[offset+0] & 0xFF) | ((bytes[offset+1] & 0xFF) << 8) |
                ((bytes[offset+2] & 0xFF) << 16) | ((bytes[offset+3] & 0xFF) << 24));
    }

    /**
     * Decodes 8 bit samples
     */
    private Signal decodeSamples8(byte[] samples, final int offset, final int count, float timeStep){

        Signal signal = new Signal();

        // the first 4 bytes hold the signal max
        final int len = count- 4;

        // count is a byte count that includes the 4-byte maximum, so 8-bit decoding yields count -
        // 4 samples.
        signal.samples = new float[len];
        signal.timeStep = timeStep;
        float signalMax = readFloat(samples,offset);

        for(int i = 0; i < len; ++i){
            // Maps an unsigned byte onto -signalMax to +signalMax: 0 gives -signalMax, 255 gives
            // +signalMax, and 128 gives about 0.004 times signalMax.
            signal.samples[i] =  2f* ((samples[i+4+offset] & 0xFF) / 255f - 0.5f)* signalMax;
        }

        return signal;

    }


    /**
     * Decodes 12 bit samples and records their min and max
     */
    private Signal decodeSamples12(byte[] samples,  final int offset, final int count, float timeStep){

        Signal signal = new Signal();

        // the first 4 bytes hold the signal max
        final int len = count - 4;

        // Here count is the number of samples plus 4, not a byte count: count - 4 samples of 2
        // bytes each are read after the maximum, so 4 + 2 * (count - 4) bytes are used.
        signal.samples = new float[len];
        signal.timeStep = timeStep;
        float signalMax = readFloat(samples,offset);
        // The start values lie far outside any expected range, so the first sample replaces both.
        float max = -1e10f, min = 1e10f;
        for (int i = 0; i < len; ++i) {

            // Two bytes form a little-endian code scaled like the 8-bit case but over 4095 steps:
            // 0 gives -signalMax and 4095 gives +signalMax.
            final float value = 2f * (((samples[i * 2 + 4 + offset] & 0xFF) | ((samples[i * 2 + 5 + offset] & 0xFF) << 8)) / 4095f - 0.5f)* signalMax;
            signal.samples[i] =  value;

            if(value > max)
                max = value;
            if(value < min)
                min = value;
        }

        signal.maxSample = max;
        signal.minSample = min;
        return signal;
    }

    public PacketDecoder() {

    }


    /**
     * Needs at least 3 bytes; everything after the command byte is laid out according to the
     * version and the command.
     */
    private void dispatchPacket(byte[] packet){

        final int version = packet[1] & 0xFF;
        final int command = packet[2] & 0xFF;

        if(version == 0) {


            switch (command) {

                // new data packet
                case 'S': {

                    // Returning here also skips the final redraw.
                    if(OscilloscopeRenderer.primaryChannel == null){ // no trace, discard
                        Log.d("PacketDecoder","ch1 null");
                        return;
                    }

                    // parameters
                    int len = packet.length - 8;
                    // len counts the bytes from offset 8 onward. Byte 3 packs the channel in bits
                    // 0-3 (1 primary, 2 secondary, 3 both), the append flag in bit 4 and the
                    // sample width in bits 5-7 (0 is 8-bit, 1 is 12-bit). Other channel or width
                    // values decode nothing.
                    int payloadType = packet[3] & 0xFF;
                    final int ch_num = payloadType & 0x0F;
                    final int dc_mode = (payloadType & 0x10) >> 4;
                    final int adc_mode = (payloadType & (0x7 << 5)) >> 5;

                    Signal.dcOffsetDisabled = dc_mode > 0;

                    float signalMax;
                    float timeStep;
                    Log.d("PacketDecoder","New Signal packet has arrived, Channel flags:"+Integer.toBinaryString(packet[3] & 0xFF));

                    // timeStep sits at offset 4 and the first channel's maximum at offset 8; each
                    // decoder reads its own maximum again from its own offset.
                    signalMax = readFloat(packet,8);
                    timeStep = readFloat(packet,4);

                    Log.d("PacketDecoder", "signalMax: " + signalMax);
                    Log.d("PacketDecoder", "samplingTime: " + timeStep);

                    // append to the current signals, both channels only
                    // 8, 12bit
                    if((dc_mode) != 0){

                        // Append mode acts only on dual-channel frames. A single-channel frame
                        // with the flag set decodes nothing here but still runs the trigger-index
                        // and statistics steps below.
                        if(ch_num == 0x03) {

                            if(adc_mode == 0){
                                // Each channel gets half of the data bytes, its own 4-byte maximum
                                // included, so each yields len/2 - 4 samples.
                                OscilloscopeRenderer.primaryChannel.getSignal().append(decodeSamples8(packet,8 ,len/2, timeStep));
                                OscilloscopeRenderer.secondaryChannel.getSignal().append(decodeSamples8(packet,8+len/2 ,len/2, timeStep));
                            }
                            else if(adc_mode == 1){
                                // Each half of len/2 bytes is a 4-byte maximum plus (len - 8)/4
                                // two-byte samples, hence the count (len - 8)/4 + 4; for example
                                // len 208 gives halves of 104 bytes with 50 samples each.
                                OscilloscopeRenderer.primaryChannel.getSignal().append(decodeSamples12(packet, 8,  (len - 8)/4 + 4 ,timeStep));
                                OscilloscopeRenderer.secondaryChannel.getSignal().append(decodeSamples12(packet, 8+len/2 ,(len - 8)/4 + 4, timeStep));
                            }

                            OscilloscopeRenderer.primaryChannel.update();
                            OscilloscopeRenderer.secondaryChannel.update();
                        }
                    }
                    // replace the current signals
                    else{

                        if(ch_num == 0x01){
                            if(adc_mode == 0){
                                OscilloscopeRenderer.primaryChannel.pushSignal(decodeSamples8(packet, 8,len ,timeStep));
                            }
                            else if(adc_mode == 1){
                                // A count of len/2 gives len/2 - 4 samples, which is len - 8 data
                                // bytes after the maximum.
                                OscilloscopeRenderer.primaryChannel.pushSignal(decodeSamples12(packet,8,len/2,timeStep));
                            }
                            OscilloscopeRenderer.primaryChannel.update();
                        }
                        else if(ch_num == 0x02) {

                            if (adc_mode == 0) {
                                OscilloscopeRenderer.secondaryChannel.pushSignal(decodeSamples8(packet,8 ,len, timeStep));
                            }

                            else if (adc_mode == 1) {
                                OscilloscopeRenderer.secondaryChannel.pushSignal(decodeSamples12(packet, 8, len/2, timeStep));
                            }

                            OscilloscopeRenderer.secondaryChannel.update();
                        }
                        else if(ch_num == 0x03){

                            Log.d("PacketDecoder","2 channel beraber geldi");

                            if(adc_mode == 0){
                                OscilloscopeRenderer.primaryChannel.pushSignal(decodeSamples8(packet,8 ,len/2, timeStep));
                                OscilloscopeRenderer.secondaryChannel.pushSignal(decodeSamples8(packet,8+len/2 ,len/2, timeStep));
                            }
                            else if(adc_mode == 1){
                                OscilloscopeRenderer.primaryChannel.pushSignal(decodeSamples12(packet, 8,  (len - 8)/4 + 4 ,timeStep));
                                OscilloscopeRenderer.secondaryChannel.pushSignal(decodeSamples12(packet, 8+len/2 ,(len - 8)/4 + 4, timeStep));
                            }
                            OscilloscopeRenderer.primaryChannel.update();
                            OscilloscopeRenderer.secondaryChannel.update();
                        }

                    }
                    // The trigger index goes to the middle of the primary signal, so 1000 samples
                    // give index 500. sampleCount is later compared by the version-1 path to
                    // decide whether existing arrays can be reused.
                    Signal.triggerIndex =  OscilloscopeRenderer.primaryChannel.getSignal().samples.length / 2;
                    Signal.sampleCount = OscilloscopeRenderer.primaryChannel.getSignal().samples.length;
                    Signal.lastTimeStep =  OscilloscopeRenderer.primaryChannel.getSignal().timeStep;

                    // some statistics
                    long time = System.currentTimeMillis();
                    // The elapsed time is cast to int for arg2; the first frame measures from
                    // lastPacketTime's starting value of 0.
                    if (handler != null)
                        handler.obtainMessage(0, 0, (int)
                                (time - lastPacketTime), timeStep).sendToTarget();
                    lastPacketTime = time;

                    scope.onStopped();
                }
                break;
                //  Unique ID
                case 'U':{
                    // Twelve bytes from offset 3 become 24 uppercase hex digits, two per byte, so
                    // 0x0A becomes "0A".
                    String uid = "";
                    for(int i = 0; i < 12;++i){
                        uid += String.format("%02X",packet[i+3]&0xFF);
                    }
                    Log.d("PacketDecoder","UID: " + uid);
                    if(activity != null)
                        activity.saveUid(uid);
                }
                    break;

                case 'F':
                    // Everything after the command byte is taken as text in the platform default
                    // charset and stored as both the last status and the firmware version.
                    CommunicationProtocol.lastStatus = new String(packet, 3, packet.length-3);
                    Metrics.setFirmwareVersion(CommunicationProtocol.lastStatus);
                    activity.notifyNewFirmware();
                    break;

                case 'E': {
                    final int remainingDays;
                    // Offset 3 holds a little-endian int that is compared with the current Unix
                    // time in seconds.
                    ByteBuffer buffer = ByteBuffer.wrap(packet);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    ((Buffer) buffer).position(3);
                    int unix = buffer.getInt();
                    Log.d("EXPIRATION", " TS: " + unix);

                    // Both values are int seconds. For example, 90000 seconds left gives 1 day by
                    // integer division, and anything up to 86399 gives 0.
                    int seconds = unix - (int) (System.currentTimeMillis() / 1000L);
                    if (seconds > 0) {
                        Log.d("EXPIRATION", " REMAINING: " + seconds);
                        remainingDays = seconds / 60 / 60 / 24; //days
                    } else {
                        Log.d("EXPIRATION", " EXPIRED: " + seconds);
                        remainingDays = -1;
                        // A zero timestamp still reports -1 days but sends nothing; any other past
                        // timestamp is answered with an int packet carrying 0.
                        if (unix != 0) {
                            scope.sender.writeBytes(new PacketBuilder().buildIntPacket(0));
                        }
                    }
                    // and send to UI
                    scope.view.post(new Runnable() {
                        public void run() {
                            scope.view.showExpireDialog(remainingDays);
                        }
                    });
                }
                    break;

                // AutoSet Feature
                case 'A':
                    // Offsets 3, 7 and 11 hold the time per division and the volts per division
                    // for channels 1 and 2.
                    float timeDiv = readFloat(packet, 3);
                    float voltDiv1= readFloat(packet, 7);
                    float voltDiv2 = readFloat(packet, 11);


                    Log.d("PacketDecoder","Autoset packet has arrived, timediv: " + timeDiv + " - voltdiv1 : "+voltDiv1+ " - voltdiv2: "+ voltDiv2);

                    // Device volts per division are converted into display units by each channel's
                    // display scale.
                    voltDiv1 *=OscilloscopeRenderer.primaryChannel.getDisplayScale();
                    voltDiv2 *=OscilloscopeRenderer.secondaryChannel.getDisplayScale();

                    // Keeps the horizontal scale from going below Trace.minHorizontalScale.
                    if (timeDiv < Trace.minHorizontalScale)
                        timeDiv = Trace.minHorizontalScale;

                    Trace.setHorizontalScale(timeDiv);
                        OscilloscopeRenderer.primaryChannel.setDisplayScale(voltDiv1);
                        OscilloscopeRenderer.secondaryChannel.setDisplayScale(voltDiv2);

                        OscilloscopeRenderer.primaryChannel.commitPending();
                        OscilloscopeRenderer.secondaryChannel.commitPending();
                        // Once the new scales are applied, both vertical offsets and the
                        // horizontal scroll go back to 0.
                        OscilloscopeRenderer.primaryChannel.setVerticalOffset(0);
                        OscilloscopeRenderer.secondaryChannel.setVerticalOffset(0);
                        Trace.setHorizontalScroll(0);

                    // The trigger fields are optional: only a frame of at least 20 bytes has the
                    // level float at 15 and the channel byte at 19. Channel 1 selects the primary
                    // trace and any other value selects the secondary.
                    if(packet.length > 19){
                        float trig_level = readFloat(packet,15);
                        int trig_ch = packet[19];

                        scope.state.sourceChannel =  trig_ch;
                        if(trig_ch == 1)    scope.state.trace = OscilloscopeRenderer.primaryChannel;
                        else  scope.state.trace = OscilloscopeRenderer.secondaryChannel;
                        // Multiplying by the display scale undoes the division that
                        // buildChannelPacket applies when it sends a level.
                        scope.state.level = trig_level*scope.state.trace.getDisplayScale();
                    }

                    scope.state.mode = 1;

                    // Button, icon, dialog and sound changes are posted so they run on the view's
                    // thread.
                    scope.view.post(new Runnable() {
                        public void run() {
                            scope.view.running = true;
                            scope.view.playStopButton.setImageResource(R.drawable.ic_action_pause);                        // Set to pause icon
                            scope.view.triggerButton.setImageResource(scope.view.triggerIconFor(scope.state));                       // Set trigger icon
                            scope.view.setTriggerButtonTint(scope.state);
                            scope.view.autosetDialog.dismiss();
                            scope.view.relaySound.pause();
                            scope.view.relaySound.seekTo(0);
                        }
                    });

                    break;

                default:
                    break;
            }

        }else if(version == 1) {

            // 12 bit ring buffer signal packet with both channels
            if(command == 'S') {
                // The minimum length is 22: 8 header bytes, two 4-byte maxima and the 6 bytes of
                // the three trailing shorts.
                if (packet.length < 8 + 6 + 8) {
                    Log.e("PacketDecoder", "Signal packet too short: " + packet.length);
                    return;
                }
                final int dc_mode = (packet[3] & 0xFF & 0x10) >> 4;
                Signal.dcOffsetDisabled = dc_mode > 0;
                // What remains is two channels of 2-byte samples, so the ring length per channel
                // is a quarter of it; for example, a 4022-byte frame gives 1000.
                final int totalDepth = (packet.length - 8 - 6 - 8) / 4;

                // the last three shorts hold horizontal position, trigger position and depth
                ByteBuffer buffer = ByteBuffer.wrap(packet);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // The last three shorts line up with the final 6 bytes only when the frame length
                // is even.
                ShortBuffer shorts = buffer.asShortBuffer();
                ((Buffer) shorts).position(0);
                ((Buffer) shorts).position(shorts.remaining() - 3);
                final short horizontal = shorts.get();
                final short trigger = shorts.get();
                final short depth = shorts.get();
                Log.d("PacketDecoder", String.format("Horizontal: %d, Trigger: %d, Depth: %d, TotalDepth: %d",
                        horizontal, trigger, depth, totalDepth));

                // These range checks keep every later ring and output index in bounds, and a
                // failure returns without redrawing.
                if (depth < 0 || depth > totalDepth
                        || horizontal < 0 || horizontal > depth
                        || trigger < 0 || trigger > totalDepth) {
                    Log.e("PacketDecoder", "Signal packet fields out of range");
                    return;
                }

                float timeStep = readFloat(packet, 4);
                float signalMax1 = readFloat(packet, 8);
                int byteCount = totalDepth * 2;
                // The layout is max1 at 8, channel-1 samples at 12, max2 straight after them at
                // byteCount + 12, and channel-2 samples at byteCount + 16.
                float signalMax2 = readFloat(packet, byteCount + 8 + 4);
                Signal.ch1SignalMax = signalMax1;
                Signal.ch2SignalMax = signalMax2;

                ByteBuffer ch1Bytes = ByteBuffer.wrap(packet, 12, byteCount);
                ch1Bytes.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer ch1Samples = ch1Bytes.asShortBuffer();
                ByteBuffer ch2Bytes = ByteBuffer.wrap(packet, byteCount + 12 + 4, byteCount);
                ch2Bytes.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer ch2Samples = ch2Bytes.asShortBuffer();

                // Returning here skips the display update, because the frame needs both traces.
                if (OscilloscopeRenderer.secondaryChannel == null) {
                    return;
                }

                Signal ch1Signal = OscilloscopeRenderer.primaryChannel.getSignal();
                Signal ch2Signal = OscilloscopeRenderer.secondaryChannel.getSignal();
                // Existing arrays are reused only when both signals exist, the last sample count
                // equals depth and the append flag is clear; otherwise new signals of depth
                // samples are created.
                if (ch1Signal != null && Signal.sampleCount == depth && dc_mode == 0
                        && ch2Signal != null && Signal.sampleCount == depth && dc_mode == 0) {
                    ch1Signal.timeStep = timeStep;
                    ch2Signal.timeStep = timeStep;
                    Signal.lastTimeStep = timeStep;
                    Signal.triggerIndex = horizontal;
                } else {
                    ch1Signal = new Signal(depth, timeStep, horizontal);
                    ch2Signal = new Signal(depth, timeStep, horizontal);
                }

                // Raw codes are centred on 2048, so this gain maps code 4095 to about signalMax
                // times the display scale and code 0 to about minus that.
                float ch1Gain = signalMax1 * 2.0f * OscilloscopeRenderer.primaryChannel.getDisplayScale() / 4095.0f;
                float ch2Gain = signalMax2 * 2.0f * OscilloscopeRenderer.secondaryChannel.getDisplayScale() / 4095.0f;

                // unroll the ring buffer so that the trigger lands at the horizontal position
                if (trigger > horizontal) {
                    // Example with ring length and depth 10, horizontal 3 and trigger 5: skip is
                    // 2, outputs 0-2 take ring 2-4, outputs 3-7 take ring 5-9, and the wrap fills
                    // outputs 8-9 from ring 0-1. Ring index 5 thus lands at output 3.
                    int skip = trigger - horizontal;
                    ((Buffer) ch1Samples).position(skip);
                    ((Buffer) ch2Samples).position(skip);
                    for (int index = 0; index < horizontal; index++) {
                        ch1Signal.samples[index] = (ch1Samples.get() - 2048) * ch1Gain;
                        ch2Signal.samples[index] = (ch2Samples.get() - 2048) * ch2Gain;
                    }
                    int remaining = ch1Samples.remaining();
                    int end = horizontal + remaining;
                    for (int index = horizontal; index < end && index < ch1Signal.samples.length; index++) {
                        ch1Signal.samples[index] = (ch1Samples.get() - 2048) * ch1Gain;
                        ch2Signal.samples[index] = (ch2Samples.get() - 2048) * ch2Gain;
                    }
                    ((Buffer) ch1Samples).position(0);
                    ((Buffer) ch2Samples).position(0);
                    // The upper bound works out to exactly depth: end + skip - (totalDepth -
                    // depth) = horizontal + totalDepth - trigger + trigger - horizontal -
                    // totalDepth + depth.
                    for (int index = end; index < end + skip - (totalDepth - depth); index++) {
                        ch1Signal.samples[index] = (ch1Samples.get() - 2048) * ch1Gain;
                        ch2Signal.samples[index] = (ch2Samples.get() - 2048) * ch2Gain;
                    }
                } else {
                    // start is ring length - horizontal + trigger, so the ring's tail fills
                    // outputs from 0. Example with length and depth 10, horizontal 5 and trigger
                    // 2: ring 7-9 fill outputs 0-2, ring 0-6 fill outputs 3-9, and ring 2 lands at
                    // output 5.
                    int start = ch1Samples.remaining() - horizontal + trigger;
                    ((Buffer) ch1Samples).position(start);
                    ((Buffer) ch2Samples).position(start);
                    int remaining = ch1Samples.remaining();
                    for (int index = 0; index < remaining; index++) {
                        ch1Signal.samples[index] = (ch1Samples.get() - 2048) * ch1Gain;
                        ch2Signal.samples[index] = (ch2Samples.get() - 2048) * ch2Gain;
                    }
                    ((Buffer) ch1Samples).position(0);
                    ((Buffer) ch2Samples).position(0);
                    for (int index = remaining; index < depth; index++) {
                        ch1Signal.samples[index] = (ch1Samples.get() - 2048) * ch1Gain;
                        ch2Signal.samples[index] = (ch2Samples.get() - 2048) * ch2Gain;
                    }
                }

                if (OscilloscopeView.sincInterpolation) {
                    // triggerIndex is multiplied by the same oversampling factor that is passed to
                    // resample for both channels.
                    Signal.triggerIndex *= SincResampler.defaultOversample;
                    ch1Signal = SincResampler.resample(ch1Signal, SincResampler.defaultOversample, 20);
                    ch2Signal = SincResampler.resample(ch2Signal, SincResampler.defaultOversample, 20);
                }

                Trace ch1 = OscilloscopeRenderer.primaryChannel;
                Trace ch2 = OscilloscopeRenderer.secondaryChannel;
                ch1.setSignal(ch1Signal);
                ch2.setSignal(ch2Signal);
                OscilloscopeRenderer.primaryChannel.update();
                OscilloscopeRenderer.secondaryChannel.update();

                // track the overall signal extremes
                try {
                    // Running extremes in Metrics are kept before display scaling by dividing each
                    // trace's maxSample and minSample by its display scale; any exception here is
                    // printed and the frame still finishes.
                    if (ch1.getSignal().maxSample / ch1.getDisplayScale() > Metrics.maxVoltage) {
                        Metrics.maxVoltage = ch1.getSignal().maxSample / ch1.getDisplayScale();
                    }
                    if (ch2.getSignal().maxSample / ch2.getDisplayScale() > Metrics.maxVoltage) {
                        Metrics.maxVoltage = ch2.getSignal().maxSample / ch2.getDisplayScale();
                    }
                    if (ch1.getSignal().minSample / ch1.getDisplayScale() < Metrics.minVoltage) {
                        Metrics.minVoltage = ch1.getSignal().minSample / ch1.getDisplayScale();
                    }
                    if (ch2.getSignal().minSample / ch2.getDisplayScale() < Metrics.minVoltage) {
                        Metrics.minVoltage = ch2.getSignal().minSample / ch2.getDisplayScale();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                scope.onStopped();
            }

        }else {
            // Unknown versions are logged with their raw bytes and still reach the redraw below.
            Log.e("PacketDecoder", "Unsupported Packet Version " + version);
            Log.e("PacketDecoder", Arrays.toString(packet));
        }

        // redraw the scope display
        scope.redraw();

    }

    public void receivePacket(byte[] bytes){

        // Reading the command before dispatch means a frame shorter than 3 bytes fails here. An
        // 'N' frame is only logged, after dispatchPacket has already handled it like any other
        // command.
        final int command = bytes[2] & 0xFF;

        dispatchPacket(bytes);

        if(command == 'N') {
            Log.e("PacketDecoder","New Device packet received");
        }

    }


}
