/*
 * A CardView subclass whose three constructors only pass their arguments on, so it behaves as a
 * plain card that layouts can name.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class TraceOptionsView extends CardView {
    public TraceOptionsView(Context context) {
        super(context);
    }

    public TraceOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TraceOptionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
