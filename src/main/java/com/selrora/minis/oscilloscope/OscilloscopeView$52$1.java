package com.selrora.minis.oscilloscope;

import android.content.DialogInterface;

class OscilloscopeView$52$1 implements DialogInterface.OnCancelListener {
    final OscilloscopeView$52 this$1;

    OscilloscopeView$52$1(OscilloscopeView$52 outer) {
        this.this$1 = outer;
    }

    /**
     * Cancelling restores all four seek bars to the progress saved when the dialog opened.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        this.this$1.firstSeekBar.setProgress(this.this$1.savedProgress[0]);
        this.this$1.secondSeekBar.setProgress(this.this$1.savedProgress[1]);
        this.this$1.thirdSeekBar.setProgress(this.this$1.savedProgress[2]);
        this.this$1.fourthSeekBar.setProgress(this.this$1.savedProgress[3]);
    }
}
