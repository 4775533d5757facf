/*
 * Downloads one firmware image from Firebase Storage when its row button is clicked. It shows the
 * row's spinner and disables the button until DownloadCompleteListener re-enables it.
 */
package com.selrora.minis;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selrora.minis.firebasemodel.Firmware;
import com.google.firebase.storage.FirebaseStorage;

class FirmwareRowClick implements View.OnClickListener {
    final DevConvertToNewActivity activity;
    final Firmware firmware;
    final ProgressBar progressBar;
    final Button button;
    /**
     * Starts as the row's firmware. InstallClickListener reads it to choose what to flash.
     */
    Firmware pendingFirmware;

    FirmwareRowClick(DevConvertToNewActivity activity, Firmware firmware, ProgressBar progressBar, Button button) {
        this.activity = activity;
        this.firmware = firmware;
        this.progressBar = progressBar;
        this.button = button;
        this.pendingFirmware = firmware;
    }

    @Override
    public void onClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        button.setEnabled(false);

        // The download is capped at 1024 × 1024 = 1,048,576 bytes; a larger file makes the task
        // fail, and that failure is shown as a download error.
        FirebaseStorage.getInstance().getReference(pendingFirmware.getPath()).getBytes(1024*1024L)
                .addOnCompleteListener(new DownloadCompleteListener(this));
    }
}
