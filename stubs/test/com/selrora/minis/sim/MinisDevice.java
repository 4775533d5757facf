/*
 * STAND-IN for the real Minis USB oscilloscope, which cannot be had on a build host.
 * A simulated device for Robolectric: it lists itself through ShadowUsbManager (vendor 1155, product
 * 41741, one CDC data interface with bulk IN/OUT; "Minis Bootloader" for its bootloader; product
 * 57105 for its STM32 DFU mode) and answers what the app writes, as the app's code expects
 * (PacketBuilder, PacketDecoder, UsbConnectionThread, BootloaderController, DfuProgrammer). Its
 * sample packets are computed from the signal its caller gives it (a sine on CH1, a square on
 * CH2) at the app's settings. It holds no signing key: a challenge it gets never verifies.
 * Transfers go through ShadowMinisConnection and ShadowMinisRequest, which tests register:
 * @Config(shadows = {ShadowMinisConnection.class, ShadowMinisRequest.class}).
 */
package com.selrora.minis.sim;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class MinisDevice {
    public static final int VENDOR_ID = 1155, PRODUCT_ID = 41741, DFU_PRODUCT_ID = 57105;
    /** The serial on the app's UsbConnectionThread.allowedSerials list (devices with an expiry). */
    public static final String LISTED_SERIAL = "00000000001A";
    public static final int FLASH_BASE = 0x08000000, FLASH_SIZE = 256 * 1024;

    public enum Mode { SCOPE, BOOTLOADER, DFU }

    private static final Map<String, MinisDevice> DEVICES = new HashMap<>();
    private static int deviceCount;
    private static final float[] RANGES = {0.2f, 0.5f, 1, 2, 5, 10, 20, 50};

    private final String serial;
    private Mode mode;
    private String productName;
    private UsbDevice usbDevice;
    private volatile boolean attached;
    private final List<byte[]> received = new ArrayList<>();

    // caller's signal and identity
    private float sineFreq = 1000, sineAmp = 1, squareFreq = 250, squareAmp = 0.5f;
    private Integer expiry;
    private String firmwareVersion = "2.1.0", bootloaderFirmware;
    private byte[] uid = {0x1F, 0x00, 0x2A, 0x00, 0x0E, 0x51, 0x33, 0x38, 0x36, 0x31, 0x34, 0x30};
    private int hwid = 3;
    private boolean dfuOnPause = true, readbackFault;

    // settings the app sends
    private int runMode, depth = 2048, triggerPos = 1024, trigChannel = 1, fps = 20, baudRate;
    private float rate, timePerDiv = 0.001f, trigLevelDiv;
    private final float[] voltsPerDiv = {1, 1};
    private boolean fallingEdge, hfReject;
    private double clock;
    private long nextFrameAt;
    private int framesSent, framesProcessed;

    // bootloader
    private int progLength = -1, progReceived;
    private byte[] progHeader, progImage, installedImage;
    private final ByteArrayOutputStream chunkBytes = new ByteArrayOutputStream();

    // DFU (STM32 DfuSe): states and status codes of the DFU 1.1 specification
    private static final int IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5, MANIFEST_SYNC = 6,
            MANIFEST = 7, UPLOAD_IDLE = 9, ERROR = 10, ERR_ADDRESS = 0x08, ERR_UNKNOWN = 0x0E, ERR_STALLED = 0x0F;
    private int dfuState = IDLE, dfuStatus, dfuBlock, addressPointer = FLASH_BASE;
    private byte[] dfuData;
    private final byte[] flash = new byte[FLASH_SIZE];

    /** A Minis in scope mode with a serial not on the app's expiry list. */
    public MinisDevice() { this("000000000001", "Minis"); }

    /** A product name containing "Bootloader" makes it the Minis bootloader. */
    public MinisDevice(String serialNumber, String productName) {
        this.serial = serialNumber;
        this.productName = productName;
        this.mode = productName.contains("Bootloader") ? Mode.BOOTLOADER : Mode.SCOPE;
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** The Minis in STM32 DFU mode (vendor 1155, product 57105). */
    public static MinisDevice dfu(String serialNumber) {
        MinisDevice device = new MinisDevice(serialNumber, "STM32  BOOTLOADER");
        device.mode = Mode.DFU;
        return device;
    }

    public synchronized MinisDevice setSine(float frequencyHz, float amplitudeVolts) { sineFreq = frequencyHz; sineAmp = amplitudeVolts; return this; }
    public synchronized MinisDevice setSquare(float frequencyHz, float amplitudeVolts) { squareFreq = frequencyHz; squareAmp = amplitudeVolts; return this; }
    /** Unix time (s) the device reports in its 'E' packet; without it the device sends none. */
    public synchronized MinisDevice setExpiry(int unixSeconds) { expiry = unixSeconds; return this; }
    public synchronized MinisDevice setFirmwareVersion(String version) { firmwareVersion = version; return this; }
    public synchronized MinisDevice setUid(byte[] uid12) { uid = uid12.clone(); return this; }
    public synchronized MinisDevice setHardwareId(int id) { hwid = id; return this; }
    /** Firmware id the bootloader reports in its handshake; null (default) reports all 0xFF, no firmware. */
    public synchronized MinisDevice setBootloaderFirmware(String id) { bootloaderFirmware = id; return this; }
    /** Whether the pause packet makes it jump to its DFU mode (default true, as UploadFirmwareActivity expects). */
    public synchronized MinisDevice setDfuOnPause(boolean value) { dfuOnPause = value; return this; }
    /** Whether DFU UPLOAD of flash hands back its first byte flipped, as a flash that lost a bit would. */
    public synchronized MinisDevice setReadbackFault(boolean value) { readbackFault = value; return this; }

    public UsbDevice attach() { return attach(true); }

    /** Lists the device in ShadowUsbManager (permission granted or not) and broadcasts the attach. */
    public synchronized UsbDevice attach(boolean permissionGranted) {
        String name = String.format("/dev/bus/usb/001/%03d", ++deviceCount);
        usbDevice = buildUsbDevice(name);
        synchronized (DEVICES) { DEVICES.put(name, this); }
        if (!(Shadow.extract(new UsbDeviceConnection(usbDevice)) instanceof ShadowMinisConnection))
            throw new IllegalStateException("register ShadowMinisConnection and ShadowMinisRequest: @Config(shadows = {...})");
        attached = true;
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permissionGranted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        return usbDevice;
    }

    /** Unplugs it: transfers fail from now on, and the detach is broadcast. */
    public synchronized void detach() {
        if (!attached) return;
        attached = false;
        runMode = 0;
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    public UsbDevice getUsbDevice() { return usbDevice; }
    public boolean isAttached() { return attached; }
    public synchronized Mode getMode() { return mode; }
    /** Everything the app wrote to it, one entry per transfer. */
    public synchronized List<byte[]> received() { return new ArrayList<>(received); }
    public synchronized int getRunMode() { return runMode; }
    public synchronized int getDepth() { return depth; }
    public synchronized int getTriggerPosition() { return triggerPos; }
    public synchronized float getSampleRate() { return rate; }
    public synchronized float getTimePerDiv() { return timePerDiv; }
    public synchronized float getVoltsPerDiv(int channel) { return voltsPerDiv[channel - 1]; }
    public synchronized int getTriggerChannel() { return trigChannel; }
    public synchronized float getTriggerLevel() { return trigLevelDiv; }
    public synchronized boolean isFallingEdge() { return fallingEdge; }
    public synchronized boolean isHfReject() { return hfReject; }
    public synchronized int getFpsLimit() { return fps; }
    public synchronized int getBaudRate() { return baudRate; }
    public synchronized Integer getExpiry() { return expiry; }
    public synchronized int getSampleFramesProcessed() { return framesProcessed; }
    /** The image last verified by the bootloader, or null. */
    public synchronized byte[] getInstalledImage() { return installedImage; }
    public synchronized String getBootloaderFirmware() { return bootloaderFirmware; }
    public synchronized byte[] readFlash(int address, int length) { return Arrays.copyOfRange(flash, address - FLASH_BASE, address - FLASH_BASE + length); }

    /** A firmware file for the bootloader: 16-byte header (u32 length, u32 CRC32 of the image, version text) + image. */
    public static byte[] firmwareFile(byte[] image, String version) {
        ByteBuffer file = ByteBuffer.allocate(16 + image.length).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(image);
        file.putInt(image.length).putInt((int) crc.getValue());
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        file.put(text, 0, Math.min(8, text.length)).position(16);
        return file.put(image).array();
    }

    /** Lets time pass for the app: the main looper's clock and the wall clock, in 10 ms steps. */
    public static void passTime(long millis) {
        for (long t = 0; t < millis; t += 10) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    /** Lets time pass until the app has taken and decoded count more sample packets; false on timeout. */
    public boolean awaitSampleFrames(int count, long timeoutMillis) {
        int target = getSampleFramesProcessed() + count;
        for (long t = 0; t < timeoutMillis; t += 10) {
            if (getSampleFramesProcessed() >= target) return true;
            passTime(10);
        }
        return getSampleFramesProcessed() >= target;
    }

    static MinisDevice forName(String deviceName) {
        synchronized (DEVICES) { return DEVICES.get(deviceName); }
    }

    private UsbDevice buildUsbDevice(String name) {
        UsbInterface[] interfaces;
        if (mode == Mode.DFU) {
            interfaces = new UsbInterface[]{new UsbInterface(0, 0, "@Internal Flash  /0x08000000/128*002Kg", 0xFE, 1, 2)};
            interfaces[0].setEndpoints(new Parcelable[0]);
        } else {
            interfaces = new UsbInterface[]{new UsbInterface(0, 0, "CDC Data", 10, 0, 0)};
            interfaces[0].setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        int product = mode == Mode.DFU ? DFU_PRODUCT_ID : PRODUCT_ID;
        return new UsbDevice.Builder(name, VENDOR_ID, product, 0, 0, 0, "Selrora", productName, "2.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override public String getSerial(String packageName) { return serial; }
                });
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        final Intent intent = new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        if (Looper.myLooper() == Looper.getMainLooper()) RuntimeEnvironment.getApplication().sendBroadcast(intent);
        else new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /** Unplugs and comes back in another mode, as the real device does when it jumps or resets. */
    private void reenumerate(Mode newMode, String newProductName) {
        detach();
        mode = newMode;
        productName = newProductName;
        attach(true);
    }

    // ---------------------------------------------------------------- host -> device (bulk OUT)

    synchronized void fromHost(ShadowMinisConnection connection, byte[] data) {
        received.add(data.clone());
        if (mode == Mode.SCOPE) scopeCommands(connection, data);
        else if (mode == Mode.BOOTLOADER) bootloaderCommands(connection, data);
    }

    private void scopeCommands(ShadowMinisConnection connection, byte[] b) {
        int p = 0;
        while (p < b.length) {
            int rest = b.length - p, len = rest >= 4 ? u16(b, p) : -1;
            if (len > 0 && len + 4 <= rest && b[p + len + 2] == 'O' && b[p + len + 3] == 'K') {
                scopePacket(connection, Arrays.copyOfRange(b, p, p + len + 4));
                p += len + 4;
            } else if (len == 0 && rest >= 8 && b[p + 4] == 'E') { // "ER"/"EW" sent without a trailer
                int size = b[p + 5] == 'W' ? Math.min(12, rest) : 8;
                scopePacket(connection, Arrays.copyOfRange(b, p, p + size));
                p += size;
            } else {
                if (b[p] == 'P') runMode = 0; // raw "PPPPPPPPP": the app refused the device
                return; // other raw text ("KKKKKKKKK", "CCCCCC") changes nothing here
            }
        }
    }

    private void scopePacket(ShadowMinisConnection connection, byte[] f) {
        if (f[2] == 's') return; // a challenge: no key, no signature
        switch (f[4]) {
            case 'U': reply(connection, packet('U', uid)); break;
            case 'F': reply(connection, packet('F', firmwareVersion.getBytes(StandardCharsets.US_ASCII))); break;
            case 'P':
                runMode = 0;
                if (dfuOnPause && f[2] == 'P') reenumerate(Mode.DFU, "STM32  BOOTLOADER");
                break;
            case 'M': runMode = f[5]; nextFrameAt = 0; break;
            case 'D': if ((f[5] == 1 || f[5] == 2) && f32(f, 10) > 0) { timePerDiv = f32(f, 6); voltsPerDiv[f[5] - 1] = f32(f, 10); } break;
            case 'T': trigChannel = (f[5] & 0x7F) == 2 ? 2 : 1; fallingEdge = (f[5] & 0x80) != 0; trigLevelDiv = f32(f, 6); hfReject = f[10] != 0; break;
            case 'B': depth = Math.max(2, u16(f, 5)); triggerPos = Math.min(u16(f, 7), depth); break;
            case 'f': rate = f32(f, 5); break;
            case 'L': fps = Math.max(1, f[5] & 0xFF); break;
            case 'A': autoset(connection); break;
            case 'E':
                if (expiry == null) break;
                if (f[5] == 'R') reply(connection, packet('E', ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(expiry).array()));
                else if (f[5] == 'W') expiry = ByteBuffer.wrap(f, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            default: break;
        }
    }

    /** 'A': time/div for 2.5 periods of CH1 in 10 divisions, V/div for 6 divisions peak to peak, trigger CH1 at 0 V. */
    private void autoset(ShadowMinisConnection connection) {
        float newTimePerDiv = nice(2.5f / (sineAmp > 0 ? sineFreq : squareFreq) / 10);
        float v1 = nice(Math.max(2 * sineAmp, 0.01f) / 6), v2 = nice(Math.max(2 * squareAmp, 0.01f) / 6);
        byte[] payload = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN).putFloat(newTimePerDiv)
                .putFloat(v1 / voltsPerDiv[0]).putFloat(v2 / voltsPerDiv[1]).putFloat(0).put((byte) 1).array();
        timePerDiv = newTimePerDiv;
        voltsPerDiv[0] = v1;
        voltsPerDiv[1] = v2;
        trigChannel = 1;
        trigLevelDiv = 0;
        fallingEdge = false;
        rate = 0;
        runMode = 1;
        reply(connection, packet('A', payload));
    }

    private static float nice(float x) { // the next 1-2-5 step
        double decade = Math.pow(10, Math.floor(Math.log10(x)));
        for (double step : new double[]{1, 2, 5}) if (step * decade >= x * 0.9999) return (float) (step * decade);
        return (float) (10 * decade);
    }

    // ---------------------------------------------------------------- sample packets

    /** Called while the app waits for data: hands over the next 'S' packet when one is due. */
    synchronized void pump(ShadowMinisConnection connection) {
        if (mode != Mode.SCOPE || runMode == 0 || !attached || System.currentTimeMillis() < nextFrameAt) return;
        float dt = sampleInterval();
        nextFrameAt = System.currentTimeMillis() + Math.max(1000 / fps, Math.max(20, Math.min(1000, (long) (depth * dt * 1000))));
        byte[] frame = sampleFrame(dt);
        if (frame == null) return;
        framesSent++;
        connection.lastSample = frame;
        connection.writeIncomingData(frame);
    }

    synchronized void sampleFrameProcessed() { framesProcessed++; }

    private float sampleInterval() {
        float dt = rate > 0 ? 1 / rate : 20 * timePerDiv / depth; // automatic: the record spans 20 divisions
        return Math.max(1 / 5.5e6f, Math.min(1, dt));
    }

    private double signal(int channel, double t) {
        if (channel == 1) return sineAmp * Math.sin(2 * Math.PI * sineFreq * t);
        double phase = squareFreq * t - Math.floor(squareFreq * t);
        return phase < 0.5 ? squareAmp : -squareAmp;
    }

    /** One acquisition in PacketDecoder's v1 ring format; null in normal mode while nothing triggers. */
    private byte[] sampleFrame(float dt) {
        int samples = depth, pretrigger = Math.min(triggerPos, depth);
        double level = trigLevelDiv * voltsPerDiv[trigChannel - 1], t0 = clock;
        long search = pretrigger + Math.min(2_000_000L, Math.max(2L * depth, (long) (2 / Math.min(sineFreq, squareFreq) / dt)));
        long triggerAt = -1;
        for (long n = Math.max(pretrigger, 1); n < search && triggerAt < 0; n++) {
            double a = signal(trigChannel, t0 + (n - 1) * dt), b = signal(trigChannel, t0 + n * dt);
            if (fallingEdge ? a > level && b <= level : a < level && b >= level) triggerAt = n;
        }
        if (triggerAt < 0) {
            clock = t0 + search * dt;
            if (runMode == 2) return null;
            triggerAt = pretrigger; // auto: runs free
        }
        int ringStart = (framesSent * 37) % samples; // where the acquisition began in the ring
        ByteBuffer out = ByteBuffer.allocate(2 + 22 + 4 * samples).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) (22 + 4 * samples)).put((byte) 'a').put((byte) 1).put((byte) 'S').put((byte) 0).putFloat(dt);
        for (int ch = 1; ch <= 2; ch++) {
            float range = RANGES[RANGES.length - 1];
            for (float r : RANGES) if (r >= 4 * voltsPerDiv[ch - 1]) { range = r; break; }
            out.putFloat(range / voltsPerDiv[ch - 1]); // half the full scale, in divisions
            short[] ring = new short[samples];
            for (int j = 0; j < samples; j++) {
                double v = signal(ch, t0 + (triggerAt - pretrigger + j) * dt);
                ring[(ringStart + j) % samples] = (short) Math.max(0, Math.min(4095, Math.round(2048 + v / range * 2047.5)));
            }
            for (short code : ring) out.putShort(code);
        }
        out.putShort((short) pretrigger).putShort((short) ((ringStart + pretrigger) % samples)).putShort((short) samples);
        clock = t0 + (triggerAt - pretrigger + samples) * dt;
        if (runMode == 3) runMode = 0; // single: one acquisition
        return out.array();
    }

    // ---------------------------------------------------------------- bootloader

    private void bootloaderCommands(ShadowMinisConnection connection, byte[] b) {
        if (progLength >= 0 && progReceived < progLength) { // 64-byte chunks of the image
            chunkBytes.write(b, 0, b.length);
            byte[] pending = chunkBytes.toByteArray();
            int p = 0;
            for (; pending.length - p >= 64 && progReceived < progLength; p += 64) {
                int n = Math.min(64, progLength - progReceived);
                System.arraycopy(pending, p, progImage, progReceived, n);
                progReceived += n;
                reply(connection, bootPacket('r', new byte[0]));
            }
            chunkBytes.reset();
            if (progReceived < progLength) chunkBytes.write(pending, p, pending.length - p);
            return;
        }
        String text = new String(b, StandardCharsets.ISO_8859_1);
        if (text.startsWith("hhhh")) {
            byte[] id = bootloaderFirmware == null ? new byte[8] : bootloaderFirmware.getBytes(StandardCharsets.US_ASCII);
            if (bootloaderFirmware == null) Arrays.fill(id, (byte) 0xFF);
            reply(connection, bootPacket('h', ByteBuffer.allocate(16 + id.length).order(ByteOrder.LITTLE_ENDIAN).put(uid).putInt(hwid).put(id).array()));
        } else if (b.length >= 23 && b[0] == 0 && b[1] == 0 && b[2] == 'p') {
            progLength = ByteBuffer.wrap(b, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            progHeader = Arrays.copyOfRange(b, 7, 23);
            progImage = new byte[Math.max(0, progLength)];
            progReceived = 0;
            chunkBytes.reset();
            reply(connection, bootPacket('r', new byte[0])); // erased, ready for the first chunk
        } else if (b.length >= 3 && b[2] == 's') {
            reply(connection, bootPacket('s', new byte[256])); // no key: an unsigned (zero) signature
        } else if (text.startsWith("vvv")) {
            ByteBuffer header = progHeader == null ? null : ByteBuffer.wrap(progHeader).order(ByteOrder.LITTLE_ENDIAN);
            CRC32 crc = new CRC32();
            if (progImage != null) crc.update(progImage);
            boolean ok = header != null && progReceived == progLength && header.getInt(0) == progLength
                    && header.getInt(4) == (int) crc.getValue();
            if (ok) {
                installedImage = progImage;
                bootloaderFirmware = text.substring(3);
            }
            reply(connection, bootPacket('v', new byte[]{(byte) (ok ? 'T' : 'F')}));
        } else if (text.startsWith("rrr")) {
            progLength = -1;
            if (installedImage != null) {
                firmwareVersion = bootloaderFirmware;
                reenumerate(Mode.SCOPE, "Minis");
            } else reenumerate(Mode.BOOTLOADER, productName);
        } // "jjjjjjjjjjj", "PPPPPP": nothing to answer
    }

    // ---------------------------------------------------------------- DFU (control transfers)

    synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (mode != Mode.DFU) { // CDC class requests of the serial port
            if (requestType == 0x21 && request == 0x20 && buffer != null && length >= 4)
                baudRate = ByteBuffer.wrap(buffer, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            return length;
        }
        switch (request) {
            case 0: return 0; // DETACH
            case 1: // DNLOAD
                if (dfuState != IDLE && dfuState != DNLOAD_IDLE) return stall();
                if (length == 0) { dfuState = MANIFEST_SYNC; return 0; }
                dfuBlock = value;
                dfuData = Arrays.copyOfRange(buffer, offset, offset + length);
                dfuState = DNLOAD_SYNC;
                return length;
            case 2: // UPLOAD
                if (dfuState != IDLE && dfuState != UPLOAD_IDLE) return stall();
                dfuState = UPLOAD_IDLE;
                if (value == 0) {
                    byte[] commands = {0x00, 0x21, 0x41, (byte) 0x92};
                    int n = Math.min(length, commands.length);
                    System.arraycopy(commands, 0, buffer, offset, n);
                    return n;
                }
                if (value < 2) return stall();
                long address = (addressPointer & 0xFFFFFFFFL) + (long) (value - 2) * length;
                for (int i = 0; i < length; i++) {
                    long a = address + i - FLASH_BASE;
                    buffer[offset + i] = a >= 0 && a < FLASH_SIZE ? flash[(int) a] : 0;
                }
                if (readbackFault) buffer[offset] ^= 1;
                return length;
            case 3: // GETSTATUS
                int reported = dfuState;
                if (dfuState == DNLOAD_SYNC && dfuData != null) {
                    reported = DNBUSY; // the operation runs during the busy time
                    dfuState = DNLOAD_SYNC;
                    executeDownload();
                    dfuData = null;
                } else if (dfuState == DNLOAD_SYNC) {
                    reported = dfuState = DNLOAD_IDLE;
                } else if (dfuState == MANIFEST_SYNC) {
                    reported = MANIFEST;
                }
                if (buffer != null && length >= 6) {
                    byte[] status = {(byte) (reported == DNBUSY ? 0 : dfuStatus), 0, 0, 0, (byte) reported, 0};
                    System.arraycopy(status, 0, buffer, offset, 6);
                }
                return Math.min(length, 6);
            case 4: // CLRSTATUS
                if (dfuState == ERROR) { dfuState = IDLE; dfuStatus = 0; } else { dfuState = ERROR; dfuStatus = ERR_UNKNOWN; }
                return 0;
            case 5: // GETSTATE
                if (buffer != null && length >= 1) buffer[offset] = (byte) dfuState;
                return Math.min(length, 1);
            case 6: // ABORT
                if (dfuState == DNBUSY || dfuState == MANIFEST || dfuState == ERROR) return stall();
                dfuState = IDLE;
                dfuData = null;
                return 0;
            default: return stall();
        }
    }

    private int stall() {
        dfuState = ERROR;
        dfuStatus = ERR_STALLED;
        return -1;
    }

    /** DfuSe: block 0 holds a command (0x21 set address, 0x41 erase, 0x92 read unprotect), block n >= 2 data. */
    private void executeDownload() {
        byte[] d = dfuData;
        if (dfuBlock == 0) {
            int argument = d.length >= 5 ? ByteBuffer.wrap(d, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
            if (d[0] == 0x21 && d.length >= 5) addressPointer = argument;
            else if (d[0] == 0x41 && d.length == 1 || d[0] == (byte) 0x92) Arrays.fill(flash, (byte) 0xFF);
            else if (d[0] == 0x41 && d.length >= 5 && inFlash(argument, 2048)) Arrays.fill(flash, page(argument), page(argument) + 2048, (byte) 0xFF);
            else error(ERR_ADDRESS);
        } else if (dfuBlock >= 2) {
            long address = (addressPointer & 0xFFFFFFFFL) + (long) (dfuBlock - 2) * d.length;
            if (inFlash(address, d.length)) System.arraycopy(d, 0, flash, (int) (address - FLASH_BASE), d.length);
            else error(ERR_ADDRESS);
        } else error(ERR_UNKNOWN);
    }

    private static boolean inFlash(long address, int length) {
        return address >= FLASH_BASE && address + length <= FLASH_BASE + (long) FLASH_SIZE;
    }

    private static int page(int address) { return (address - FLASH_BASE) / 2048 * 2048; }

    private void error(int status) {
        dfuState = ERROR;
        dfuStatus = status;
    }

    // ---------------------------------------------------------------- frames

    /** Device -> app frame as CommunicationProtocol reads it: [len lo, len hi, header, version 0, command, payload]. */
    private static byte[] packet(char command, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (3 + payload.length)).put((byte) 'a').put((byte) 0).put((byte) command).put(payload).array();
    }

    /** Bootloader frame as BootloaderController reads it: command at [2]. */
    private static byte[] bootPacket(char command, byte[] payload) {
        return ByteBuffer.allocate(3 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) (1 + payload.length)).put((byte) command).put(payload).array();
    }

    private static void reply(ShadowMinisConnection connection, byte[] frame) {
        connection.writeIncomingData(frame);
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8; }

    private static float f32(byte[] b, int i) { return ByteBuffer.wrap(b, i, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(); }
}
