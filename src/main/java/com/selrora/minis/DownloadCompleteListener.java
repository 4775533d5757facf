/*
 * Handles the end of one row's firmware download. On success the button becomes FLASH, and its
 * click passes the downloaded bytes to the flash confirmation. In every case a toast reports the
 * result, the spinner is hidden and the button is re-enabled.
 */
package com.selrora.minis;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class DownloadCompleteListener implements OnCompleteListener<byte[]> {
    final FirmwareRowClick rowClick;

    DownloadCompleteListener(FirmwareRowClick rowClick){
        this.rowClick = rowClick;
    }

    @Override
    public void onComplete(Task<byte[]> task) {
        String message = "Couldn't download firmware.";
        if (task.isSuccessful()) {
            message = "Firmware is downloaded";
            rowClick.button.setText("FLASH");
            rowClick.button.setOnClickListener(new InstallClickListener(this, task));
        }
        Toast.makeText(rowClick.activity, message, Toast.LENGTH_SHORT).show();
        rowClick.progressBar.setVisibility(View.INVISIBLE);
        rowClick.button.setEnabled(true);
    }


}
