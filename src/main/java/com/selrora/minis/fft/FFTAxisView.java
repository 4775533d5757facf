/*
 * Draws the labels around a spectrum plot whose rectangle is given by bounds: dB readings down the
 * left edge in channel A's colour and down the right edge in channel B's, one frequency label per
 * decade below the plot on a logarithmic scale, and for each cursor a vertical line with its
 * frequency and one dB reading per trace. Nothing is drawn until both bounds and renderer are set.
 * A quick tap beside the plot opens a picker through oscilloscopeView, and the chosen index comes
 * back through dbDivListener to set the dB per division, so oscilloscopeView must be set before
 * the first tap.
 */
package com.selrora.minis.fft;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selrora.minis.R;
import com.selrora.minis.oscilloscope.Graticule;
import com.selrora.minis.oscilloscope.OscilloscopeView;
import com.selrora.minis.oscilloscope.Trace;
import com.selrora.minis.utilities.IntListener;
import com.selrora.minis.utilities.Utils;

import java.util.ArrayList;

public class FFTAxisView  extends View implements View.OnTouchListener
{
  public FftRenderer renderer;
  public OscilloscopeView oscilloscopeView;
  Rect bounds = new Rect();

  Paint textPaint;
  Paint gridPaint;
  Paint axisPaint;

  float textBaseline;
  Trace channelA, channelB;
  ArrayList<FftCursor> cursors;
  com.selrora.minis.oscilloscope.Cursor selectedCursor = null;

  int width, height;

  double unitScale = 1;

  float offsetY = -10;

  float touchY;
  long downTime;
  com.selrora.minis.touch.Vec2 downPoint;
  boolean moved = false;
  /**
   * dbLabels and dbDivs are parallel arrays: the picker shows the labels, and its index selects
   * the value at the same position.
   */
  String [] dbLabels = new String [] {"1 dB", "2 dB", "5 dB", "10 dB", "20 dB", "50 dB"};
  float [] dbDivs = new float [] {1, 2, 5, 10, 20, 50};

  IntListener dbDivListener = new IntListener()
  {
    @Override
    public void accept (int value)
    {
      // value is an index into dbDivs, so 3 sets 10 dB per division; an index outside 0 to 5
      // throws.
      oscilloscopeView.setDbDivs(dbDivs[value]);
    }
  };

  public FFTAxisView (Context context)
  {
    super(context);
    init();
  }

  public FFTAxisView (Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public FFTAxisView (Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }

  // Returns the SI prefix for the value and stores the matching factor in unitScale
  String unitPrefix (double value)
  {
    String unit = "";

    // unitScale is reset first, so a value of 1e14 or more, or one from 0.2 up to 1000, leaves it
    // at 1 with no prefix; zero and negative values fall into the pico branch.
    unitScale = 1;

    if (value < 1e-10) // pico
    {
      unit = "p";
      unitScale = 1e12;
    }

    else if (value < 1e-7) // nano
    {
      unit = "n";
      unitScale = 1e9;
    }

    else if (value < 1e-4) // micro
    {
      unit = "\u00B5";
      unitScale = 1e6;
    }

    else if (value < 0.2f) // milli
    {
      unit = "m";
      unitScale = 1e3;
    }

    else if (value < 1e3) unit = ""; // no prefix
    else if (value < 1e6) // kilo
    {
      unit = "k";
      unitScale = 1e-3;
    }

    else if (value < 1e9) // mega
    {
      unit = "M";
      unitScale = 1e-6;
    }

    else if (value < 1e11) // giga
    {
      unit = "G";
      unitScale = 1e-9;
    }

    else if (value < 1e14) // tera
    {
      unit = "T";
      unitScale = 1e-12;
    }

    return unit;
  }

  String formatFrequency (float frequency)
  {
    // unitPrefix has to run before the multiplication below because it sets the shared unitScale;
    // 10000 gives "k" and 1e-3, so the result is "10 kHz", and because "%.0f" rounds to whole
    // units, 1500 shows as "2 kHz".
    String unit = " " + unitPrefix(frequency) + "Hz";

    return String.format ("%.0f", frequency * unitScale) + unit;
  }
  public void init ()
  {
    textPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize (10 * getResources().getDisplayMetrics().density);
    textPaint.setAntiAlias(true);

    // ascent is negative and descent positive, so this is minus half the text's vertical extent
    // around the baseline; subtracting it from a y roughly centres the text on that y.
    textBaseline = (textPaint.descent() + textPaint.ascent()) / 2;

    axisPaint = new Paint();
    axisPaint.setStyle (Paint.Style.STROKE);
    axisPaint.setColor(Color.LTGRAY);
    axisPaint.setStrokeWidth(2);

    gridPaint = new Paint();
    gridPaint.setStyle (Paint.Style.STROKE);
    gridPaint.setColor(Color.LTGRAY);
    gridPaint.setStrokeWidth(1);

    this.setOnTouchListener(this);
  }

  /**
   * Writes into whatever Rect bounds holds now, which after setBounds is the caller's own object.
   */
  public void setBoundsValues(int l, int t, int r, int b)
  {
    this.bounds.left = l;
    this.bounds.top = t;
    this.bounds.right = r;
    this.bounds.bottom = b;
  }

  void setBounds(Rect bounds)
  {
    // Keeps the caller's Rect itself rather than a copy, so changes the caller later makes to it
    // move the labels on the next draw; null stops onDraw from drawing anything.
    this.bounds = bounds;
  }

  void setChannels(Trace a, Trace b)
  {
    this.channelA = a;
    this.channelB = b;
  }

  void setCursors (ArrayList<FftCursor> cursors)
  {
    this.cursors = cursors;
  }

  void setRenderer(FftRenderer renderer)
  {
    this.renderer = renderer;
  }


  /**
   * Format a dB value with two decimals
   *
   * @param value
   * @return
   */
  String formatDb(float value)
  {
    String string;

    string = String.format("%.2f", value);
    string += " dB";

    return string;
  }

  @Override
  public void onDraw (Canvas canvas)
  {
    // early return if bounds doesnt exist
    if (this.bounds == null) return;
    if (this.renderer == null) return;

    // Left labels are right-aligned so that they end 10 px left of the plot.
    float leftLabelX = bounds.left - 10;

    textPaint.setTextAlign (Paint.Align.RIGHT);
    // draw vertical axis

    if (this.channelA != null)
    {
      this.textPaint.setColor(this.channelA.getColor().toArgb());

      for (int dbGrid = 0; dbGrid <= FftGrid.gridDivisions; ++dbGrid)
      {
        // calculate the dB value
        float dbValue = dbGrid - 5 - Trace.getVerticalScroll();
        dbValue *= Trace.verticalScale;

        String string = formatDb(dbValue);

        // y runs from bounds.bottom at dbGrid 0 to bounds.top at the last division, and
        // subtracting textBaseline centres each label on its grid line.
        canvas.drawText(string, leftLabelX, bounds.bottom + (bounds.top - bounds.bottom) * dbGrid / FftGrid.gridDivisions - textBaseline, this.textPaint);
      }
    }

    textPaint.setColor(Graticule.highlightColor.toArgb());

    // draw horizontal axis
    textPaint.setTextAlign (Paint.Align.CENTER);

    // ascent plus descent is negative, so subtracting it puts the label baseline about one text
    // height plus 10 px below the plot.
    float labelY = bounds.bottom - (int) (textPaint.ascent() + textPaint.descent()) + 10;

    // one label per decade, placed on a logarithmic scale
    for (int i = 1; i <= FftGrid.getDecadeCount(); ++i)
    {
      // The (int) cast truncates log10 of minFreq, so the first label is the decade above it: with
      // minFreq 20, log10 is 1.30, truncated to 1, and i = 1 gives 100 Hz.
      float decadeFreq = (float) Math.pow(10, (((int) Math.log10(FftGrid.minFreq)) + i));

      String string = formatFrequency(decadeFreq);

      // x is the decade's fraction of the log span from minFreq to maxFreq; continuing with a
      // maxFreq of 20000, log10(5) / log10(1000) ≈ 0.233 of the plot width.
      canvas.drawText(string, bounds.left + (float) (Math.log10(decadeFreq / FftGrid.minFreq) / Math.log10(FftGrid.maxFreq / FftGrid.minFreq)) * (bounds.right - bounds.left), labelY, textPaint);
    }

    // Right labels mirror the left ones, left-aligned and starting 10 px right of the plot.
    float rightLabelX = bounds.right + 10;

    textPaint.setTextAlign (Paint.Align.LEFT);
    // lets draw on the right side

    if (this.channelB != null)
    {
      this.textPaint.setColor(this.channelB.getColor().toArgb());

      for (int dbGrid = 0; dbGrid <= FftGrid.gridDivisions; ++dbGrid)
      {
        // calculate the dB value
        float dbValue = dbGrid - 5 - Trace.getVerticalScroll();

        dbValue *= Trace.verticalScale;

        String string = formatDb(dbValue);

        canvas.drawText(string, rightLabelX, bounds.bottom + (bounds.top - bounds.bottom) * dbGrid / FftGrid.gridDivisions - textBaseline, this.textPaint);
      }
    }

    // draw cursors: a line at each cursor's pixel, its frequency, then one dB reading per trace
    // in the trace's colour, stacked down from the top right of the line
    if (this.cursors != null)
    {
      // The full text height is used as the spacing between the stacked cursor rows.
      float lineHeight = -textPaint.ascent() + textPaint.descent();
      // The list's own monitor is held for the whole loop, so other code that synchronizes on this
      // list cannot change it while the cursors are drawn.
      synchronized (cursors)
      {
        for (FftCursor cursor : cursors)
        {
          // position is relative to the plot's left edge; cursors outside it are not drawn
          if (cursor.position < 0 || cursor.position > bounds.right - bounds.left) continue;
          float x = bounds.left + cursor.position;
          canvas.drawLine(x, bounds.top, x, bounds.bottom, axisPaint);
          textPaint.setColor(Graticule.highlightColor.toArgb());
          // The frequency goes on the first row, 10 px right of the line with its top 10 px below
          // the plot's top edge; each dB row follows one lineHeight lower.
          canvas.drawText(Utils.formatWithSiPrefix(cursor.value, "Hz"), x + 10, bounds.top + 10 - textPaint.ascent(), textPaint);
          int row = 1;
          // Rows follow the map's key iteration order, and the colour is set again for every
          // trace.
          for (Trace trace : cursor.traceValues.keySet())
          {
            textPaint.setColor(trace.getColor().toArgb());
            canvas.drawText(formatDb(cursor.traceValues.get(trace)), x + 10, bounds.top + 10 - textPaint.ascent() + row++ * lineHeight, textPaint);
          }
        }
      }
    }
  }

  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged (w, h, oldw, oldh);
    this.width = w;
    this.height = h;
  }

  @Override
  public boolean onTouch (View v, MotionEvent event)
  {
    float currY = event.getY();
    float currX = event.getX();

    switch (event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        downPoint = new com.selrora.minis.touch.Vec2 (currX, currY);
        touchY = currY;
        moved = false;

        // Only touches left or right of the plot are claimed: returning true on ACTION_DOWN keeps
        // this listener receiving the rest of the gesture, while inside the plot false passes the
        // event on to the view's onTouchEvent.
        if (currX < bounds.left || currX > bounds.right)
        {
          // save the event's down time
          this.downTime = System.currentTimeMillis();
          Log.d("OscAxisSurfaceView", "downtime" + downTime);

          return true;
        }

        break;

      case MotionEvent.ACTION_MOVE:

        com.selrora.minis.touch.Vec2 curPoint = new com.selrora.minis.touch.Vec2 (currX, currY);
        // downPoint comes from ACTION_DOWN, which Android delivers first in every gesture.
        float dist = downPoint.subtract(curPoint).length();

        // moved latches once the finger strays more than 20 px from the down point, even if it
        // later comes back.
        if (dist > 20) moved = true;

        touchY = currY;

        if (currX < bounds.left) return true;

        break;

      case MotionEvent.ACTION_UP:

        curPoint = new com.selrora.minis.touch.Vec2 (currX, currY);
        dist = downPoint.subtract(curPoint).length();

        // A tap has to end within 50 px of where it began and never stray more than 20 px along
        // the way.
        if (dist < 50 && ! moved)
        {
          if (currX < bounds.left)
          {
            long time = System.currentTimeMillis() - this.downTime;

            // Only releases within 200 ms of the down time open the dB-division picker.
            if (time < 200)
            {
              // currIndex starts at 1 and gains one for each entry, from the smallest up, that is
              // below Trace.verticalScale, stopping at the first entry that is not.
              int currIndex = 1;
              // preselect the current dB division
              for (int i = 0; i < this.dbDivs.length; ++i)
              {
                if (Trace.verticalScale > this.dbDivs[i])
                {
                  currIndex ++;
                }else break;
              }

              this.oscilloscopeView.showNumberPicker(Utils.getString(getContext(), R.string.select_dbdiv), this.dbLabels, dbDivListener, currIndex);
            }

            else
            {
              time = System.currentTimeMillis() - this.downTime;
            }

            // A release left of the plot is consumed here whatever its duration, while one right
            // of it goes on to the return false below.
            return true;
          }

          else if (currX > bounds.right)
          {
            long time = System.currentTimeMillis() - this.downTime;

            if (time < 200)
            {
              int currIndex = 1;
              // preselect the current dB division
              for (int i = 0; i < this.dbDivs.length; ++i)
              {
                if (Trace.verticalScale > this.dbDivs[i])
                {
                  currIndex ++;
                }else break;
              }

              this.oscilloscopeView.showNumberPicker(Utils.getString(getContext(), R.string.select_dbdiv), this.dbLabels, dbDivListener, currIndex);
            }

            else
            {
              time = System.currentTimeMillis() - this.downTime;
            }
          }

          if (currY > bounds.bottom - 50)
          {
            long time = System.currentTimeMillis() - this.downTime;
          }
        }

        break;
    }

    return false;
  }
}
