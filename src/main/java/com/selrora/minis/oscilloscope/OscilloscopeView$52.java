package com.selrora.minis.oscilloscope;

import android.content.DialogInterface;
import android.view.View;

import com.selrora.minis.utilities.DiscreteSeekBar;

/**
 * Snapshots four seek bars before opening the settings dialog, so cancelling can roll them back.
 */
class OscilloscopeView$52 implements View.OnClickListener {
    int[] savedProgress;
    DialogInterface.OnCancelListener cancelListener;
    final OscilloscopeView this$0;
    final DiscreteSeekBar firstSeekBar;
    final DiscreteSeekBar secondSeekBar;
    final DiscreteSeekBar thirdSeekBar;
    final DiscreteSeekBar fourthSeekBar;

    OscilloscopeView$52(OscilloscopeView view, DiscreteSeekBar discreteSeekBar, DiscreteSeekBar discreteSeekBar2, DiscreteSeekBar discreteSeekBar3, DiscreteSeekBar discreteSeekBar4) {
        this.this$0 = view;
        this.firstSeekBar = discreteSeekBar;
        this.secondSeekBar = discreteSeekBar2;
        this.thirdSeekBar = discreteSeekBar3;
        this.fourthSeekBar = discreteSeekBar4;
        this.savedProgress = new int[4];
        this.cancelListener = new OscilloscopeView$52$1(this);
    }

    @Override
    public void onClick(View view) {
        // Listener and snapshot are set before show(), so a cancel always sees this opening's
        // values.
        this.this$0.settingsDialog.setOnCancelListener(this.cancelListener);
        this.savedProgress[0] = this.firstSeekBar.getProgress();
        this.savedProgress[1] = this.secondSeekBar.getProgress();
        this.savedProgress[2] = this.thirdSeekBar.getProgress();
        this.savedProgress[3] = this.fourthSeekBar.getProgress();
        this.this$0.settingsDialog.show();
    }
}
