/*
 * On the UI thread, scales a progress fraction to an integer and animates the bar linearly to it,
 * over the time since the previous report.
 */
package com.selrora.minis;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

class ProgressUpdateRunnable implements Runnable {
    final FlashProgressListener listener;
    final float p;

    ProgressUpdateRunnable(FlashProgressListener listener, float p) {
        this.listener = listener;
        this.p = p;
    }

    @Override
    public void run() {
        // For example, p = 0.25 gives a target of 250.
        int targetProgress = (int)(p*1000);
        long currentTime = System.currentTimeMillis();
        // Reports 300 ms apart produce a 300 ms animation.
        long timeDiff = currentTime-listener.lastUpdateTime;
        // The new animation starts from the stored target rather than from the bar's current
        // frame.
        if(listener.animator!=null) {
            listener.animator.cancel();
        }
        // Animates the bar over the time since the previous update
        listener.animator = ValueAnimator.ofInt(listener.progress, targetProgress);
        listener.animator.setDuration(timeDiff);
        listener.animator.setInterpolator(new LinearInterpolator());
        listener.animator.addUpdateListener(new AnimationUpdateListener(this));
        listener.animator.start();
        // Stored so that the next report animates from here and over the time since now.
        listener.progress = targetProgress;
        listener.lastUpdateTime = currentTime;
    }
}
