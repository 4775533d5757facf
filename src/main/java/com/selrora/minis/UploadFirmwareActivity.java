/*
 * Screen that compares a connected device's firmware with the downloadable releases in Firestore
 * and flashes a chosen one over USB DFU. onCreate starts two independent lookups: loadFirmwareList
 * adds a row per release, newest first, and requestDeviceVersion sends a halt packet and polls for
 * the reply on a background thread; both paths end in updateStatusText, which compares the two
 * versions once both are known. A row's button first downloads the image from Firebase Storage,
 * then becomes FLASH, which asks for confirmation, pauses the device, opens the DFU device and
 * runs FlashTask. Log lines and progress from the programmer return through onMessage and the
 * progress listener.
 */
package com.selrora.minis;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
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
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class UploadFirmwareActivity extends AppCompatActivity
        implements DfuProgrammer.MessageListener{
    /**
     * USB vendor and product ids that findUsbDevice matches to pick the device to flash.
     */
    int vendorId = 1155;
    int productId = 57105;
    CollectionReference firmwareCollection;
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    UsbConnectionThread usbConnection;
    TextView deviceVersionText,dfuStateText;
    TextView latestVersionText;
    LayoutInflater inflater;
    ProgressBar checkingProgress,burnProgress;
    TextView statusText;
    ArrayList<Firmware> firmwares = new ArrayList<>();
    Firmware selectedFirmware;
    LinearLayout firmwareList;
    /**
     * Both stay empty until their lookup finishes; updateStatusText treats the empty string as not
     * known yet.
     */
    String deviceVersion = "";
    String latestVersion = "";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_firmware);

        firmwareCollection = FirebaseFirestore.getInstance().collection("firmwares");

        // finish only schedules the close, so the rest of onCreate still runs.
        if (!Metrics.enabled) {
            Toast.makeText(this,"This feature is on development.", Toast.LENGTH_SHORT).show();
            finish();
        }

        statusText = findViewById(R.id.fwup_status_text);
        checkingProgress = findViewById(R.id.fwup_progress_checking);
        burnProgress = findViewById(R.id.fwup_burn_progress);
        deviceVersionText = findViewById(R.id.fwup_device_version_text);
        latestVersionText = findViewById(R.id.fwup_latest_version);
        firmwareList = findViewById(R.id.fwup_fwnest);
        dfuStateText = findViewById(R.id.fwup_dfu_state);

        inflater = getLayoutInflater();

        deviceVersionText.setText("");


        loadFirmwareList();

        // Reuses the USB thread held by the activity registered on the shared packet handler
        // rather than opening a connection here.
        usbConnection = CommunicationProtocol.packetHandler.activity.usbThread;
        // Returns an error message at once when not connected, or "" once the background wait has
        // started, in which case updateDeviceVersion fills the text later.
        String result = requestDeviceVersion();
        if (!result.equals("")) {
            deviceVersionText.setText("Device Version: " + result);
        }
    }


    /**
     * Returns an open connection to the first device matching vendorId and productId that already
     * has permission. If permission is missing it requests it and returns null, so the caller has
     * to try again after the user answers; null is also returned when no device matches.
     */
    UsbDeviceConnection findUsbDevice () {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // Iterate over all devices and attempt a connection with the first one
        // that matches our filter.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if ( device.getVendorId() == this.vendorId &&
                    device.getProductId() == this.productId) {

                if (manager.hasPermission(device)) {
                    onMessage("Connection Succesful");
                    return manager.openDevice(device);
                } else {

                    manager.requestPermission(device,
                            PendingIntent.getBroadcast(getApplicationContext(), 1133, new Intent("com.selrora.minis.USB_PERMISSION"),0));
                    return null;

                }
            }
        }

        onMessage("No Device Found");

        return null;
    }

    /**
     * Three checks in order, no thread, no serial port, not connected, each returning its own
     * message.
     */
    String requestDeviceVersion () {
        if (usbConnection == null)
            return "Usb is not connected";
        else if (UsbConnectionThread.serialPort == null)
            return "Usb is not connected.";
        else if (!usbConnection.connected)
            return "Device is not connected";

        // The halt packet serves as the version request; the loop below resends it.
        usbConnection.writeBytes(new PacketBuilder().buildHaltPacket());

        // Wait for the device to report its version, resending the request periodically
        new Thread() {
            int maxAttempts = 10;
            int attempts = 0;

            @Override
            public void run() {

                // There is no overall limit: the thread keeps looping until lastStatus becomes
                // non-empty.
                while ("".equals(CommunicationProtocol.lastStatus)) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Because of the post-increment the packet is resent on the 12th pass, about
                    // 1.2 s of 100 ms sleeps, and then the count starts over.
                    if (attempts++ > maxAttempts) {
                        attempts = 0;
                        usbConnection.writeBytes(new PacketBuilder().buildHaltPacket());
                    }
                }

                // Views may only be changed on the UI thread, so the result is handed over there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceVersion();

                    }
                });
            }
        }.start();

        return "";
    }

    void updateDeviceVersion () {
        // lastStatus is taken as the version string as it stands.
        deviceVersion = CommunicationProtocol.lastStatus;
        deviceVersionText.setText("Device Version: " + deviceVersion);

        updateStatusText();
    }

    void loadFirmwareList () {
        // Newest first, only documents with downloadable set to true; the first result becomes the
        // default selection and the latest version.
        firmwareCollection.orderBy("release_date", Query.Direction.DESCENDING).
                whereEqualTo("downloadable", true).get().
                addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    // Kept as a field of the listener so it persists across loop iterations.
                    boolean first = true;

                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            for (QueryDocumentSnapshot doc: task.getResult()) {
                                if (first) {
                                    first = false;
                                    selectedFirmware = doc.toObject(Firmware.class);
                                    latestVersion = selectedFirmware.getVersion();
                                }
                                // Each toObject call builds a new object, so the list, the
                                // selection and the row hold separate Firmware instances.
                                firmwares.add(doc.toObject(Firmware.class));
                                firmwareCollection.document(doc.getId()).set(doc.getData());
                                addFirmwareRow(doc.toObject(Firmware.class));
                            }

                            // Runs even for an empty result, leaving latestVersion "" so
                            // updateStatusText stays silent while the spinner is hidden.
                            showLatestVersion();

                        } else {
                            statusText.setText("An error occured, please try again later.");
                            hideCheckingProgress();
                            if (task.getException() != null)
                                task.getException().printStackTrace();

                        }
                    }
                });
    }

    /**
     * Builds one row of the firmware_row layout and appends it to the list; its button moves
     * through two states, download and then FLASH.
     */
    void addFirmwareRow (final Firmware firmware) {
        View row = inflater.inflate(R.layout.firmware_row, firmwareList, false);

        TextView name = row.findViewById(R.id.fw_name);
        TextView releaseDate = row.findViewById(R.id.fw_release_date);
        TextView stable = row.findViewById(R.id.fw_stable_text);
        final Button download = row.findViewById(R.id.fw_download_button);
        final ProgressBar bar = row.findViewById(R.id.fw_download_progress);

        name.setText("Minis Version: " + firmware.getVersion());
        releaseDate.setText(Utils.formatDate(firmware.getRelease_date()));
        // INVISIBLE rather than GONE keeps the row's layout the same for builds that are not
        // stable.
        stable.setVisibility(firmware.isStable()? View.VISIBLE : View.INVISIBLE);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                bar.setVisibility(View.VISIBLE);
                download.setEnabled(false);

                // getBytes fails for files over 1048576 bytes (1 MiB), which lands in the error
                // branch below.
                FirebaseStorage.getInstance().getReference(firmware.getPath()).getBytes(1048576).
                        addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(final Task<byte[]> task) {
                        if (task.isSuccessful()) {
                            download.setText("FLASH");
                            // Replaces the click handler so the next tap flashes the bytes already
                            // held by the task instead of downloading again.
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    confirmFlash(firmware, task.getResult());

                                }
                            });

                            Toast.makeText(UploadFirmwareActivity.this,"Firmware is downloaded",Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(UploadFirmwareActivity.this,"Couldn't download firmware.",Toast.LENGTH_SHORT).show();

                        }

                        // Runs for both outcomes, so after a failure the button can start a new
                        // download.
                        bar.setVisibility(View.INVISIBLE);

                        download.setEnabled(true);
                    }
                });
            }
        });

        firmwareList.addView(row);
    }

    /**
     * Flashing starts only from the positive button; Cancel just dismisses the dialog.
     */
    void confirmFlash (final Firmware firmware, final byte[] firmwareBytes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("WARNING");
        builder.setMessage("Do not disconnect minis until the process is complete. Otherwise you will harm your device.");
        builder.setNegativeButton("Cancel",null);
        builder.setIcon(R.drawable.ic_warning_black_24dp);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                flashFirmware(firmware, firmwareBytes);
            }
        });
        builder.show();
    }

    /**
     * Order matters: the pause packet goes out over the existing serial connection, the thread
     * waits 500 ms before searching for the device, and only then is the DFU connection opened.
     * The sleep runs on the calling UI thread.
     */
    void flashFirmware (Firmware firmware, byte[] firmwareBytes) {
        dfuStateText.setText("");

        usbConnection.writeBytes(new PacketBuilder().buildPausePacket());

        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        UsbDeviceConnection connection = findUsbDevice();
        // Null means no matching device or permission still pending; nothing is flashed and the
        // user has to tap FLASH again.
        if (connection == null)
            return;

        // The update record is created asynchronously and the flash starts without waiting for it,
        // so log lines written before updateDocument is set are shown on screen but not uploaded,
        // and a flash that ends before then is not marked successful.
        updateDocument = null;
        // The record goes under devices/<uid>/firmware_updates with the current and target
        // versions.
        firestore.collection("devices").document(Metrics.uid).collection("firmware_updates").
                add(new FirmwareUpdate(deviceVersion, firmware.getVersion())).
                addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(Task<DocumentReference> task) {
                        if (task.isSuccessful()) {
                            updateDocument = task.getResult();
                        }
                    }
                });

        // AsyncTask.execute runs doInBackground on a background thread and onPostExecute back on
        // the UI thread.
        new FlashTask(connection, this).execute( firmwareBytes );
    }

    DocumentReference updateDocument;

    /**
     * Called from the flashing thread as well, so the on-screen append is posted to the UI thread.
     * Each message is also added to the update document's logs collection once it exists.
     */
    @Override
    public void onMessage (final String message) {
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                dfuStateText.append(message + "\n");
            }
        });

        if (updateDocument == null) return;

        Map<String, Object> event = new HashMap<>();
        event.put("log", message);
        updateDocument.collection("logs").add(event);
    }

    /**
     * Runs the DFU write off the UI thread and returns 1 on success or 0 on failure.
     */
    class FlashTask extends AsyncTask<byte[],Integer,Integer> {
        DfuProgrammer.MessageListener listener;
        UsbDeviceConnection connection;

        FlashTask( UsbDeviceConnection connection ,DfuProgrammer.MessageListener listener ) {
            this.connection = connection;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(byte[]... bytes) {
            DfuProgrammer programmer = new DfuProgrammer(connection, listener);

            // Progress is animated rather than set: each report scales progress by 1000 and
            // animates from the previous value over the time since the previous report. For
            // example, 0.4 followed 800 ms later by 0.5 animates from 400 to 500 over 800 ms.
            programmer.progressListener = new DfuProgrammer.WriteProgressListener() {
                long lastTime = System.currentTimeMillis();
                int lastProgress = 0;
                ValueAnimator animator;

                @Override
                public void onProgress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int progressInt = (int) (1000 * progress);
                            long now = System.currentTimeMillis();
                            long duration = now - lastTime;

                            // Cancelling the running animation stops it from writing stale values
                            // over the new one.
                            if (animator != null) animator.cancel();

                            animator = ValueAnimator.ofInt(lastProgress, progressInt);

                            animator.setDuration(duration);

                            animator.setInterpolator(new LinearInterpolator());
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    burnProgress.setProgress( (int) valueAnimator.getAnimatedValue() );
                                }
                            });
                            animator.start();


                            // Saved after the animator is built so the next report starts from
                            // this target.
                            lastProgress = progressInt;
                            lastTime = now;
                        }
                    });
                }
            };

            // bytes[0] is the image passed to execute.
            if (programmer.flashFirmware(bytes[0]))
                return 1;
            else
                return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            if (status == 1 && updateDocument != null) {
                updateDocument.update("succesful", true);
            }
            // The DFU connection is closed whatever the outcome.
            connection.close();
        }
    }

    void showLatestVersion () {
        latestVersionText.setText("Latest Version: " + latestVersion);

        updateStatusText();

        hideCheckingProgress();
    }

    void hideCheckingProgress () {
        checkingProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Compares by exact string equality, so any difference reads as an update being available;
     * "1.2" on the device against a latest "1.3" prints the update message.
     */
    void updateStatusText () {

        if (deviceVersion.equals("")) return;
        if (latestVersion.equals("")) return;

        if (deviceVersion.equals(latestVersion)) {
            statusText.setText("Your device has the latest firmware.");
        } else {
            statusText.setText("New update is available.");
        }

        // The spinner is hidden here only once both versions are known; showLatestVersion also
        // hides it by itself.
        hideCheckingProgress();
    }

}
