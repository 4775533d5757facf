/*
 * Sends each integer frame of the running animation to the activity's flash progress bar. It
 * reaches the bar through the runnable, its progress listener and the flash task.
 */
package com.selrora.minis;

import android.animation.ValueAnimator;

class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final ProgressUpdateRunnable runnable;

    AnimationUpdateListener(ProgressUpdateRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int value = (int)(valueAnimator.getAnimatedValue());
        runnable.listener.flashTask.activity.burnProgress.setProgress(value);
    }
}
