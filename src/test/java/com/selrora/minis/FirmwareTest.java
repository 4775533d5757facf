/*
 * Runs the app's firmware flows against MinisDevice, Robolectric shadows and a Firestore store
 * kept in files: the new-firmware notice and session records, the bootloader handshake and
 * signature check, the upgrade screen's choice and programming of firmware, and DfuProgrammer's
 * flash, verify and retry. newProcess resets static state of Metrics, BootloaderController,
 * CommunicationProtocol, UsbConnectionThread and DfuProgrammer before each test, since statics
 * would otherwise carry results from one test into the next. The helpers all move simulated time
 * on: waitFor polls a condition in 20 ms steps of MinisDevice.passTime, docs idles the main looper
 * so a query's task completes, and firmware adds a record to "firmwares" and writes the file at
 * that record's path under the files folder's storage directory.
 */
package com.selrora.minis;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.selrora.minis.firebasemodel.Firmware;
import com.selrora.minis.oscilloscope.ScopeGesturesTest;
import com.selrora.minis.sim.MinisDevice;
import com.selrora.minis.utilities.packet.BootloaderController;
import com.selrora.minis.utilities.packet.CommunicationProtocol;
import com.selrora.minis.utilities.packet.DfuProgrammer;
import com.selrora.minis.utilities.packet.PacketBuilder;
import com.selrora.minis.utilities.packet.UsbConnectionThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Firmware jobs with the simulated Minis: upgrade through the bootloader, handshake, DFU upload, metrics. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Compared with Metrics.uid, with the uid field of session records and with the id used in
     * firmware_updates paths.
     */
    private static final String UID = "1F002A000E51333836313430"; // the simulated device's default uid

    @Before
    public void newProcess() { // the app's statics start afresh, as in a new process
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstRun", false).commit();
        // Both flags are statics that a passed check or a finished programming leaves set;
        // clearing them starts each test with no device verified.
        BootloaderController.signatureValid = BootloaderController.programmingDone = false;
        Metrics.enabled = false;
        Metrics.session = null;
        Metrics.sessionDocument = null;
        Metrics.latestFirmwareVersion = null;
        Metrics.firmwareVersion = "-";
        UsbConnectionThread.serialPort = null;
        // Drops whatever activity an earlier test left in the shared packet handler.
        CommunicationProtocol.packetHandler.activity = null;
        CommunicationProtocol.lastStatus = "";
        DfuProgrammer.extraDelay = 0;
    }

    @Test
    public void scopeNoticesNewFirmwareOnceAndRecordsSessionEventsAndUid() throws Exception {
        // One downloadable record newer than the device's 2.1.0, so the notice is due; its
        // one-byte file is never flashed in this test.
        firmware("2.2.0", true, 20, new byte[1]);
        new MinisDevice("0000000000C3", "Minis").setFirmwareVersion("2.1.0").attach();
        ActivityController<MainActivity> scope = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until both the firmware version answer and the uid have been recorded.
        assertTrue(waitFor(() -> "2.1.0".equals(Metrics.firmwareVersion) && UID.equals(Metrics.uid), 5000));
        // A halt packet brings a second 'F' answer; the toast count of 1 after it shows the notice
        // is not repeated for that answer.
        scope.get().usbThread.writeBytes(new PacketBuilder().buildHaltPacket()); // a second 'F' answer
        MinisDevice.passTime(300);
        assertEquals(1, toasts(R.string.new_fw_available));
        // The realtime database node android/UID holds a map whose values must be exactly the one
        // uid.
        Map<?, ?> uids = (Map<?, ?>) FirebaseDatabase.getInstance().getReference().child("android/UID").getValue();
        assertEquals("[" + UID + "]", uids.values().toString());

        // Stopping the scope finishes the session: its status becomes "finished" and its events
        // are flushed into one document with id "events" in the session's events subcollection.
        scope.pause().stop();
        List<DocumentSnapshot> sessions = docs("devices/0000000000C3/sessions");
        assertEquals(1, sessions.size());
        DocumentSnapshot session = sessions.get(0);
        assertEquals("finished", session.get("status"));
        assertEquals(UID, session.get("uid"));
        assertEquals("2.1.0", session.get("firmware_version"));
        DocumentSnapshot flushed = docs("devices/0000000000C3/sessions/" + session.getId() + "/events").get(0);
        assertEquals("events", flushed.getId());
        Map<String, Object> events = flushed.getData();
        assertTrue(events.get("uid").toString().contains(UID));
        assertTrue(events.containsKey("usbConnected") && events.containsKey("packet"));
    }

    @Test
    public void newSessionWritesNothingIntoThePreviousSessionsDocument() {
        // The looper idle that follows lets this session's document be added before the next
        // session starts.
        Metrics.startSession("0000000000C7");
        shadowOf(getMainLooper()).idle(); // its document is added
        // This second session has no document yet, so the event, flush and report that follow have
        // nowhere of their own to write and must not land in the first session's document.
        Metrics.startSession("0000000000C8"); // another Minis, its document not added yet
        Metrics.recordEvent("uid", UID);
        Metrics.flushEvents();
        Metrics.reportSession();
        // The first session is left "started" with an empty events subcollection.
        DocumentSnapshot first = docs("devices/0000000000C7/sessions").get(0);
        assertEquals("started", first.get("status"));
        assertTrue(docs("devices/0000000000C7/sessions/" + first.getId() + "/events").isEmpty());
    }

    @Test
    public void firmwareRecordComesFromTheFirestoreFolderAndTheAppsWritesGoThere() throws Exception {
        // The file the store loads from and saves to; the record written here gives its date as an
        // object with a "__date" text.
        File documents = new File(app.getFilesDir(), "firestore/documents.json"); // the default folder
        documents.getParentFile().mkdirs();
        Files.write(documents.toPath(), ("{\"firmwares/2.2.0\": {\"version\": \"2.2.0\", \"downloadable\": true,"
                + " \"release_date\": {\"__date\": \"2024-03-01T00:00:00Z\"}}}").getBytes(StandardCharsets.UTF_8));
        new MinisDevice("0000000000C5", "Minis").attach(); // firmware 2.1.0
        ActivityController<MainActivity> scope = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> "2.1.0".equals(Metrics.firmwareVersion), 5000));
        // The halt packet's 'F' answer comes after the records were read from the file, so the
        // notice must show exactly once.
        scope.get().usbThread.writeBytes(new PacketBuilder().buildHaltPacket()); // an 'F' answer after the records are read
        MinisDevice.passTime(300);
        assertEquals(1, toasts(R.string.new_fw_available));
        scope.pause().stop(); // the session is finished: written to the file
        // The finished session must have been saved to the same file under a key in the device's
        // sessions path.
        assertTrue(new String(Files.readAllBytes(documents.toPath()), StandardCharsets.UTF_8).contains("\"devices/0000000000C5/sessions/"));

        // Clearing the static instance makes getInstance build a new store that reloads the file;
        // the types asserted next show that dates, doubles and longs come back as Date, Double and
        // Long.
        ReflectionHelpers.setStaticField(FirebaseFirestore.class, "instance", null); // a new store reads the file, as in a new process
        DocumentSnapshot session = docs("devices/0000000000C5/sessions").get(0);
        assertEquals("finished", session.get("status"));
        assertTrue(session.get("timestamp") instanceof Date && session.get("maxVoltage") instanceof Double && session.get("startMillis") instanceof Long);
        // The "__date" text must come back as a Date with these epoch milliseconds.
        assertEquals(new Date(1709251200000L), docs("firmwares").get(0).toObject(Firmware.class).getRelease_date());
    }

    @Test
    public void handshakeDialogShowsDeviceAndUnsignedDeviceIsRefusedWhenVerifyIsOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("verify_firmware", true).commit();
        // A bootloader with firmware 2.1.0, a 12-byte uid and hardware id 3; the dialog shows the
        // uid as 24 hex digits and the id as "Rev3".
        MinisDevice boot = new MinisDevice("0000000000B2", "Minis Bootloader").setBootloaderFirmware("2.1.0")
                .setUid(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0x7C}).setHardwareId(3);
        boot.attach();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A transfer with 's' at offset 2 is the challenge; the wait ends when both it and the
        // dialog exist.
        assertTrue(waitFor(() -> main.handshakeDialog != null && sent(boot, 2, "s") != null, 3000));
        MinisDevice.passTime(300);
        assertEquals(57, sent(boot, 2, "s").length); // the challenge
        assertEquals("Firmware: 2.1.0", str(main.handshakeDialog.findViewById(R.id.h_fwid)));
        assertEquals("ID: 0102030405060708090A0B7C", str(main.handshakeDialog.findViewById(R.id.h_uid)));
        assertEquals("Hardware: Rev3", str(main.handshakeDialog.findViewById(R.id.h_hwid)));
        // no key, no valid signature: not verified, the dialog stays, no verification request
        assertFalse(BootloaderController.signatureValid);
        assertTrue(main.handshakeDialog.isShowing());
        // A transfer starting "jjj" would be the verification request, which must not be sent
        // without a valid signature.
        assertNull(sent(boot, 0, "jjj"));

        // Replacing the bootloader with a scope of the same serial while verification is on and no
        // signature has passed: the app shows signature_cannotbe_verified, sends a transfer
        // starting "PPPPPPPPP" and does not count as connected.
        boot.detach();
        MinisDevice minis = new MinisDevice("0000000000B2", "Minis");
        minis.attach();
        MinisDevice.passTime(500);
        assertEquals(1, toasts(R.string.signature_cannotbe_verified));
        assertNotNull(sent(minis, 0, "PPPPPPPPP"));
        assertFalse(main.usbThread.connected);
    }

    @Test
    public void bootloaderAttachedAfterAnEarlierDevicePassedIsChallengedAgain() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("verify_firmware", true).commit();
        // The new bootloader's challenge must clear this flag, so afterwards it is false and no
        // "jjj" request goes out.
        BootloaderController.signatureValid = true; // as an earlier device that passed the check leaves it
        MinisDevice boot = new MinisDevice("0000000000B5", "Minis Bootloader").setBootloaderFirmware("2.1.0");
        boot.attach();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> sent(boot, 2, "s") != null, 3000)); // the challenge
        MinisDevice.passTime(300);
        assertFalse(BootloaderController.signatureValid);
        assertNull(sent(boot, 0, "jjj"));
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for every row of the list
    public void emptyBootloaderOpensUpgradeWhichRefusesListedSerialAndProgramsChosenFirmware() throws Exception {
        // The corrupt file is the 2.1.9 file with one bit flipped at byte 100, so its download
        // works but its verification fails.
        byte[] image = random(1000), corrupt = MinisDevice.firmwareFile(image, "2.1.9");
        corrupt[100] ^= 1;
        // 2.3.0 is not downloadable and is the only record missing from the list; the listed order
        // 2.2.0, 2.1.9, 2.1.8 follows the release days 30, 20, 10.
        firmware("2.3.0", false, 40, MinisDevice.firmwareFile(image, "2.3.0"));
        firmware("2.2.0", true, 30, MinisDevice.firmwareFile(image, "2.2.0"));
        firmware("2.1.9", true, 20, corrupt);
        firmware("2.1.8", true, 10, new byte[1000001]); // over the download limit
        // The listed serial is refused: clicking download shows expire_notallowed and no transfer
        // with 'p' at offset 2 goes out.
        MinisDevice listed = new MinisDevice(MinisDevice.LISTED_SERIAL, "Minis Bootloader");
        listed.attach();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] opened = new Intent[1];
        // The lambda stores the started intent in a one-element array, since it cannot assign a
        // local variable.
        assertTrue(waitFor(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null, 3000));
        assertEquals(FirmwareUpgradeActivity.class.getName(), opened[0].getComponent().getClassName());
        // The default of true makes a missing extra fail the check as well.
        assertFalse(opened[0].getBooleanExtra("firmware_found", true));

        FirmwareUpgradeActivity upgrade = Robolectric.buildActivity(FirmwareUpgradeActivity.class, opened[0]).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("2.2.0", str(upgrade.findViewById(R.id.f_latest)));
        List<String> listedVersions = new ArrayList<>();
        for (Firmware f : upgrade.firmwares) listedVersions.add(f.getVersion());
        assertEquals("[2.2.0, 2.1.9, 2.1.8]", listedVersions.toString());
        upgrade.findViewById(R.id.fw_download_button).performClick(); // the newest, on the refused device
        assertEquals(1, toasts(R.string.expire_notallowed));
        MinisDevice.passTime(200);
        assertNull(sent(listed, 2, "p"));

        listed.detach();
        MinisDevice boot = new MinisDevice("0000000000B3", "Minis Bootloader");
        boot.attach();
        // The new bootloader's "hhhh" transfer shows the open upgrade screen has reached it.
        assertTrue(waitFor(() -> sent(boot, 0, "hhhh") != null, 2000));
        // Indexed by row: row 0 (2.2.0) verifies, row 1 (the corrupt 2.1.9) fails verification,
        // row 2 (2.1.8, too large) fails to download; the loop runs rows 2, 1, 0 so the good image
        // is flashed last and stays installed.
        int[] outcome = {R.string.fw_status_verified, R.string.fw_status_verify_failed, R.string.fw_status_download_failed};
        for (int row = 2; row >= 0; row--) { // too large, then corrupted, then the good one
            upgrade.firmwareRecycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.fw_download_button).performClick();
            String expected = app.getString(outcome[row]);
            assertTrue(expected, waitFor(() -> expected.equals(str(upgrade.statusText)), 5000));
        }
        // The installed image must equal the plain image, not the firmware file built from it.
        assertTrue(waitFor(() -> boot.getMode() == MinisDevice.Mode.SCOPE, 2000)); // reset by "rrrrr"
        assertArrayEquals(image, boot.getInstalledImage());
        List<String> results = new ArrayList<>();
        // The too-large download leaves no firmware_upgrades document, so the sorted results are
        // only 2.1.9 failed and 2.2.0 passed.
        for (DocumentSnapshot d : docs("devices/0000000000B3/firmware_upgrades")) results.add(d.get("to") + "=" + d.get("successful"));
        Collections.sort(results);
        assertEquals("[2.1.9=false, 2.2.0=true]", results.toString());
    }

    @Test
    public void uploadScreenClosesWithDeveloperSwitchOff() {
        // No developer file exists in this test, so the upload screen finishes at once with the
        // toast.
        ScopeGesturesTest.startApp(); // the scope hands on its connection
        assertTrue(Robolectric.buildActivity(UploadFirmwareActivity.class).setup().get().isFinishing());
        assertEquals("This feature is on development.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadAndInstallScreensListTheirRecordsWithoutCopyingThem() {
        Map<String, Object> record = new HashMap<>();
        record.put("version", "1.0.0");
        record.put("type", "bootloader");
        record.put("downloadable", true);
        record.put("release_date", new Date(0));
        FirebaseFirestore.getInstance().collection("firmwares").add(record);
        ScopeGesturesTest.startApp(); // the screens take the scope's connection
        UploadFirmwareActivity upload = Robolectric.buildActivity(UploadFirmwareActivity.class).setup().get();
        DevConvertToNewActivity install = Robolectric.buildActivity(DevConvertToNewActivity.class).setup().get();
        assertEquals(1, docs("firmwares").size());
        assertEquals(1, upload.firmwares.size());
        assertEquals(1, install.firmwares.size());
    }

    @Test
    public void dfuUploadBehindDeveloperFileFlashesExactBlocksAndReportsFailedVerify() throws Exception {
        // With this file present, Metrics.enabled is true once the scope starts, as checked below;
        // its name begins with Metrics.company.
        File developer = new File(Environment.getExternalStorageDirectory(), "minis/" + Metrics.company + "t.minis");
        developer.getParentFile().mkdirs();
        assertTrue(developer.createNewFile());
        byte[] image = random(4096); // exactly two 2048-byte blocks
        firmware("3.0.0", true, 10, dfuFile(image));
        MinisDevice minis = new MinisDevice("0000000000D4", "Minis");
        minis.attach();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Metrics.enabled);
        assertTrue(waitFor(() -> "2.1.0".equals(CommunicationProtocol.lastStatus) && UID.equals(Metrics.uid), 5000));

        UploadFirmwareActivity upload = Robolectric.buildActivity(UploadFirmwareActivity.class).setup().get();
        assertTrue(waitFor(() -> "Device Version: 2.1.0".equals(str(upload.deviceVersionText)), 2000));
        // The first click on the first row's button fetches the firmware and turns its text to
        // "FLASH"; each click in flash then starts a flash after the dialog is confirmed.
        Button button = upload.firmwareList.getChildAt(0).findViewById(R.id.fw_download_button);
        button.performClick();
        assertTrue(waitFor(() -> "FLASH".equals(button.getText().toString()), 2000));
        String log = flash(upload, button);
        assertTrue(log, log.contains("Firmware succesfully uploaded."));
        // Reads back from FLASH_BASE, the address dfuFile writes into the header.
        assertArrayEquals(image, minis.readFlash(MinisDevice.FLASH_BASE, image.length));

        // With the read-back fault on, every verify fails: four COULDN'T VERIFY lines for the
        // first try and three retries, and the second flash counts as failed.
        minis.setReadbackFault(true);
        log = flash(upload, button);
        assertEquals(log, 4, log.split("COULDN'T VERIFY").length - 1); // tried, then three retries
        // One firmware_updates document per flash, two in all, with "succesful" true only for the
        // first.
        List<DocumentSnapshot> updates = docs("devices/" + UID + "/firmware_updates"); // one per flash
        assertEquals("3.0.0", updates.get(0).get("to"));
        assertEquals(2, updates.size());
        assertEquals(1, updates.stream().filter(u -> Boolean.TRUE.equals(u.get("succesful"))).count());
    }

    @Test
    public void dfuFlashWhoseFirstReadBackMismatchesSucceedsOnTheRetry() {
        // The fault is on from the start; the log listener turns it off at the first COULDN'T
        // VERIFY, so the one retry passes, "Verify OK." is logged and flashFirmware returns true.
        MinisDevice dfu = MinisDevice.dfu("0000000000D5").setReadbackFault(true);
        dfu.attach();
        // 3000 bytes is one 2048-byte block plus 952, so the last block is partial.
        byte[] image = random(3000);
        List<String> log = new ArrayList<>();
        DfuProgrammer programmer = new DfuProgrammer(((UsbManager) app.getSystemService(Context.USB_SERVICE)).openDevice(dfu.getUsbDevice()), message -> {
            log.add(message);
            if (message.startsWith("COULDN'T VERIFY")) dfu.setReadbackFault(false); // the retry reads back right
        });
        programmer.progressListener = progress -> { };
        boolean flashed = programmer.flashFirmware(dfuFile(image));
        assertTrue(log.toString(), flashed);
        assertEquals(1, log.stream().filter(m -> m.startsWith("COULDN'T VERIFY")).count());
        assertTrue(log.contains("Verify OK."));
        assertArrayEquals(image, dfu.readFlash(MinisDevice.FLASH_BASE, image.length));
    }

    @Test
    public void dfuFlashStopsWhenTheMassEraseFails() {
        MinisDevice dfu = MinisDevice.dfu("0000000000D6");
        dfu.attach();
        // Passes every control transfer on, except that a request 3 directly after a request 1
        // carrying the single byte 'A' returns -1; eraseSent is set afresh on every other call, so
        // only the status read right after the erase fails.
        UsbDeviceConnection connection = new UsbDeviceConnection(dfu.getUsbDevice()) {
            boolean eraseSent;

            @Override
            public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
                if (eraseSent && request == 3) { // the status read after the erase command fails
                    eraseSent = false;
                    return -1;
                }
                eraseSent = request == 1 && length == 1 && buffer[0] == 'A';
                return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
            }
        };
        List<String> log = new ArrayList<>();
        DfuProgrammer programmer = new DfuProgrammer(connection, log::add);
        programmer.progressListener = progress -> { };
        // flashFirmware returns false and no "Write OK." is logged, so no block was written after
        // the failed erase.
        assertFalse(programmer.flashFirmware(dfuFile(random(3000))));
        assertFalse(log.toString(), log.contains("Write OK.")); // no block was written
    }

    /** A DfuSe file as the upload screen reads it: the element's address and size, then its data. */
    private static byte[] dfuFile(byte[] image) {
        // 293 zero bytes of header, then the image; the address goes in at offset 285 and the
        // length at 289, little-endian. A 4096-byte image gives a 4389-byte file.
        return ByteBuffer.allocate(293 + image.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[293]).put(image).putInt(285, MinisDevice.FLASH_BASE).putInt(289, image.length).array();
    }

    /** Confirms the flash and waits for the task's end; the DFU log shown. */
    private static String flash(UploadFirmwareActivity upload, Button button) {
        button.performClick();
        // Confirms the flash through the latest alert dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle(); // the dialog's click runs
        // Waits up to 60000 ms for "reconnect minis", four COULDN'T VERIFY lines or ERROR; (?s)
        // lets .* cross line breaks. The wait's result is ignored, and the text is returned either
        // way so failed asserts show it.
        waitFor(() -> str(upload.dfuStateText).matches("(?s).*(reconnect minis|(COULDN'T VERIFY.*){4}|ERROR).*"), 60000);
        MinisDevice.passTime(300);
        return str(upload.dfuStateText);
    }

    /**
     * Release dates lie day × 86400000 ms after the epoch, so day 20 gives 1728000000 ms; the
     * stored file's path matches the record's "path".
     */
    private void firmware(String version, boolean downloadable, int day, byte[] file) throws Exception {
        Map<String, Object> doc = new HashMap<>();
        doc.put("version", version);
        doc.put("path", "fw/" + version);
        doc.put("downloadable", downloadable);
        doc.put("release_date", new Date(day * 86400000L));
        FirebaseFirestore.getInstance().collection("firmwares").add(doc);
        File stored = new File(app.getFilesDir(), "storage/fw/" + version);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), file);
    }

    private List<DocumentSnapshot> docs(String path) {
        // The query's task completes only when the main looper runs, so the looper is idled before
        // getResult.
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(path).get();
        shadowOf(getMainLooper()).idle();
        return task.getResult().getDocuments();
    }

    private long toasts(int id) {
        String text = app.getString(id);
        // Compares the text kept by each toast's shadow, read by reflection, and counts the
        // matches, so a repeated toast shows as more than 1.
        return shadowOf(app).getShownToasts().stream().filter(t -> text.equals(ReflectionHelpers.getField(Shadow.extract(t), "text"))).count();
    }

    /** The first transfer the device got with the text at the offset, or null. */
    private static byte[] sent(MinisDevice device, int at, String text) {
        // ISO-8859-1 turns each byte into one char, so the offset in the string is the byte
        // offset.
        for (byte[] b : device.received()) if (new String(b, StandardCharsets.ISO_8859_1).startsWith(text, at)) return b;
        return null;
    }

    private static String str(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean waitFor(BooleanSupplier done, long millis) {
        // The condition is checked before each step of 20 ms; with 3000 ms it gets at most 150
        // steps before returning false.
        for (long t = 0; !done.getAsBoolean(); t += 20) {
            if (t >= millis) return false;
            MinisDevice.passTime(20);
        }
        return true;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        // Seeded with the length, so a given length gives the same bytes on every run.
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
