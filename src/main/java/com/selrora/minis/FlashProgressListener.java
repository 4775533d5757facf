/*
 * Receives flash progress from DfuProgrammer and posts each value to the UI thread. It keeps the
 * last target, its time and the running animator for ProgressUpdateRunnable.
 */
package com.selrora.minis;

import android.animation.ValueAnimator;

import com.selrora.minis.utilities.packet.DfuProgrammer;

class FlashProgressListener implements DfuProgrammer.WriteProgressListener {
    int progress;
    long lastUpdateTime;
    ValueAnimator animator;
    final DevConvertToNewActivity.FlashTask flashTask;

    FlashProgressListener(DevConvertToNewActivity.FlashTask task) {
        flashTask = task;
        progress = 0;
        // Because the clock starts here, the first animation spans from creation to the first
        // report.
        lastUpdateTime = System.currentTimeMillis();

    }

    @Override
    public void onProgress(float p) {
        flashTask.activity.runOnUiThread(new ProgressUpdateRunnable(this, p));
    }


}
