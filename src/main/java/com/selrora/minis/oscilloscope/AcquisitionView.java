/*
 * Draws one line of text along the bottom of the view: three resource labels, each followed by a
 * value string in its own colour. onLayout sizes the text from the view height and places the six
 * items left to right. It reserves room for each of the first two values by measuring a sample of
 * its expected text. onDraw then paints the items at those positions. setValues swaps the three
 * values and schedules a redraw only when one of them changed.
 */
package com.selrora.minis.oscilloscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrora.minis.R;

public class AcquisitionView extends View {
    int viewWidth, viewHeight;
    Paint paint;
    int textColor = Color.WHITE;
    int color1 = 0xff4286f4;
    int color2 = 0xffee42f4;
    int color3 = 0xfff4e541;

    /**
     * These are placeholder positions; onLayout replaces all six x positions with measured ones.
     */
    int acquisitionX = 10;
    int rateX = 100;
    int depthX = 200;

    int value1X = 10;
    int value2X = 100;
    int value3X = 200;

    /**
     * Pixel gap between a label and its value. Twice this gap separates one pair from the next and
     * forms the left margin.
     */
    int labelGap = 10;

    String acquisitionLabel;
    String rateLabel;
    String depthLabel;

    String value1 = "";
    String value2 = "";
    String value3 = "";

    /***********************************************************************************************************************************************************************
     * Constructor
     **********************************************************************************************************************************************************************/
    public AcquisitionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initLabels();
    }

    /**********************************************************************************************************************************************************************
     * Constructor
     **********************************************************************************************************************************************************************/
    public AcquisitionView(Context context) {
        super(context);

        initLabels();
    }

    /**********************************************************************************************************************************************************************
     * Constructor
     **********************************************************************************************************************************************************************/
    public AcquisitionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLabels();
    }

    /**********************************************************************************************************************************************************************
     * initLabels
     **********************************************************************************************************************************************************************/
    void initLabels() {
        // This single paint serves every draw. Its text size is set in onLayout because it depends
        // on the view height.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        acquisitionLabel = getResources().getString(R.string.acquisition);
        depthLabel = getResources().getString(R.string.depth);
        rateLabel = getResources().getString(R.string.rate);
    }

    /**********************************************************************************************************************************************************************
     * setValues
     **********************************************************************************************************************************************************************/
    public void setValues(String first, String second, String third) {
        // Unchanged values return without a redraw. postInvalidate lets this method be called off
        // the UI thread.
        if (!(value1.equals(first) && value2.equals(second) && value3.equals(third))) {
            value1 = first;
            value2 = second;
            value3 = third;
            postInvalidate();
        }
    }

    /**********************************************************************************************************************************************************************
     * onDraw
     **********************************************************************************************************************************************************************/
    @Override
    public void onDraw(Canvas canvas) {
        // The label colour is read from Graticule on every draw, so a change there shows at the
        // next redraw.
        textColor = Graticule.highlightColor.toArgb();
        paint.setColor(textColor);
        // Puts the baseline at the bottom minus the descent so descenders stay inside the view;
        // every drawText below uses y 0.
        canvas.translate(0, viewHeight - paint.descent());
        canvas.drawText(acquisitionLabel, acquisitionX, 0, paint);
        canvas.drawText(rateLabel, rateX, 0, paint);
        canvas.drawText(depthLabel, depthX, 0, paint);

        paint.setColor(color1);
        canvas.drawText(value1,  value1X, 0, paint);
        paint.setColor(color2);
        canvas.drawText(value2,  value2X, 0, paint);
        paint.setColor(color3);
        canvas.drawText(value3,  value3X, 0, paint);
    }

    /**********************************************************************************************************************************************************************
     * onLayout
     **********************************************************************************************************************************************************************/
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        viewWidth = r - l;
        viewHeight = b - t;
        // Text is 80% of the view height; for example, a 40 px tall view gets 32 px text.
        paint.setTextSize(viewHeight * 0.8f);

        // Each x is the previous item's x plus that item's width and a gap. With labelGap 10 and
        // an acquisition label 60 px wide, value1X is 20 + 10 + 60 = 90.
        acquisitionX = labelGap * 2;
        value1X = acquisitionX + labelGap + (int) paint.measureText(acquisitionLabel);
        // The value slot is as wide as the sample text plus two gaps, so the next label clears a
        // value of that size.
        rateX = value1X + (labelGap * 2) + (int) (paint.measureText("88 fps"));
        value2X = rateX + labelGap + (int) (paint.measureText(rateLabel));
        depthX = value2X + (labelGap * 2) + (int) paint.measureText("888.88 ksps");
        // Nothing follows the third value, so no width is reserved for it.
        value3X = depthX + labelGap + (int) (paint.measureText(depthLabel));
    }
}
