/*
 * Draws an oscilloscope-style plot made of a 10 by 10 division grid, a waveform from a WavePath, a
 * frame, an outlined plot area and axis labels. onSizeChanged sets the plot rectangle and the
 * pixels per division (xScale, yScale), which the trace, the grid, the labels and the pan offsets
 * all depend on. offsetX and offsetY are pan offsets in pixels that shift both the trace and the
 * label values. onDraw paints the layers in a fixed order, so the frame covers any part of the
 * trace that falls outside the plot area.
 */
package com.selrora.minis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import com.selrora.minis.path.WavePath;
import com.selrora.minis.touch.TouchHandler;

public class OscilloscopeSurfaceView extends SurfaceView {
	private final String tag = "OscilloscopeSurfaceView";
	int gridColor = Color.BLACK;
	int textColor = Color.BLACK;
	int borderColor = 0xFFF0F0F0;
	int right, top, left, bottom;
	Paint textPaint, gridPaint, borderPaint, tracePaint;
	float xScale, yScale;
	int viewWidth, viewHeight;
	WavePath signalData = new WavePath();
	/**
	 * Volts per division (yUnits) and seconds per division (xUnits); the labels multiply division
	 * counts by these.
	 */
	double yUnits = 1.0;
	double xUnits = 1.0;
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;
	/**
	 * Written by getUnitPrefix as a side effect and read right after that call by the label
	 * formatters, so it is valid only for the most recent prefix lookup.
	 */
	double prefixMultiplier = 1.0;
	float zoom = 1.0f;

	public OscilloscopeSurfaceView(Context context) {
		super(context);
		initialize();
	}

	public OscilloscopeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public OscilloscopeSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		Log.d(tag, "initialize()");

		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(2);

		gridPaint = new Paint();
		gridPaint.setColor(gridColor);
		gridPaint.setStrokeWidth(2);

		textPaint = new Paint();
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);

		float fontPixelSize = getResources().getDisplayMetrics().density * 10;

		textPaint.setTextSize(fontPixelSize);

		tracePaint = new Paint();
		tracePaint.setColor(Color.BLACK);
		tracePaint.setStyle(Style.STROKE);
		tracePaint.setStrokeWidth(0);
		tracePaint.setAntiAlias(true);

		signalData.fillWave(1.0, 1.0);

		// onSizeChanged has not run yet, so xScale and yScale are still 0 here and both factors
		// passed to buildSegments are 0.
		float scaleY = (float) (yScale / yUnits);
		float scaleX = (float) (xScale / xUnits);

		signalData.buildSegments(scaleX, scaleY);

		setOnTouchListener(new TouchHandler(this));
		// SurfaceView skips onDraw unless told otherwise; the demo draws there.
		setWillNotDraw(false);
	}

	private void drawTrace(Canvas canvas) {
		canvas.save();
		// The data origin sits at the centre of the plot rectangle, shifted by the pan offsets;
		// with left 100, right 950 and offsetX 20, originX is 505.
		float originX = ((float) left + right) / 2.0f;
		float originY = ((float) top + bottom) / 2.0f;
		originX -= offsetX;
		originY -= offsetY;
		canvas.translate(originX, originY);
		// The negative y factor flips the axis so that positive values point up, and data units
		// become pixels per division.
		canvas.scale((float) (xScale / xUnits), (float) (-yScale / yUnits));
		// Dividing by the y scale keeps the stroke about 2 pixels after scaling; with yScale 85
		// and yUnits 1 the width is about 0.0235 data units.
		tracePaint.setStrokeWidth(2.0f / (float) (yScale / yUnits));
		canvas.drawLines(signalData.segments, tracePaint);
		canvas.restore();
	}

	private void drawBorder(Canvas canvas) {
		// Four rectangles fill the view outside the plot rectangle: the left strip, the top, the
		// right strip and the bottom.
		canvas.drawRect(0, 0, left, viewHeight, borderPaint);
		canvas.drawRect(left, 0, right, top, borderPaint);
		canvas.drawRect(right, 0, viewWidth, viewHeight, borderPaint);
		canvas.drawRect(left, bottom, right, viewHeight, borderPaint);
	}

	private void drawAxes(Canvas canvas) {
		// The outline is drawn thicker, and the width is then reset to 2 for the grid lines on the
		// next frame.
		gridPaint.setStrokeWidth(4.0f);
		canvas.drawLine(left, top, left, bottom, gridPaint );
		canvas.drawLine(left, top, right, top, gridPaint );
		canvas.drawLine(right, top, right, bottom, gridPaint );
		canvas.drawLine(left, bottom, right, bottom, gridPaint );
		gridPaint.setStrokeWidth(2.0f);
	}

	private void drawGrid(Canvas canvas) {
		// Eleven lines mark the edges of ten divisions, running from left to left + 10 * xScale,
		// which equals right.
		for (int col = 0; col < 11; col++) {
			canvas.drawLine(left + col * xScale, top, left + col * xScale, bottom, gridPaint );
		}
		for (int row = 0; row < 11; row++) {
			canvas.drawLine(left, top + row * yScale, right, top + row * yScale, gridPaint );
		}
	}

	private void drawLabels(Canvas canvas) {
		// ascent is negative, so this is minus half the text height; subtracting it centres each
		// label on its grid line.
		float labelHeight = (textPaint.descent() + textPaint.ascent()) / 2.0f;
		String testString = "0123";
		Rect bounds = new Rect();
		// Only the first three characters are measured, which gives the digit height used to place
		// the time labels below the plot.
		textPaint.getTextBounds(testString, 0, 3, bounds);
		textPaint.setTextAlign(Align.RIGHT);
		for (int row = -5; row <= 5; row++) {
			// Row 0 is the centre line, and positive rows sit above it because screen y grows
			// downward.
			canvas.drawText(formatVoltageLabel(row), left - 10, ((float) bottom + top) / 2 - labelHeight - row * yScale, textPaint);
		}
		textPaint.setTextAlign(Align.CENTER);
		for (int col = -5; col <= 5; col++) {
			canvas.drawText(formatTimeLabel(col), (left + right) / 2 + col * xScale, bottom + bounds.height() + 10, textPaint);
		}
	}

	/**
	 * Picks an SI prefix from the per-division magnitude, so 2e-3 gives "m" with a multiplier of
	 * 1e3, and 0.5 gives no prefix with a multiplier of 1. Any value of 1e14 or more falls through
	 * every branch, leaving no prefix and a multiplier of 1.
	 */
	String getUnitPrefix(double magnitude) {
		String prefix = "";
		prefixMultiplier = 1.0;
		if (magnitude < 1e-10) {
			prefix = "p";
			prefixMultiplier = 1e12;
		} else if (magnitude < 1e-7) {
			prefix = "n";
			prefixMultiplier = 1e9;
		} else if (magnitude < 1e-4) {
			prefix = "\u00b5";
			prefixMultiplier = 1e6;
		} else if (magnitude < 0.1) {
			prefix = "m";
			prefixMultiplier = 1e3;
		} else if (magnitude < 100.0) {
			// base unit, no prefix
		} else if (magnitude < 100000) {
			prefix = "k";
			prefixMultiplier = 1e-3;
		} else if (magnitude < 100000000) {
			prefix = "M";
			prefixMultiplier = 1e-6;
		} else if (magnitude < 100000000000L) {
			prefix = "G";
			prefixMultiplier = 1e-9;
		} else if (magnitude < 100000000000000L) {
			prefix = "T";
			prefixMultiplier = 1e-12;
		}

		return prefix;
	}

	String formatTimeLabel(int col) {
		// The pan offset in pixels is converted to divisions. With xUnits 1e-3, col 2 and offsetX
		// = xScale/2, the value is 2.5e-3 and the label reads "2.50 ms".
		double value = xUnits * (col + offsetX / xScale);
		String units = " " + getUnitPrefix(xUnits) + "s";
		value *= prefixMultiplier;
		// Values above 100 in magnitude show one decimal place, and all others show two.
		String formatString = Math.abs(value) > 100.0 ? "%.1f" : "%.2f";
		return String.format(formatString, value) + units;
	}

	String formatVoltageLabel(int row) {
		// The offset is subtracted because a positive offsetY moves the trace up; with yUnits 0.5,
		// row 1 and offsetY equal to yScale, the label reads "0.00 V".
		double value = yUnits * (row - offsetY / yScale);
		String units = " " + getUnitPrefix(yUnits) + "V";
		value *= prefixMultiplier;
		String formatString = Math.abs(value) > 100.0 ? "%.1f" : "%.2f";
		return String.format(formatString, value) + units;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawGrid(canvas);
		drawTrace(canvas);
		drawBorder(canvas);
		drawAxes(canvas);
		drawLabels(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		// With w of 1000, left is 100 and right is 950, so xScale is 85 pixels per division.
		left = (int) (viewWidth * 0.10f);
		right = (int) (viewWidth * 0.95f);
		top = (int) (viewHeight * 0.05f);
		bottom = (int) (viewHeight * 0.90f);
		xScale = (right - left) / 10.0f;
		yScale = (bottom - top) / 10.0f;
	}

}
