/*
 * Handles a FLASH click by passing the row's pending firmware and the downloaded bytes to
 * confirmFlash. It is attached only after a successful task, so getResult returns the bytes.
 */
package com.selrora.minis;

import android.view.View;

import com.google.android.gms.tasks.Task;

class InstallClickListener implements View.OnClickListener {
    final DownloadCompleteListener listener;
    final Task<byte[]> task;

    InstallClickListener(DownloadCompleteListener listener, Task<byte[]> task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        listener.rowClick.activity.confirmFlash(listener.rowClick.pendingFirmware, task.getResult());
    }
}
