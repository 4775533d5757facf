/*
 * Seek bar whose progress positions index a list of items, with each item's label drawn evenly
 * spaced below the track. setList or setRange supplies the items and sets the maximum progress to
 * the last index. The bar listens to its own changes and passes them on to the externally set
 * listener, with the item value in place of the index. An optional StringFormatter rewrites each
 * item's value before it is drawn.
 */
package com.selrora.minis.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.List;

public class DiscreteSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener{
    Paint paint;
    public List<ListItem> values;
    SeekBar.OnSeekBarChangeListener changeListener;
    DiscreteSeekBar.StringFormatter formatter;

    public interface StringFormatter{
        String format(String in);
    }
    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public DiscreteSeekBar(Context context) {
        super(context);
        init();
    }
    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        // Label text is 10 density-independent pixels, scaled to the screen's density.
        float px = 10 * getResources().getDisplayMetrics().density;
        paint.setTextSize(px);

        // Registers through super because this class's override of setOnSeekBarChangeListener only
        // stores the outside listener.
        super.setOnSeekBarChangeListener(this);

    }

    /**
     * Items run from min up to the last step not past max, e.g. setRange(0, 10, 3) gives 0, 3, 6,
     * 9 and a maximum progress of 3.
     */
    public void setRange(int min, int max, int step){
        List<ListItem> items = new ArrayList<ListItem>();
        for(int i=min;i<=max;i+=step){
            items.add(new ListItem(i, "" + i));
        }
        setList(items);
    }

    /**
     * Requires a list to have been set, since the progress is used as an index into it.
     */
    public int getDiscreteValue(){
        return values.get(getProgress()).value;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (values != null) {
            int startWidth = getPaddingLeft();
            int centerY = canvas.getHeight() / 2;

            // The first label sits at the left padding and the last at the right padding; with 3
            // items, width 300 and padding 20 on each side, gap is 130 and labels center on x =
            // 20, 150 and 280.
            int gap = (canvas.getWidth() - getPaddingLeft() - getPaddingRight()) / (values.size()-1);
            float textHeight = -paint.ascent() + paint.descent();
            for (int i = 0; i < values.size(); i++) {
                String s;
                if (formatter != null)
                    s = formatter.format("" + values.get(i).value);
                else
                    s = "" + values.get(i);
                canvas.drawText(s, startWidth + gap * i, centerY + textHeight + 10, paint);
            }
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Adds room for two lines of label text below the standard seek bar height.
        int height = getMeasuredHeight() + (int)(-paint.ascent() + paint.descent())*2 ;
        setMeasuredDimension(getMeasuredWidth(), height);
    }
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (changeListener == null)
            return;
        // Reports the item value rather than the index: with items 0, 5, 10, progress 1 is
        // reported as 5. Without a list the raw progress is passed.
        changeListener.onProgressChanged(this, values!=null?values.get(progress).value:progress, fromUser);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        if (changeListener!=null)
            changeListener.onStartTrackingTouch(seekBar);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        if (changeListener!=null)
            changeListener.onStopTrackingTouch(seekBar);
    }

    public void setList(List<ListItem> items){
        this.values = items;
        setMax(items.size() - 1);
        invalidate();
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.changeListener = onSeekBarChangeListener;
    }

    public void setStringFormatter(StringFormatter formatter) {
        this.formatter = formatter;
    }
}
