/*
 * Lists downloadable firmware releases from a live Firestore query, shows the newest one in a
 * header, and runs a download, program and verify flow inside a progress dialog. onCreate builds
 * the list, registers the snapshot listener, and builds the dialog through showDownloadDialog.
 * That dialog must exist before any click, because onFirmwareClick uses progressBar, statusText,
 * stepIcons and progressDialog. A click fetches the image bytes from Firebase Storage, installs a
 * BootloaderController progress listener, and then passes the bytes to startProgramming; each
 * progress callback is moved to the UI thread. The screen also sets the shared
 * BootloaderController.programmingDone flag on create and clears it on back.
 */
package com.selrora.minis;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrora.minis.firebasemodel.Firmware;
import com.selrora.minis.utilities.Utils;
import com.selrora.minis.utilities.packet.BootloaderController;
import com.selrora.minis.utilities.packet.UsbConnectionThread;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.util.ArrayList;

public class FirmwareUpgradeActivity extends AppCompatActivity implements FirmwareAdapter.OnFirmwareClickListener {

    ArrayList<Firmware> firmwares;
    RecyclerView firmwareRecycler;
    FirmwareAdapter adapter;
    ProgressBar progressBar;
    AlertDialog progressDialog;
    TextView statusText;
    /**
     * Stays true until the first document that converts in the first snapshot fills the header, so
     * later snapshots never refresh the header.
     */
    boolean firstFirmware = true;

    /**
     * Index 0 is tinted by the download result, 1 when programming reaches 1.0, and 2 by the
     * verification result; all three are filled by showDownloadDialog.
     */
    ImageView[] stepIcons = new ImageView[3];

    /**
     * Defaults to true and becomes false only when the launching intent carries firmware_found =
     * false.
     */
    boolean firmwareFound = true;

    ListenerRegistration firmwareRegistration;

    @Override
    public void onBackPressed() {
        // Clearing the flag stops MainActivity.onResume from reopening this screen, since it
        // starts this activity whenever programmingDone is true.
        BootloaderController.programmingDone = false;
        if (firmwareFound)
            BootloaderController.requestVerification();
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        // Without this the snapshot listener would keep firing and touch views of a destroyed
        // activity; it assumes onCreate got as far as registering.
        firmwareRegistration.remove();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before super.onCreate and before the layout is inflated.
        Utils.setLocale(getBaseContext(),null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade_2);
        firmwareRecycler = findViewById(R.id.f_recycler);


        UsbConnectionThread.sendText("PPPPPP");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra or a missing key both leave the default true, so the not-found toast
            // shows only on an explicit false.
            firmwareFound = extras.getBoolean("firmware_found", true);
        }
        if (!firmwareFound) Toast.makeText(this, R.string.fw_not_found, Toast.LENGTH_SHORT).show();

        // Stays true for as long as this screen is open, and only onBackPressed here clears it;
        // while it is true, MainActivity reopens this screen on resume.
        BootloaderController.programmingDone = true;

        //Draw the status bar in black.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));


        //init list view for firmwares
        firmwares = new ArrayList<>();
        adapter = new FirmwareAdapter(firmwares, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        firmwareRecycler.setLayoutManager(layoutManager);
        firmwareRecycler.setAdapter(adapter);

        // Only documents with downloadable == true, newest release_date first; the listener fires
        // once for the initial result and again on every change.
        firmwareRegistration = FirebaseFirestore.getInstance().collection("firmwares").whereEqualTo("downloadable", true).orderBy("release_date", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                if (e == null) {
                        // Each successful snapshot rebuilds the list from scratch, so removed or
                        // edited releases disappear or update before the adapter is notified.
                        firmwares.clear();
                        for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                            try {
                                // A document that fails to convert is logged and skipped, and the
                                // rest of the snapshot is still added.
                                Firmware firmware = documentSnapshot.toObject(Firmware.class);
                                firmwares.add(firmware);
                                // Because of the descending order, the first document that
                                // converts is the newest release.
                                if (firstFirmware) {
                                    showFirmwareDetails(firmware);
                                    ((TextView) findViewById(R.id.f_latest)).setText(firmware.getVersion());
                                    firstFirmware = false;
                                }
                            }
                            catch (Exception e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // On a listener error the list keeps whatever the last good snapshot put in
                    // it.
                    e.printStackTrace();
                }
            }
        });

        ((TextView)findViewById(R.id.f_your)).setText(Metrics.firmwareVersion);

        showDownloadDialog();


    }

    @Override
    public void onFirmwareClick(final Firmware firmware) {
        // If the connected device id is in allowedSerials, a toast is shown and nothing is
        // downloaded.
        if(UsbConnectionThread.allowedSerials.contains(BootloaderController.deviceId))
        {
             Toast.makeText(this,R.string.expire_notallowed,Toast.LENGTH_LONG).show();
             return;
        }
        progressDialog.setTitle(String.format(getString(R.string.fw_upgrading_to), firmware.getVersion()));
        progressBar.setIndeterminate(true);
        statusText.setText(R.string.fw_status_downloading);
        // Files larger than 1,000,000 bytes make getBytes fail the task, which leads to the
        // download-failed branch.
        long MAX_SIZE = 1000000l;
        FirebaseStorage.getInstance().getReference(firmware.getPath()).getBytes(MAX_SIZE).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {

                progressBar.setIndeterminate(false);
                // In this branch step 0 turns green and the bytes go to startProgramming once the
                // progress listener is set, since replies may come at once. The
                // other branch reports the download failure and turns step 0 red.
                if (task.isSuccessful()) {
                    statusText.setText(R.string.fw_status_downloaded);
                    stepIcons[0].setImageTintList(ColorStateList.valueOf(Color.GREEN));
                    BootloaderController.setProgressListener(new BootloaderController.ProgressListener() {

                        // Scoped to this listener, and a new listener is made per click, so the
                        // programming text is set at most once per attempt.
                        boolean programmingStarted = false;

                        @Override
                        public void onProgress(final float progress) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Every update first blocks cancelling; only the 1.0, -1 and 0
                                    // cases below make the dialog cancelable again.
                                    progressDialog.setCancelable(false);
                                    // Trace for progress 1.0: step 1 turns green and the text
                                    // switches to verifying. The value then also falls into the
                                    // final else, which sets the bar to 100 and, if no earlier
                                    // fraction arrived, overwrites the text with programming.
                                    if (progress >= 1.0f) {
                                        stepIcons[1].setImageTintList(ColorStateList.valueOf(Color.GREEN));
                                        progressDialog.setCancelable(true);
                                        statusText.setText(R.string.fw_status_verifying);
                                        progressBar.setIndeterminate(true);
                                    }
                                    if (progress == -1.0f) {

                                        stepIcons[2].setImageTintList(ColorStateList.valueOf(Color.RED));
                                        progressDialog.setCancelable(true);
                                        statusText.setText(R.string.fw_status_verify_failed);
                                        progressBar.setIndeterminate(false);
                                    } else if (progress == 0) {
                                        stepIcons[2].setImageTintList(ColorStateList.valueOf(Color.GREEN));
                                        progressDialog.setCancelable(true);
                                        statusText.setText(R.string.fw_status_verified);
                                        progressBar.setIndeterminate(false);
                                    } else {
                                        if (!programmingStarted) {
                                            statusText.setText(R.string.fw_status_programming);
                                            programmingStarted = true;
                                        }
                                        // A fraction such as 0.42 becomes bar position 42.
                                        progressBar.setProgress((int) (progress * 100));
                                    }

                                }
                            });
                        }
                    });
                    BootloaderController.startProgramming(task.getResult(),firmware.getVersion());
                } else {
                    statusText.setText(R.string.fw_status_download_failed);
                    stepIcons[0].setImageTintList(ColorStateList.valueOf(Color.RED));
                }
            }
        });
        // These resets run at once after the download starts, before its asynchronous completion
        // can tint step 0. Each icon gets translucent white (alpha 51 of 255, about 20%).
        stepIcons[0].setImageTintList(ColorStateList.valueOf(Color.argb(51, 255, 255, 255)));
        stepIcons[1].setImageTintList(ColorStateList.valueOf(Color.argb(51, 255, 255, 255)));
        stepIcons[2].setImageTintList(ColorStateList.valueOf(Color.argb(51, 255, 255, 255)));
        progressBar.setProgress(0);
        // The same dialog instance is reused for every attempt, which is why the title, bar and
        // icons are reset first.
        progressDialog.show();


    }


    /**
     * Binds the header views and the download button to one release; the button goes through the
     * same onFirmwareClick path as the list.
     */
    void showFirmwareDetails(final Firmware firmware) {

        TextView releaseDateText = findViewById(R.id.fw_release_date);
            TextView firmwareName = findViewById(R.id.fw_name);
        TextView stableText = findViewById(R.id.fw_stable_text);
        final ImageView downloadButton = findViewById(R.id.fw_download_button);
        ImageView infoButton = findViewById(R.id.fw_info_button);

        final TextView changelogView = findViewById(R.id.fw_changelog);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFirmwareClick(firmware);
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the changelog between visible and gone.
                changelogView.setVisibility(changelogView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        firmwareName.setText(String.format(getResources().getString(R.string.fw_version) + ": %s", firmware.getVersion()));
        releaseDateText.setText(Utils.formatDate(firmware.getRelease_date()));
        changelogView.setText(firmware.getChange_log());

    }

    /**
     * Builds the dialog without showing it and caches its views in fields for onFirmwareClick; it
     * has to run before any click.
     */
    void showDownloadDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.firmware_dialog_layout, null);

        progressBar = dialogView.findViewById(R.id.f_w_progress);
        statusText = dialogView.findViewById(R.id.f_d_st);
        stepIcons[0] = dialogView.findViewById(R.id.f_d_di);
        stepIcons[1] = dialogView.findViewById(R.id.f_d_pi);
        stepIcons[2] = dialogView.findViewById(R.id.f_d_vi);

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(true);

        progressDialog = alertDialogBuilder.create();
    }


}
