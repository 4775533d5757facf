/*
 * Drives a device's serial bootloader over a USB serial link. attach sends a handshake, and one
 * read callback handles every reply by its type byte at index 2: 'h' for the handshake, 's' for a
 * signed challenge response, 'r' when the device is ready for the next firmware chunk and 'v' for
 * the verification result; anything else is logged. All state is static and shared, including the
 * connection, the image and write counters set by startProgramming, the last challenge and the
 * signatureValid flag. A handshake may trigger sendChallenge, whose stored bytes verifySignature
 * later checks against the device's RSA signature. Programming streams 64-byte chunks, one per 'r'
 * reply, then asks for verification and records the outcome in Firestore.
 */
package com.selrora.minis.utilities.packet;

import android.content.Intent;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.selrora.minis.FirmwareUpgradeActivity;
import com.selrora.minis.MainActivity;
import com.selrora.minis.Metrics;
import com.selrora.minis.firebasemodel.FirmwareUpdate;
import com.selrora.minis.utilities.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

public class BootloaderController {

    /**
     * Firestore document id under which the 'v' branch stores each upgrade record.
     */
    public static String deviceId = "UNKNOWN";

    /**
     * Set by every 's' reply and reset to false by attach; while it is false and challengeEnabled
     * is set, a handshake sends a new challenge.
     */
    public static boolean signatureValid;

    /**
     * Stores the last challenge sent to the device
     */
    private static byte[] sessionKey = new byte[48];

    /**
     * Called after a valid signature, or on a handshake that needs no challenge, in both cases
     * only while programmingDone is false.
     */
    public static void requestVerification() {
        byte[] command = "jjjjjjjjjjj".getBytes();
        send(command);
    }

    public interface FirmwareListener {
        public void onHandshake(String id, String version, int hwid);

        public void onVerified(boolean valid);
    }

    /**
     * Receives handshake and verification callbacks; the firmware-not-found path casts it to
     * MainActivity, so there it must be one.
     */
    public static FirmwareListener listener;

    /**
     * Writes the raw bytes with no framing; with no connection attached the command is dropped and
     * false is returned, which no caller checks.
     */
    private static boolean send(byte[] command) {
        if (connection != null) {
            connection.write(command);
            return true;
        } else return false;
    }

    private static String version;

    /**
     * Every reply carries its type at index 2, so replies shorter than 3 bytes are ignored.
     */
    static UsbSerialInterface.UsbReadCallback packetListener = new UsbSerialInterface.UsbReadCallback() {
        // Reused for every write, and send always writes all 64 bytes of it.
        byte[] chunk = new byte[64];
        byte[] spare = new byte[64];
        @Override
        public void onReceivedData(byte[] data) {
            if (data.length < 3) return;
            if (data[2] == 'r') {
                Log.d("Bootloader", "READY " + String.format("%d/%d", bytesWritten, totalSize));
                if (bytesWritten == 0) Log.d("Bootloader", "Erase complete");
                if (bytesWritten < totalSize) {
                    // bytesWritten grows by 64 on each 'r'; with totalSize 150, chunks start at 0
                    // and 64 as full copies, the one at 128 copies 22 bytes, and bytesWritten then
                    // reaches 192, so the next 'r' takes the done branch.
                    if (64 + bytesWritten < totalSize) {
                        // The +16 skips the header that startProgramming already sent inside the
                        // 'p' command.
                        System.arraycopy(firmwareData, bytesWritten + 16, chunk, 0, 64);
                    } else {
                        System.arraycopy(firmwareData, bytesWritten + 16, chunk, 0, totalSize - bytesWritten);
                    }
                    send(chunk);
                    Log.d("Bootloader", "write");
                    bytesWritten += 64;
                    // After a final partial chunk the fraction can pass 1, for example 192/150.
                    if (progressListener != null) progressListener.onProgress((float)bytesWritten / (float)totalSize);
                } else {
                    Log.d("Bootloader", "Programming done!");
                    // Clearing the flag lets a later valid signature or handshake call
                    // requestVerification again.
                    programmingDone = false;
                    // The device is asked to verify against the version string passed to
                    // startProgramming; firmwareUpdate only exists after that call.
                    String ver = "vvv" + version;
                    send(ver.getBytes());
                    firmwareUpdate.put("Programming done, Verification is waiting");
                }
            } else if (data[2] == 's') {
                // The signature is checked against the challenge last stored by sendChallenge.
                signatureValid = verifySignature(data);
                if (signatureValid) {
                    Log.d("Bootloader", "Signature verified");
                    if (!programmingDone) requestVerification();
                    if (listener != null) listener.onVerified(signatureValid);
                } else {
                    Log.e("Bootloader", "SIGNATURE CANNOT BE VERIFIED");                }
            } else if (data[2] == 'h') {
                ByteBuffer buffer = ByteBuffer.wrap(data, 3, data.length - 3);
                String uid = new String(data, 3, 12);
                uid = Utils.toHex(uid.getBytes());

                // position is absolute in the backing array, so hwid is read little-endian from
                // data[15..18], right after the 12 id bytes at data[3..14]; bytes 01 00 00 00 give
                // 1.
                buffer.position(15);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int hwid = buffer.getInt();
                // The rest of the packet from index 19 is the firmware id; a handshake shorter
                // than 19 bytes makes this size negative and throws.
                int fwLength = data.length - 19;
                byte askedId = (byte)0xff;
                byte[] fwIdArray = new byte[fwLength];
                System.arraycopy(data, 19, fwIdArray, 0, fwIdArray.length);
                Log.d("Bootloader", "FWID BYTES: " + Arrays.toString(fwIdArray));
                String fwVersion = new String(fwIdArray);
                boolean found = false;
                // found turns true if any byte differs from 0xFF: [FF, FF] or an empty id counts
                // as no firmware, while [31, FF] counts as firmware present.
                for (byte b : fwIdArray) {
                    if (b == askedId) continue; else found = true;
                }
                if (found) {
                    Log.d("Bootloader", String.format("Received HS: %s, %d, %s", uid, hwid, fwVersion));
                    Metrics.hwid = hwid;
                    Metrics.firmwareVersion = fwVersion;
                    Metrics.uid = uid;
                    // Only this path notifies the listener of the handshake; the verification
                    // request then waits for a valid 's' reply.
                    if (!signatureValid && challengeEnabled) {
                        sendChallenge(); //send and wait for challenge verification then request the verification from the bootloader
                        if (listener != null) listener.onHandshake(uid, fwVersion, hwid);
                    } else {
                        if (!programmingDone) requestVerification();
                    }
                } else {
                    // Firmware not found
                    Metrics.firmwareVersion = "-";
                    MainActivity activity = (MainActivity)listener;
                    Intent intent = new Intent(activity, FirmwareUpgradeActivity.class);
                    intent.putExtra("firmware_found", false);
                    activity.startActivity(intent);
                }
            } else if (data[2] == 'v') {
                // 'T' at index 3 means the device accepted the image; any other value is a
                // failure, reported as progress -1.
                if (data[3] == 'T') {
                    if (progressListener != null) progressListener.onProgress(0);
                    Log.d("Bootloader", "Firmware Verified");
                    byte[] rstCmd = "rrrrr".getBytes();
                    send(rstCmd);
                    firmwareUpdate.put("Firmware Verified");
                    firmwareUpdate.put("Firmware Upgrade is completed successfully");
                    firmwareUpdate.setSuccessful(true);
                } else {
                    Log.d("Bootloader", "Firmware not verified : " + data[3]);
                    firmwareUpdate.put("FIRMWARE IS NOT VERIFIED");
                    if (progressListener != null) progressListener.onProgress(-1);
                }
                // Both outcomes are saved under the device's firmware_upgrades collection; a
                // failed write is only logged.
                FirebaseFirestore.getInstance().collection(Metrics.devicesCollection).document(deviceId).collection("firmware_upgrades").add(firmwareUpdate).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(Task<DocumentReference> task) {
                        if (task.getException() != null)
                            Log.e("Bootloader", "EX:" + task.getException().getMessage());
                    }
                });
            } else Log.d("Bootloader", "Log Packet: " + new String(data));
        }
    };

    public interface ProgressListener {
        public void onProgress(float progress);
    }
    /**
     * Receives the written fraction while streaming, 0 after a verified image and -1 after a
     * failed one.
     */
    static ProgressListener progressListener;

    public static void setProgressListener(ProgressListener listener) {
        BootloaderController.progressListener = listener;
    }

    static int totalSize;
    static int bytesWritten;
    static byte[] firmwareData;
    static UsbSerialDevice connection;

    /**
     * The connection is stored first because send writes through the static field.
     */
    public static void attach(UsbSerialDevice connection) {
        Log.d("Bootloader", "connected to bootloader");
        BootloaderController.connection = connection;
        // A device attached now has proven nothing yet, whatever an earlier one did: its handshake
        // challenges it again.
        signatureValid = false;

        // The callback is registered before the handshake goes out, so the 'h' reply is handled by
        // packetListener.
        connection.read(packetListener);
        String handshake = "hhhhhhhh";
        send(handshake.getBytes());
    }

    public static boolean challengeEnabled;

    static FirmwareUpdate firmwareUpdate;
    public static boolean programmingDone;

    /**
     * Starts programming connecting the phone to the device. Firmware will be verified by MINIS
     */
    public static void startProgramming(byte[] firmware, String version) {
        // The image starts with a 16-byte header that travels in the 'p' command; the remaining
        // bytes are streamed in chunks.
        firmwareData = firmware;
        BootloaderController.version = version;
        firmwareUpdate = new FirmwareUpdate(Metrics.firmwareVersion, version);
        firmwareUpdate.put("Programming started");
        try {
            // Layout: bytes 0 and 1 stay zero, [2] is 'p', [3..6] hold the payload length
            // little-endian and [7..22] the header; a 1040-byte image gives 1024 = 0x400, sent as
            // 00 04 00 00.
            byte[] command = new byte[23];
            command[2] = 'p';
            command[3] = (byte)((firmwareData.length-16) & 0xff);
            command[4] = (byte)(((firmwareData.length-16) >> 8) & 0xff);
            command[5] = (byte)(((firmwareData.length-16) >> 16) & 0xff);
            command[6] = (byte)(((firmwareData.length-16) >> 24) & 0xff);
            System.arraycopy(firmwareData, 0, command, 7, 16);
            totalSize = firmwareData.length - 16;
            // Starting at zero makes the first 'r' reply log the erase and send the first chunk.
            bytesWritten = 0;
            send(command);
            Log.d("Bootloader", "Programming sent");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call draws 48 new random bytes and wraps them with PacketBuilder.
     */
    public static void sendChallenge() {
        SecureRandom random = new SecureRandom();
        byte[] challenge = new byte[48];
        random.nextBytes(challenge);
        PacketBuilder pb = new PacketBuilder();
        byte[] packet = pb.buildAuthPacket(challenge);
        send(packet);
        // The copy replaces the previous challenge, so only a signature over the latest one can
        // pass.
        System.arraycopy(challenge, 0, sessionKey, 0, 48);
    }

    /**
     * The signature is read as 256 bytes starting at index 3; a shorter packet throws and yields
     * false.
     */
    private static boolean verifySignature(byte[] packet) {
        Log.d("Bootloader", "Data to verify: " + Utils.toHex(packet));
        try {
            BigInteger modulus = new BigInteger("A21962C99A288BE4CD07592992E817D3BD8B87DBEFD023ABB3A8C1C3316EAAF82386E42C037AB4B75C2C38ECC4FF9EF020F820D65E1A779F233009F8E8B8C5BC6A09A4F32DD84B12543ECE3692DE9C757C90807B2EBFCF75A2CBE37B2AC11C56134AFA59C00FD5CA29A0B38A901B19BF24FC44F94D1740FAB21F6876A107363EC392454156F8ACC467FB5142AACE74B8A6B46F723261697B38C24E647889C4A457957455BDFBADB51C5D8AF22EC1FD6A4CF3A960344B75E7A0AA2A6189E4210669AF96F7A756E203805BFB9F974C218F194B7E72AD82B3819624A2B5EFEB7757C5D52519D14C6DF691BA10FF81BD093A4B67F9A996716090B56840F7475451C3", 16);
            BigInteger exponent = new BigInteger("10001", 16);

            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus,exponent);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) fact.generatePublic(spec);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            // The signed data is exactly the 48 stored challenge bytes, hashed with SHA-256 by the
            // algorithm chosen above.
            sig.update(sessionKey);
            byte[] signature = new byte[256];
            System.arraycopy(packet, 3, signature, 0, 256);
            boolean result = sig.verify(signature);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // any error while checking counts as not verified
            return false;
        }
    }
}
