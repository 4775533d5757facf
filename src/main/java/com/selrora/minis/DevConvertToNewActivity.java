/*
 * Lists bootloader firmwares from Firestore, reads the attached device's version over the shared
 * USB thread, and flashes a chosen image through a connection opened with UsbManager. onCreate
 * starts both the firmware query and the device status query. The two answers may arrive in either
 * order, because showLatestVersion and showDeviceVersion each call compareVersions, which waits
 * until both strings are filled. Clicking a firmware row downloads its image, confirmFlash asks
 * for consent, and startFlash pauses the device, opens the connection, records an update document
 * and runs FlashTask in the background. DFU messages go to the on-screen log and, once the update
 * document exists, to its logs subcollection.
 */
package com.selrora.minis;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrora.minis.firebasemodel.Firmware;
import com.selrora.minis.firebasemodel.FirmwareUpdate;
import com.selrora.minis.utilities.Utils;
import com.selrora.minis.utilities.packet.CommunicationProtocol;
import com.selrora.minis.utilities.packet.DfuProgrammer;
import com.selrora.minis.utilities.packet.PacketBuilder;
import com.selrora.minis.utilities.packet.UsbConnectionThread;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DevConvertToNewActivity extends AppCompatActivity implements DfuProgrammer.MessageListener {
    TextView statusText;
    /**
     * checkingProgress stays visible while versions are being fetched. burnProgress receives
     * progress times 1000 from the animation classes during a flash.
     */
    ProgressBar checkingProgress, burnProgress;
    TextView deviceVersionText;
    TextView latestVersionText;
    TextView dfuStateText;
    CollectionReference firmwaresRef;
    LinearLayout firmwareNest;
    UsbConnectionThread usbController;
    LayoutInflater inflater;
    ArrayList<Firmware> firmwares = new ArrayList<>();
    /**
     * An empty string means "not known yet"; compareVersions does nothing until both versions are
     * non-empty.
     */
    String deviceVersion = "";
    String latestVersion = "";
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Set only when the Firestore add in startFlash succeeds. Until then onMessage skips remote
     * logging and FlashTask skips marking success.
     */
    DocumentReference updateDocument;

    /**
     * Holds the first document returned by the bootloader query, which is treated as the latest.
     */
    Firmware latestFirmware;

    // USB vendor and product id of the device to flash
    int vendorId = 1155;
    int productId = 57105;

    /**
     * Inflates one row into firmwareNest for each firmware, with its version, formatted release
     * date and stable tag. The row's button starts that firmware's download.
     */
    void addFirmwareRow(Firmware firmware) {
        View row = inflater.inflate(R.layout.firmware_row, firmwareNest, false);
        ((TextView)row.findViewById(R.id.fw_name)).setText("Minis Version: " + firmware.getVersion());
        ((TextView)row.findViewById(R.id.fw_release_date)).setText(Utils.formatDate(firmware.getRelease_date()));

        // INVISIBLE rather than GONE keeps the label's space, so stable and unstable rows keep the
        // same layout.
        int visibility = firmware.isStable() ? View.VISIBLE : View.INVISIBLE;
        row.findViewById(R.id.fw_stable_text).setVisibility(visibility);

        Button button = row.findViewById(R.id.fw_download_button);
        ProgressBar progressBar = row.findViewById(R.id.fw_download_progress);

        // The click listener keeps the button and progress bar so it can disable them during the
        // download and later replace the click action with flashing.
        button.setOnClickListener(new FirmwareRowClick(this, firmware, progressBar, button));

        firmwareNest.addView(row);
    }

    /**
     * Flashing starts only from the OK button. Cancel just closes the dialog.
     */
    void confirmFlash(final Firmware firmware, final byte[] bytes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WARNING");
        builder.setMessage("Do not disconnect minis until the process is complete. Otherwise you will harm your device.");
        builder.setNegativeButton("Cancel", null);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startFlash(firmware, bytes);
            }
        });
        builder.show();
    }

    @Override
    public void onMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dfuStateText.append(message + "\n");
            }
        });
        // Messages sent before the update document exists are shown on screen but not stored
        // remotely. Each stored message becomes its own document under logs.
        if(updateDocument==null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("log", message);
        updateDocument.collection("logs").add(data);
    }

    void startFlash(final Firmware firmware, final byte[] bytes) {
        dfuStateText.setText("");
        // The pause packet goes through the serial thread. This runs on the UI thread from the
        // dialog click, so the half-second sleep blocks the UI before the DFU device is searched
        // for.
        usbController.writeBytes(new PacketBuilder().buildPausePacket());
        try {
            Thread.sleep(500);
        }catch (Exception e) {
            e.printStackTrace();
        }
        UsbDeviceConnection connection = findUsbConnection();
        // Null when no matching device is attached, when permission was only just requested, or
        // when openDevice failed. The user must press OK again once permission is granted.
        if(connection==null) {
            return;
        }
        // Cleared so that the document of an earlier flash gets none of this flash's logs or its
        // success flag.
        updateDocument = null;
        // The add completes asynchronously while FlashTask starts straight away, so the first
        // messages may only be logged locally.
        firestore.collection("devices").document("OLDUID")
                .collection("firmware_updates")
                .add(new FirmwareUpdate(deviceVersion, firmware.getVersion()))
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(Task<DocumentReference> task) {
                        if(task.isSuccessful()) {
                            updateDocument = task.getResult();
                        }
                    }
                });
        new FlashTask(connection, this).execute(bytes);
    }

    void showLatestVersion() {
        latestVersionText.setText("Latest Version: " + latestVersion);
        compareVersions();
        hideCheckingProgress();
    }

    /**
     * Returns the opened connection of the first attached device matching vendorId and productId.
     * If permission is missing, it sends a permission request as a broadcast PendingIntent and
     * returns null without waiting for the answer.
     */
    UsbDeviceConnection findUsbConnection() {
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            if(device.getVendorId()==vendorId && device.getProductId()==productId) {
                if(!usbManager.hasPermission(device)) {
                    usbManager.requestPermission(
                            device,
                            PendingIntent.getBroadcast(
                                    getApplicationContext(),
                                    1133,
                                    new Intent("com.selrora.minis.USB_PERMISSION"), 0));
                    return null;
                }
                onMessage("Connection Succesful");
                // openDevice may still return null after the success message has been logged.
                UsbDeviceConnection connection = usbManager.openDevice(device);

                return connection;
            }
        }
        onMessage("No Device Found");
        return null;
    }

    /**
     * Reads the status string stored by CommunicationProtocol. It runs on the UI thread once the
     * polling thread sees that string become non-empty.
     */
    void showDeviceVersion() {
        deviceVersion = CommunicationProtocol.lastStatus;
        deviceVersionText.setText("Device Version: " + deviceVersion);
        compareVersions();
    }

    /**
     * Uses exact string equality, so device "1.2" against latest "1.2.0" reports an update. The
     * progress spinner is hidden only once both sides are known.
     */
    void compareVersions() {
       if(deviceVersion.equals("")) {
           return;
       }
       if(latestVersion.equals("")) {
           return;
       }
       if(deviceVersion.equals(latestVersion)) {
           statusText.setText("Your device has the latest firmware.");
       } else {
           statusText.setText("New update is available.");
       }
       hideCheckingProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        finish();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_firmware);


        firmwaresRef = FirebaseFirestore.getInstance().collection("firmwares");

        // Shows a long toast every time the screen opens.
        Toast.makeText(this,
                "ESKI MINIS TESPIT EDILDI. KALKANLAR DEVRE DI\u015eI BIRAKILDI. YEP\u0130SYEN\u0130 M\u0130N\u0130S \u0130\u00c7\u0130N BOOTLOADER Y\u00dcKLEY\u0130N.",
                Toast.LENGTH_LONG).show();
                // When Metrics.enabled is false, a notice is shown and finish is called, but the
                // rest of onCreate still runs.
                if(!Metrics.enabled) {
                    Toast.makeText(this, "This feature is on development.", Toast.LENGTH_SHORT).show();
                    finish();
                }

        statusText = findViewById(R.id.fwup_status_text);
        checkingProgress = findViewById(R.id.fwup_progress_checking);
        burnProgress = findViewById(R.id.fwup_burn_progress);
        deviceVersionText = findViewById(R.id.fwup_device_version_text);
        latestVersionText = findViewById(R.id.fwup_latest_version);
        firmwareNest = findViewById(R.id.fwup_fwnest);
        dfuStateText = findViewById(R.id.fwup_dfu_state);
        inflater = getLayoutInflater();
        deviceVersionText.setText("");

        loadBootloaderFirmwares();

        // Borrows the serial thread owned by the packet handler's activity. It may be null, which
        // checkDeviceVersion checks first.
        usbController = CommunicationProtocol.packetHandler.activity.usbThread;
        String deviceStatus = checkDeviceVersion();
        // An empty result means a background query was started and the version will be shown later
        // by showDeviceVersion. Otherwise the result is an error text shown in place of the
        // version.
        if (!deviceStatus.equals("")) {
            deviceVersionText.setText("Device Version: " + deviceStatus);
        }
    }

    /**
     * Returns an error text at once when there is no USB thread, no serial port or no connection.
     * Otherwise it sends a halt packet and starts a thread that waits for the reply.
     */
    String checkDeviceVersion() {
        if (usbController == null) {
            return "Usb is not connected";
        }
        if (UsbConnectionThread.serialPort == null) {
            return "Usb is not connected.";
        }
        if (!usbController.connected) {
            return "Device is not connected";
        }
        usbController.writeBytes(new PacketBuilder().buildHaltPacket());
        // Waits for the device's answer and asks again every few polls
        new Thread() {
            int maxAttempts = 10, count = 0;

            @Override
            public void run() {
                // The loop has no upper limit and ends only when lastStatus is non-empty. If
                // lastStatus is already filled, showDeviceVersion is posted at once.
                while ("".equals(CommunicationProtocol.lastStatus)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // count runs from 0 to 10 without resending, then 11 > 10 on the 12th poll.
                    // The halt packet is therefore resent about every 1.2 s (12 × 100 ms) until a
                    // reply arrives.
                    if (count++ > maxAttempts) {
                        count = 0;
                        usbController.writeBytes(new PacketBuilder().buildHaltPacket());
                    }
                }
                // Views may only be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDeviceVersion();
                    }
                });
            }
        }.start();
        return "";
    }

    /**
     * Queries firmwares whose type is "bootloader". The query sets no ordering, so the "latest" is
     * whichever document comes first. Each document is added to the list and to a row.
     */
    void loadBootloaderFirmwares() {
        firmwaresRef
                .whereEqualTo("type", "bootloader")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    // Because this flag belongs to the listener instance, only the first document
                    // of this single callback sets latestFirmware and latestVersion.
                    boolean first = true;

                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot doc : task.getResult()) {
                                if (first) {
                                    first = false;
                                    latestFirmware = doc.toObject(Firmware.class);
                                    latestVersion = latestFirmware.getVersion();
                                }
                                firmwares.add(doc.toObject(Firmware.class));
                                firmwaresRef.document(doc.getId()).set(doc.getData());
                                addFirmwareRow(doc.toObject(Firmware.class));
                            }
                            // Also called when the query returns no documents. latestVersion then
                            // stays empty, compareVersions returns early and showLatestVersion
                            // still hides the spinner.
                            showLatestVersion();
                        } else {
                            // The generic text is replaced by the exception's message when one is
                            // present.
                            statusText.setText("An error occured, please try again later.");
                            hideCheckingProgress();
                            if(task.getException()!=null) {
                                statusText.setText(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    void hideCheckingProgress() {
        checkingProgress.setVisibility(View.INVISIBLE);
    }


    /**
     * Runs the DFU flash off the UI thread with the first byte array given to execute. It returns
     * 1 on success and 0 on failure. The activity field lets FlashProgressListener reach the
     * activity's views.
     */
    class FlashTask extends AsyncTask<byte[], byte[], Integer> {
        final DevConvertToNewActivity activity = DevConvertToNewActivity.this;
        UsbDeviceConnection connection;
        DfuProgrammer.MessageListener logger;

        FlashTask(UsbDeviceConnection connection, DfuProgrammer.MessageListener logger) {
            this.connection = connection;
            this.logger = logger;
        }

        @Override
        protected Integer doInBackground(byte[]... bytes) {
            return flash(bytes);
        }

        protected Integer flash(byte[] ... bytes) {
            DfuProgrammer programmer = new DfuProgrammer(connection, logger);
            // The listener posts each progress report to the UI thread, where it drives the
            // burnProgress animation.
            programmer.progressListener = new FlashProgressListener(this);
            // Only bytes[0] is flashed; any further arrays are ignored.
            if (programmer.flashFirmware(bytes[0])) {
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {
            onFlashResult(status);
        }

        /**
         * Runs on the UI thread through onPostExecute. It sets "succesful" only for status 1 when
         * the update document exists, and closes the connection in every case.
         */
        protected void onFlashResult(Integer status) {
            super.onPostExecute(status);
            if (status == 1 && updateDocument != null) {
                updateDocument.update("succesful", true);
            }
            connection.close();
        }
    }

}
