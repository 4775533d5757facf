/*
 * Models one oscilloscope channel: it holds the current signal and draws it with OpenGL ES, and it
 * derives waveform statistics from that signal. The timebase, scroll and display flags are static,
 * so they are shared by every trace, while gain, colour, vertical scale and offset belong to each
 * trace. Incoming data enters through pushSignal, which can average several captures. update then
 * rebuilds math results, removes DC in AC mode and refreshes the vertex, persistence and spectrum
 * buffers, and draw or drawSpectrum render them. A pinch gesture calls zoom repeatedly with
 * factors relative to the gesture start, then commitPending once to fold the result into the base
 * values.
 */
package com.selrora.minis.oscilloscope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import com.selrora.minis.fft.FftGrid;
import com.selrora.minis.fft.FftSpectrumTrace;
import com.selrora.minis.utilities.ChannelMeasurement;
import com.selrora.minis.utilities.Utils;

import javax.microedition.khronos.opengles.GL10;

	public class Trace {
		private String name = "Trace";
		private String unit = "V";
		private float gain = 1f;
		private RgbaColor color = new RgbaColor(1,1,1);
		private RgbaColor altColor = new RgbaColor(1,1,1);
		/**
		 * Value units per vertical division: draw scales y by its reciprocal; zoom and clampScale
		 * keep it within [minVerticalScaleFactor*gain, 20*gain].
		 */
		private float displayScale = 0.6f;
		private float verticalOffset = 0;
		/**
		 * Offset from a zoom still in progress; getVerticalOffset adds it and commitPending moves
		 * it into verticalOffset.
		 */
		private float pendingOffset = 0f;
		/**
		 * Vertical pinch centre used by zoom: factor 2 with anchor 0.5 gives a pending offset of
		 * -(2-1)*0.5 = -0.5.
		 */
		public float zoomAnchorY=0f;
		public boolean emphasizedVisible=false;
		public static float zoomAnchorX = 0f;
		public static float lineWidth = 2.0f;
		/**
		 * Count of captures pushSignal averages; at 1 each new signal simply replaces the old one.
		 */
		public static int historyDepth=1;
		/**
		 * Above 1, update keeps this many past buffers and draw paints them with fading alpha
		 * behind the live trace.
		 */
		public static int persistCount=1;
		public static boolean emphasized = false;
		public static boolean altColorActive=false;
		/**
		 * Captures being averaged, newest at index 0.
		 */
		public ArrayList<Signal> signalHistory = new ArrayList<Signal>();
		/**
		 * Past vertex buffers, newest first; update and draw lock on this list because they touch
		 * it together.
		 */
		public final ArrayList<TraceBuffer> bufferHistory =
			new ArrayList<TraceBuffer>();
		
		/**
		 * Index into modeNames: 0 keeps the signal as sampled, 1 makes update strip its DC offset.
		 */
		public int modeIndex=0;
		String[] modeNames={"DC","AC"};
		float average, period,deviation,mean,dutyCycle;
		public float lastSignalStep=1;
		private float reserved=0;
		/**
		 * Time per horizontal division, shared by all traces; draw scales x by its reciprocal.
		 */
		private static float horizontalScale=0.003f;
		/**
		 * Timebase at the start of the current pinch; zoom divides it by the gesture factor.
		 */
		private static float baseHorizontalScale = horizontalScale;
		/**
		 * Per-trace counterpart of baseHorizontalScale for displayScale.
		 */
		private float baseScale = displayScale;
		public static float defaultScale = 1;
		/**
		 * Accumulated horizontal scroll; scrollDelta is the extra shift of a zoom still in
		 * progress.
		 */
		private static float pendingScroll=0f;
		private static float scrollDelta=0f;
		public static Trace selectedTrace=null;
		public static Trace highlightedTrace=null;
		public static float highlightLineWidth = 4.0f;
		public static float verticalScale = 10.0f;
		private static float pendingVerticalScroll = 0.0f;
		public static boolean fftEnabled=false;
		// World units per horizontal division, the width over height of the scope surface.
		public static float aspectRatio = 1f;
		// Shortest sample period of the device, the floor of the timebase.
		public static float sampleInterval = 2e-6f;
		public static float scale = 1f;
		public static boolean pointMode = false;
		public static boolean needsRedraw = false;
		public static boolean clearRequested = false;
		// Trace whose values the axis view writes above the time labels.
		public static Trace referenceTrace = null;
		public int channelId;
		// Chosen for export; separate from being shown.
		public boolean exported = true;
		public org.mariuszgromada.math.mxparser.Function spareFunction = null;
		/**
		 * When set, updateSignal evaluates this expression per sample with CH1 and CH2 bound to
		 * the operand traces, instead of using mathOperation.
		 */
		public org.mariuszgromada.math.mxparser.Expression mathEngine = null;
		OscilloscopeRenderer renderer;
		private FftSpectrumTrace spectrumTrace;
		private TraceBuffer traceBuffer;
		private RgbaColor previousColor=null;
		/**
		 * Sources for a math trace; updateSignal reads their signals sample by sample.
		 */
		Trace operandA, operandB;
		private boolean enabled=true;
		Signal signal;
		public long lastUpdateMillis;

		public static void addVerticalScroll(float amount)
		{
			pendingVerticalScroll+=amount;
		}
		
		/**
		 * convert x in (x0,x1) to corresponding value in (y0,y1)
		 */
		float interpolate(float x0, float x1, float y0,float y1, float x ){
			// Example: x0=0, x1=2, y0=1, y1=5, x=1 gives slope 2 and result 3.
			float slope = (y1-y0)/(x1-x0);
			return y0+slope*(x-x0);
		}
		
		public static void addHorizontalScroll(float amount){
			pendingScroll+=amount;
		}
		
		public void clearHistory(){
			bufferHistory.clear();
			signalHistory.clear();
		}
		
		boolean linearInterpolate = true;
		float limitValue = 10000.0f;
		
		/**
		 * Factors are relative to the values saved by commitPending or setDisplayScale, so
		 * repeated calls during one gesture do not compound.
		 */
		public void zoom(float horizontalFactor, float verticalFactor){
			horizontalScale=baseHorizontalScale/horizontalFactor;
			displayScale = baseScale/verticalFactor;
			// Each clamp recomputes the factor from the clamped scale, so the offset shift below
			// uses the effective factor and not the requested one.
			if(displayScale<minVerticalScaleFactor*gain){
				verticalFactor = baseScale/(minVerticalScaleFactor*gain);
				displayScale = baseScale/verticalFactor;
			}
			
			if(displayScale>gain*20){
				verticalFactor = baseScale/(gain*20);
				displayScale = baseScale/verticalFactor;
			}
			
			if(horizontalScale<minHorizontalScale){
				horizontalFactor = baseHorizontalScale/minHorizontalScale;
				horizontalScale = baseHorizontalScale / horizontalFactor;
			}
			
			// Example: base 0.003 and factor 0.0001 would give 30; the factor becomes 0.0006 and
			// the scale 5.
			if(horizontalScale>5){
				horizontalFactor=baseHorizontalScale/5f;
				horizontalScale=baseHorizontalScale/horizontalFactor;
	
			}
			
			// Shifts the view by the amount the anchor would move under this factor; commitPending
			// makes it permanent.
			setPendingOffset(-(verticalFactor-1f)*zoomAnchorY);
			setScrollDelta(-(horizontalFactor-1)*zoomAnchorX);
			
		}


	/**
	 * Timing between the 10% and 90% levels of the top/base span. Each gap from a low-level
	 * crossing to the next high-level crossing goes to highPulseWidth. Each gap from a high-level
	 * crossing to the next low-level crossing goes to lowPulseWidth. Both are in seconds and use
	 * the median of all gaps found.
	 */
	public void measurePulseWidths(int first, int last){
		ArrayList<Float> highPulseWidths = new ArrayList<Float>();
		ArrayList<Float> lowPulseWidths = new ArrayList<Float>();
		// Uses the latest levels computeLevels recorded, so measure must run computeLevels first.
		// Example: top 5, base 0 gives thresholds 4.5 and 0.5.
		float highThreshold=topLevelMeasure.getLatest()*0.9f + baseLevelMeasure.getLatest()*0.1f;
		float lowThreshold = topLevelMeasure.getLatest()*0.1f+baseLevelMeasure.getLatest()*0.9f;
		float interpolatedApproachHigh=-1, interpolatedApproachLow=-1;
		boolean wasHigh = false, wasLow= false;
		// Widens the window by half its length on each side, clamped to the array. Example:
		// 100..199 becomes 50..249.
		int marginLength = (last-first+1)/2;
		first = Math.max(0,first-marginLength);
		last = Math.min(last+marginLength,signal.samples.length-1);
		// Starting at first+1 and stopping before last keeps both neighbours i-1 and i+1 inside
		// the array.
		for(int i=first+1; i < last;i++){
			float sample=signal.samples[i];
			// a crossing of the high threshold takes precedence over one of the low threshold
			boolean crossedHigh=false, crossedLow=false;
			if(sample>=highThreshold){
				if(signal.samples[i+1]<highThreshold){
					// Fractional crossing index by linear interpolation: samples 5 and 4 around
					// threshold 4.5 give i+0.5.
					interpolatedApproachHigh = i+(highThreshold-signal.samples[i])/(signal.samples[i+1]-signal.samples[i]);
					crossedHigh=true;
				}
			else if(signal.samples[i-1]<highThreshold){
					interpolatedApproachHigh = i - (highThreshold-signal.samples[i])/(signal.samples[i-1]-signal.samples[i]);
					crossedHigh=true;
				}
			}
			else if(sample>=lowThreshold){
				if(signal.samples[i+1]>=highThreshold){
					interpolatedApproachHigh=i+(highThreshold-signal.samples[i])/(signal.samples[i+1]-signal.samples[i]);
					crossedHigh=true;
				}
				else if(signal.samples[i-1]>=highThreshold){
					interpolatedApproachHigh = i - (highThreshold-signal.samples[i])/(signal.samples[i-1]-signal.samples[i]);
					crossedHigh=true;
				}
				else if(signal.samples[i+1]<lowThreshold){
					interpolatedApproachLow =i+(lowThreshold-signal.samples[i])/(signal.samples[i+1]-signal.samples[i]);
					crossedLow=true;
				}
				else if(signal.samples[i-1]<lowThreshold){
					interpolatedApproachLow=i-(lowThreshold-signal.samples[i])/(signal.samples[i-1]-signal.samples[i]);
					crossedLow=true;
				}
			}
			else{
				if(signal.samples[i+1]>=lowThreshold){
					interpolatedApproachLow =i+(lowThreshold-signal.samples[i])/(signal.samples[i+1]-signal.samples[i]);
					crossedLow=true;
				}
				else if(signal.samples[i-1]>=lowThreshold){
					interpolatedApproachLow=i-(lowThreshold-signal.samples[i])/(signal.samples[i-1]-signal.samples[i]);
					crossedLow=true;
				}
			}

			if(crossedHigh){
				if(wasLow){
					// Converts the index distance to seconds; resetting the opposite crossing
					// makes each one pair at most once.
					highPulseWidths.add((interpolatedApproachHigh-interpolatedApproachLow)*signal.timeStep);
					interpolatedApproachLow = -1;
					wasLow=false;
				}
				wasHigh=true;
			}
			else if(crossedLow){
				if(wasHigh){
					lowPulseWidths.add((interpolatedApproachLow-interpolatedApproachHigh)*signal.timeStep);
					interpolatedApproachHigh = -1;
					wasHigh=false;
				}
				wasLow=true;
			}
			
		}
		
		if(!highPulseWidths.isEmpty()){
			Collections.sort(highPulseWidths);
			// Median by sorted position; for an even count it takes the upper of the two middle
			// values.
			float median=highPulseWidths.get(highPulseWidths.size()/2);
			highPulseWidth.addSample(median);
		}
		
		if(!lowPulseWidths.isEmpty()){
			Collections.sort(lowPulseWidths);
			float median=lowPulseWidths.get(lowPulseWidths.size()/2);
			lowPulseWidth.addSample(median);
		}
	}
		
	public static float minHorizontalScale=0.000001f;
	public static float minVerticalScaleFactor=0.005f;
	public static int[] palette;
	/**
	 * Inverted placeholders; updateRange replaces them with the signal's extremes before any
	 * measurement uses them.
	 */
	float minValue = 1000f,maxValue=-1000f;
	void updateRange(){
		maxValue=signal.maxSample;
		minValue=signal.minSample;
	}
	
	private void removeDcOffset() {
		if(modeIndex==0)
			return;
		signal.removeDcOffset();
	}

	ChannelMeasurement.ValueFormatter percentFormatter = new ChannelMeasurement.ValueFormatter() {
		
		@Override
		public String format(float value) {
			
			return String.format("%.2f%%",value);
		}
	};
	
	/**
	 * Each measurement takes the unit current at construction; setUnit later updates the ones
	 * expressed in the trace unit.
	 */
	ChannelMeasurement averageMeasure = new ChannelMeasurement(50,this,ChannelMeasurement.averageLabel,unit);
	ChannelMeasurement peakToPeakMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.peakToPeakLabel,unit);
	ChannelMeasurement minMeasure = new ChannelMeasurement(50,this, ChannelMeasurement.minLabel,unit);
	ChannelMeasurement maxMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.maxLabel,unit);
	ChannelMeasurement meanMeasure = new ChannelMeasurement(50, this,ChannelMeasurement.meanLabel,unit);
	ChannelMeasurement frequencyMeasure = new ChannelMeasurement(50,this, ChannelMeasurement.frequencyLabel,"Hz");
	ChannelMeasurement deviationMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.rmsLabel,unit);
	ChannelMeasurement dutyCycleMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.dutyLabel,"",percentFormatter);
	ChannelMeasurement periodMeasure = new ChannelMeasurement(50,this, ChannelMeasurement.periodLabel,"s");
	ChannelMeasurement highStateMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.posWidthLabel, "s");
	ChannelMeasurement lowStateMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.negWidthLabel, "s");
	
	ChannelMeasurement topLevelMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.highLabel,unit);
	ChannelMeasurement baseLevelMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.lowLabel,unit);
	ChannelMeasurement levelSpanMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.amplitudeLabel,unit);
	ChannelMeasurement overshootMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.posOvershootLabel,"",percentFormatter);
	ChannelMeasurement undershootMeasure = new ChannelMeasurement(50, this, ChannelMeasurement.negOvershootLabel,"",percentFormatter);
	ChannelMeasurement highPulseWidth= new ChannelMeasurement(50, this, ChannelMeasurement.riseTimeLabel,"s");
	ChannelMeasurement lowPulseWidth= new ChannelMeasurement(50,this, ChannelMeasurement.fallTimeLabel,"s");
	
	
	/**
	 * Filled by initMeasurements in a fixed order; the initial capacity only sizes the list.
	 */
	ArrayList<ChannelMeasurement> measurements = new ArrayList<ChannelMeasurement>(8);
	/**
	 * Traces reachable from this one; dependsOn walks them recursively.
	 */
	public ArrayList<Trace> dependents;
	public void addDependency(Trace trace){
		dependents.add(trace);
	}
	static int traceCount;
	/**
	 * -1 disables fixed math; 0 to 3 select add, subtract, multiply and divide of operandA by
	 * operandB, scaled by gain.
	 */
	int mathOperation=-1;
	
	/**
	 * Computes a math trace from its operands, or, for a plain channel, only refreshes the min/max
	 * of the signal already set.
	 */
	private void updateSignal(){
		
		if(mathEngine!=null){
			// The expression path builds a fresh Signal each call and does not apply gain.
			signal=new Signal();
			signal.timeStep = operandA.signal.timeStep;
			int n=operandA.signal.samples.length;
			signal.samples=new float[n];
			signal.writeIndex = operandA.signal.writeIndex;
			float maxResult=-10000, minResult=10000;
			org.mariuszgromada.math.mxparser.Argument chA = new org.mariuszgromada.math.mxparser.Argument("CH1");
			org.mariuszgromada.math.mxparser.Argument chB=new org.mariuszgromada.math.mxparser.Argument("CH2");
			// Clears earlier bindings so the expression sees only the two new arguments updated in
			// the loop.
			mathEngine.removeAllArguments();
			mathEngine.addArguments(new org.mariuszgromada.math.mxparser.Argument[]{chA,chB});
			for(int i=0;i<n;i++){
				chA.setArgumentValue(operandA.signal.samples[i]);
				chB.setArgumentValue(operandB.signal.samples[i]);
				float result=(float)mathEngine.calculate();
				signal.samples[i]=result;
				if(result>maxResult){
					maxResult=result;
				}
				
				if(result<minResult){
					minResult=result;
				}
			}
			signal.updateMinMax();
			return;
		}
		
		if(mathOperation>=0 && operandA != null && operandB!=null){
			
			// If an operand has lost its signal, the links are dropped and the renderer is asked
			// to highlight this channel; this trace's signal stays unchanged.
			if(operandA.signal == null || operandB.signal==null){
				operandA=operandB=null;
				renderer.highlightChannel(this);
				return;
			}
			
			int n=operandA.signal.samples.length;

			// The sample array is reused while the operand length stays the same.
			if(signal == null || signal.samples.length != operandA.signal.samples.length){
				signal = new Signal();
				signal.samples = new float[n];
				
			}
			
			signal.timeStep = operandA.signal.timeStep;
			signal.writeIndex = operandA.signal.writeIndex;
			switch(mathOperation){
			case 0:
				for(int i=0;i<n;i++)
					signal.samples[i] = (operandA.signal.samples[i] + operandB.signal.samples[i])*gain;
				break;
			case 1:
				for(int i=0;i<n;i++)
					signal.samples[i]=(operandA.signal.samples[i]-operandB.signal.samples[i])*gain;
				break;
			case 2:
				for(int i=0;i<n;i++)
					signal.samples[i]=(operandA.signal.samples[i]*operandB.signal.samples[i])*gain;
				break;
			case 3:
				for(int i=0;i<n;i++)
					signal.samples[i]=(operandA.signal.samples[i]/operandB.signal.samples[i])*gain;
				
			}
		}
		
		signal.updateMinMax();
	}
	
	/**
	 * Sample count per amplitude bin, spread over [minValue, maxValue].
	 */
	public int[] histogram=new int[4096];
	/**
	 * Value span of one bin, (max-min)/4095.
	 */
	float histogramBinWidth=0f;
	/**
	 * Estimates base and top levels as the most common values in the lower and upper halves of the
	 * amplitude histogram. It then records them with their span and with the overshoot and
	 * undershoot beyond them, as percentages of the span.
	 */
	private void computeLevels(){
		for(int i=0;i<histogram.length;i++){
			histogram[i]=0;
		}
		
		int idx,peakIdx=0,peak=0;
		float baseLevel,topLevel;
		
		// A flat signal would make the bin scale divide by zero; its levels are the constant value
		// and its span and overshoots are 0.
		if(maxValue==minValue){
			baseLevelMeasure.addSample(minValue);
			topLevelMeasure.addSample(maxValue);
			levelSpanMeasure.addSample(maxValue-minValue);
			overshootMeasure.addSample(0);
			undershootMeasure.addSample(0);
			return;
		}
		
		float scale = (histogram.length-1)/(maxValue-minValue);
		histogramBinWidth=1/scale;
		for(int i=0;i<signal.samples.length;i++){
			// Rounds to the nearest bin: min 0, max 4.095 gives scale 1000, so a value of 2.0
			// lands in bin 2000; max lands in the last bin.
			idx=(int) (0.5+(signal.samples[i]-minValue)*scale);
			histogram[idx]++;
		}
		
		// most frequent value in the lower half is the base level, in the upper half the top level
		peak=0;
		for(int i=0;i<histogram.length/2;i++){
			if(histogram[i]>peak){
				peak=histogram[i];
				peakIdx=i;
			}
		}
		// If no lower bin beats 0, peakIdx stays 0 and the base level is minValue; likewise the
		// top level falls back to the last bin.
		baseLevel=peakIdx/scale+minValue;
		peak=0;
		peakIdx=histogram.length-1;
		
	
		for(int i=histogram.length/2;i<histogram.length;i++){
			if(histogram[i]>peak){
				peak=histogram[i];
				peakIdx=i;
			}
		}
	
		topLevel=peakIdx/scale+minValue;
	
		baseLevelMeasure.addSample(baseLevel);
		topLevelMeasure.addSample(topLevel);
		levelSpanMeasure.addSample(topLevel-baseLevel);
	
		// Example: base 0, top 5, max 5.5 gives an overshoot of 10%.
		overshootMeasure.addSample(100*(maxValue-topLevel)/(topLevel-baseLevel));
		undershootMeasure.addSample(100*(baseLevel-minValue)/(topLevel-baseLevel));
		
		
	}

	Random random = new Random();
	
	
	public void setColor(RgbaColor value){
		color=value;
		// Alternate colour at 75% brightness: (0.8, 0.4, 0) becomes (0.6, 0.3, 0).
		altColor = new RgbaColor(value.red*0.75f,value.green*0.75f,value.blue*0.75f);
	}
	
	public void setBuffer(TraceBuffer value){
		traceBuffer = value;
	}
	
	HistogramBuffer histogramBuffer=null;
	public boolean histogramEnabled = false;
	public static RgbaColor[] traceColors = {new RgbaColor(0.7f,0.1f,0.1f),new RgbaColor(0.7f,0.7f,0.1f), new RgbaColor(0.1f,0.7f,0.7f), new RgbaColor(0.7f,0.1f,0.7f)};
	/**
	 * palette must be assigned before the first trace is built, since nextColor reads its length.
	 * The default name and colour use traceCount before it is incremented.
	 */
	public Trace(OscilloscopeRenderer renderer){
		setColor(nextColor());
		name += traceCount;
		this.renderer = renderer;
		dependents = new ArrayList<Trace>();
		
		initMeasurements();
		traceCount++;
	}

	private void initMeasurements(){
		measurements.add(maxMeasure);
		measurements.add(minMeasure);
		measurements.add(peakToPeakMeasure);
		measurements.add(averageMeasure);
		measurements.add(meanMeasure);
		measurements.add(frequencyMeasure);
		measurements.add(periodMeasure);
		measurements.add(deviationMeasure);
		measurements.add(dutyCycleMeasure);
		measurements.add(topLevelMeasure);
		measurements.add(baseLevelMeasure);
		
		measurements.add(levelSpanMeasure);
		measurements.add(highStateMeasure);
		measurements.add(lowStateMeasure);
		measurements.add(overshootMeasure);
		measurements.add(undershootMeasure);
		
		measurements.add(highPulseWidth);
		measurements.add(lowPulseWidth);
	}


	
	public static RgbaColor nextPaletteColor(){
		// Unlike nextColor, this wraps with a modulo and leaves traceCount unchanged.
		return new RgbaColor(palette[traceCount%palette.length]);
	}
	
	public static String createMathName(){
		// traceCount-1 is the number the newest constructor appended to its default name, even
		// after nextColor has reset the count.
		return "Math "+(Trace.traceCount-1);
	}
	
	public static float getVerticalScroll() {
		float value = pendingVerticalScroll;
		
		// Values within 0.1 of zero snap to zero so small residual drags do not move the view.
		if(Math.abs(value)<0.1f)
			value=0f;
		return value;
	}
	
	public static float getHorizontalScale(){
		return horizontalScale;
	}
	
	public static void setHorizontalScale(float value){
		horizontalScale=value;
		baseHorizontalScale = value;
	}
	
	public float getGain(){
		return gain;
	}
	
	/**
	 * Horizontal drag in world units: one division (aspectRatio) to the right halves the time per
	 * division, to the left doubles it, within [minHorizontalScale, 5]. The base scale moves by the
	 * same factor, so a pinch in progress keeps its own factor.
	 */
	public static void scaleTime(float amount){
		// Example: aspectRatio 1.5 and a drag of 1.5 give 2^-1, halving the time per division.
		float factor=(float)Math.pow(2,-amount/aspectRatio);
		// Shrinks the factor so the product lands exactly on the limit rather than rejecting the
		// drag.
		if(horizontalScale*factor<minHorizontalScale)
			factor=minHorizontalScale/horizontalScale;
		if(horizontalScale*factor>5)
			factor=5/horizontalScale;
		horizontalScale*=factor;
		baseHorizontalScale*=factor;
	}
	
	/**
	 * Number of signals that pushSignal averages.
	 */
	public static void setWindow(int size){
		historyDepth=size;
	}
	
	public static void setScrollDelta(float delta){
		scrollDelta=delta;
	}
	
	public void setEnabled(boolean value){
		enabled=value;
		// A trace being disabled can no longer stay selected.
		if(selectedTrace==this){
			selectedTrace=null;
		}
		renderer.redraw();
	}
	
	public static float getHorizontalScroll(){
		// Includes the shift of a zoom in progress, which commitPending later adds to
		// pendingScroll.
		float value = pendingScroll+scrollDelta;
		
		if(Math.abs(value)<0.1f)
			value=0f;
		
		return value;
	}
	
	public static void setHorizontalScroll(float value){
		pendingScroll = value;
	}
	
	public boolean dependsOn(Trace trace){
		// True when trace is this one or is reached through any chain of dependents.
		if(trace==this)
			return true;
		if(dependents.size()==0)
			return false;
		
		for(Trace dependent:dependents){
			if(dependent.dependsOn(trace))
				return true;
		}
		
		return false;
	
	}
	
	public String getModeName(){
		return modeNames[modeIndex];
	}
	
	public void draw(GL10 gl){
		
		if(!isVisible())
			return;
		
		if(traceBuffer==null)
			return;
		
		gl.glPushMatrix();
		// Scaling by the reciprocal scales turns samples into divisions. The translation is
		// multiplied by displayScale, so on screen the offset is in divisions whatever the scale.
		float hScale = getHorizontalScale();
		
		gl.glScalef(1/hScale,1/getDisplayScale(), 1); 
		gl.glTranslatef(0, getVerticalOffset()*displayScale, 0);
		if(emphasized){
			gl.glLineWidth(lineWidth+2);
			gl.glPointSize(lineWidth+2);
		}
		else{
			gl.glLineWidth(lineWidth);
			gl.glPointSize(lineWidth);
		}
		if(altColorActive)
			gl.glColor4f(altColor.red, altColor.green, altColor.blue, altColor.alpha);
		else
			gl.glColor4f(color.red,color.green,color.blue,color.alpha);
		// Selection overrides the emphasized width and the alternate colour set above.
		if(selectedTrace == this){
			gl.glLineWidth(highlightLineWidth);
			gl.glPointSize(highlightLineWidth);
			gl.glColor4f(color.red*1.2f, color.green*1.2f,color.blue*1.2f,color.alpha);
		}
		
		
		if(persistCount > 1){
			synchronized(bufferHistory){
				float alpha=1f;
				// Each older buffer is drawn fainter: persistCount 4 gives steps of 0.225, so
				// alpha 0.775, then 0.55, and so on.
				float alphaDelta = 1f/persistCount*0.9f;
				for(TraceBuffer b:bufferHistory){
					alpha-=alphaDelta;
					gl.glColor4f(color.red, color.green, color.blue, alpha);
					b.drawWithGap(gl, b.offset);
					
				}
			}
		}
				
		// The live buffer is drawn last, on top of the persisted ones, with its gap at the current
		// write index.
		traceBuffer.drawWithGap(gl, signal.writeIndex);
		
		gl.glPopMatrix();
	
	}
	
	public void setSignal(Signal value){
		signal=value;
	}
	
	public void setName(String value){
		name=value;
	}
	
	public void setVerticalOffset(float value){
		verticalOffset=value;
	}
	
	
	public void addOffset(float offset){
		verticalOffset+=offset;
	}
	
	public boolean isVisible(){
		// While the shared emphasized flag is on, each trace's emphasizedVisible decides
		// visibility instead of enabled.
		if(emphasized)
			return emphasizedVisible;
		return enabled;
	}
	public void drawSpectrum(GL10 gl){
		
		if(!enabled)
			return;
		if(spectrumTrace == null)
			return;
		
		if(signal == null)
			return;
		
		gl.glPushMatrix();
		// The spectrum uses the shared verticalScale and vertical scroll rather than this trace's
		// scale and offset.
		gl.glScalef(1,1/verticalScale,1); 
		gl.glTranslatef(0, getVerticalScroll()*verticalScale, 0);
		
			gl.glLineWidth(2.0f);
			gl.glPointSize(2.0f);
			gl.glColor4f(color.red,color.green,color.blue,color.alpha);
			if(highlightedTrace == this){
				gl.glLineWidth(4f);
				gl.glColor4f(color.red*1.2f, color.green*1.2f,color.blue*1.2f,color.alpha);
			}
		
			spectrumTrace.drawWithGap(gl, 0);
		gl.glPopMatrix();

	}
	
	/**
	 * Value of the signal at the given time relative to the trigger point, NaN outside the signal.
	 */
	public float getValueAt(float time){
		if(signal==null)
			return Float.NaN;
		if(signal.samples==null)
			return Float.NaN;
		
		float start = -Signal.lastTimeStep*Signal.triggerIndex;
		if(time < Signal.lastTimeStep*(signal.samples.length-Signal.triggerIndex) && time > start){
			int index;
			if(time>0)
				index = Signal.triggerIndex+(int)(time/signal.timeStep);
			else
				index = Signal.triggerIndex-(int)(-time/signal.timeStep)-1;
			
			if(linearInterpolate){
				// The last sample has no right neighbour, so it yields NaN when interpolating.
				if(index<signal.samples.length-1 && index>=0){
					float y0=signal.samples[index];
					int next=index+1;
					float y1=signal.samples[next];
					return interpolate(start+signal.timeStep*index, start+signal.timeStep*next, y0, y1, time);
				}
				return Float.NaN;
			}
			return signal.samples[index];
		}
		return Float.NaN;
	}

	
	public void clampScale() {
		// Direct clamp to the same limits zoom applies, without changing the base scale.
		if(displayScale<minVerticalScaleFactor*gain){
			displayScale=(minVerticalScaleFactor*gain);
			}
		if(displayScale>gain*20){
			displayScale=(gain*20);
		}
		
		}
	
	public void setGain(float value) {
		gain = value;
	}
	
	public String getName(){
		return name;
	}
	
	@Override
	public String toString(){
		return name;
	}
	
	public float getDisplayScale(){
		return displayScale;
	}
	
	/**
	 * Ends a gesture: the current scales become the new bases and pending offset and scroll are
	 * folded in and zeroed. Later zoom factors then apply from this state.
	 */
	public void commitPending(){
		baseHorizontalScale = horizontalScale;
		baseScale = displayScale;
		verticalOffset += pendingOffset;
		pendingOffset=0f;
		pendingScroll+=scrollDelta;
		scrollDelta=0;
	}
	
	
	/**
	 * Vertical offset including the pending offset; values close to zero snap to zero.
	 * @return float
	 */
	public float getVerticalOffset(){
		float value = verticalOffset+pendingOffset;
		
		if(Math.abs(value)<0.1f)
			value=0f;
		return value;
	}
	
	public RgbaColor nextColor(){
		// Wraps the shared count to 0, so later default names also restart their numbering.
		if(traceCount>=palette.length)
			traceCount=0;
		
		return new RgbaColor(Trace.palette[traceCount]);
	}

	public TraceBuffer getBuffer() {
		return traceBuffer;
	}
	
	public Signal getSignal(){
		return signal;
	}
	
	/**
	 * Order matters: the signal is rebuilt and DC-corrected before buffers and spectrum are built
	 * from it.
	 */
	public void update(){
		updateSignal();
		removeDcOffset();
		
		if(persistCount > 1){
			synchronized(this.bufferHistory){
				TraceBuffer b=null;
				// Trims history to persistCount, keeping the last removed buffer to reuse. Once
				// full, the list holds persistCount+1 entries after the add below.
				while(bufferHistory.size()>persistCount){
					b=bufferHistory.get(bufferHistory.size()-1);
					bufferHistory.remove(b);
				}
				// Setting b, possibly null, detaches the current buffer, which is already in the
				// history. updateBuffers then refills a recycled buffer or creates a new one
				// instead of overwriting a persisted frame.
				setBuffer(b);
				updateBuffers();
				bufferHistory.add(0,getBuffer());
			}
		}
		else{
			updateBuffers();
		}
		
		if(fftEnabled){
			// The spectrum is computed into the signal before updateSpectrum builds its vertices.
			Utils.computeSpectrum(signal);
			updateSpectrum();
		}
		
		lastUpdateMillis=System.currentTimeMillis();
	}
	
	public void swapColors(){
		previousColor = color;
		color = altColor;
	}
	
	public RgbaColor getColor(){
		return color;
	}
	
	public void pushSignal(Signal s){
		// The very first signal is not stored in signalHistory, so the first average covers only
		// the second capture.
		if(this.signal == null){
			setSignal(s);
			}
	else if(historyDepth == 1){
			setSignal(s);
			}
		else{
			// A change of time step or length makes old captures incompatible, so history restarts
			// with s alone.
			if(s.timeStep!=this.signal.timeStep || s.samples.length != this.signal.samples.length){
			signalHistory.clear();
			bufferHistory.clear();
			signalHistory.add(0,s);
			}
			else{
				signalHistory.add(0,s);
				if(signalHistory.size()>historyDepth){
					signalHistory.remove(signalHistory.size()-1);
				}
			}
			
			lastSignalStep = Signal.lastTimeStep;
			// The average takes the time step and sample count of s, which every stored signal
			// shares. factor is at least 1 because s was just added.
			Signal average = new Signal(s.samples.length, s.timeStep, Signal.triggerIndex );
		float factor= signalHistory.size();
			for(int j=0;j<s.samples.length;j++){
			float value=0;
				// Per-sample mean over the stored captures: values 1, 2 and 3 at one index average
				// to 2.
				for(int k=0;k<signalHistory.size();k++){
				value+= signalHistory.get(k).samples[j];
			}
			average.samples[j]=value/factor;
			}
			average.updateMinMax();
			
			setSignal(average);
		}
	}
	
	public RgbaColor getAltColor(){
			return altColor;
		}
	
	public String getUnit(){
		return unit;
	}
	
	/**
	 * The measurements in the trace's unit take the new unit; time, frequency and percent ones keep
	 * theirs.
	 */
	public void setUnit(String value){
		unit=value;
		averageMeasure.setFormat(unit);
		peakToPeakMeasure.setFormat(unit);
		minMeasure.setFormat(unit);
		maxMeasure.setFormat(unit);
		meanMeasure.setFormat(unit);
		deviationMeasure.setFormat(unit);
		topLevelMeasure.setFormat(unit);
		baseLevelMeasure.setFormat(unit);
		levelSpanMeasure.setFormat(unit);
	}
	
	public void setDisplayScale(float value){
		displayScale = value;
		// Also resets the base so the next zoom starts from this value.
		baseScale = value;
	}
	
	public float getDcOffset(){
		// Reports the removed DC offset only in AC mode.
		return modeIndex==1?signal.dcOffset:0;
	}
	
	/**
	 * Derives period, duty cycle, RMS, on and off times and averages from the current signal and
	 * feeds them to their measurements. It runs updateRange and computeLevels first because the
	 * thresholds and pulse timing depend on them.
	 */
	void measure() {
		updateRange();
		mean=0f;
		period=0f;
		deviation=0f;
		dutyCycle=0f;
		
		computeLevels();

		// Crossing thresholds at 70% and 30% of the range: min 0, max 10 gives 7 and 3.
		float highThreshold=maxValue*0.7f+minValue*0.3f;
		float lowThreshold=maxValue*0.3f+minValue*0.7f;
		float[] count={0f,0f};
		
		ArrayList<Integer> indices = new ArrayList<Integer>();
		
		if(signal.samples.length>0){
			// collect alternating threshold crossings, walking backwards from the newest sample
			boolean isHigh=false;
			int n=0;
			// Walks backwards from the newest sample. After the first crossing of either kind,
			// only the opposite kind is accepted, so the indices alternate and decrease.
			for(int i=signal.samples.length-1;i > 0;i--){
				if(n==0){
					if(signal.samples[i]>=highThreshold && signal.samples[i-1]<highThreshold){
						indices.add(i);
						n++;
						isHigh=true;
					}
					else if(signal.samples[i]<=lowThreshold && signal.samples[i-1]>lowThreshold){
						indices.add(i);
						n++;
						isHigh=false;
					}
				}
				else{
					if(isHigh){
						if(signal.samples[i]<=lowThreshold && signal.samples[i-1]>lowThreshold){
							indices.add(i);
							n++;
							isHigh=false;
						}
					}
					else if(!isHigh){
						if(signal.samples[i]>=highThreshold && signal.samples[i-1]<highThreshold){
							indices.add(i);
							n++;
							isHigh=true;
						}
					}
				}
			}
			
			for(int i=0;i<signal.samples.length;i++){
				average+=signal.samples[i];
			}
			average/=(float)signal.samples.length;
		}
		
		float onTime=Float.NaN,offTime=Float.NaN;
		
		// Three alternating crossings are needed to bound one full period.
		if(indices.size()>=3){
			ArrayList<IndexSpan> spans=new ArrayList<IndexSpan>();
			for(int i=0;i<indices.size()-2;i++){
				// Crossings i and i+2 share a direction, so each span is one period; from is the
				// later index.
				spans.add(new IndexSpan(indices.get(i),indices.get(i+2)));
			}
			Collections.sort(spans);
			// The median-length span resists glitches that shorten or lengthen single periods.
			IndexSpan span=spans.get(spans.size()/2);
			period=span.length*signal.timeStep;
			
			for(int i=span.to;i<span.from;i++){
				mean+=signal.samples[i];
			}
			
			mean/=(float)span.length;
			
			for(int i=span.to;i<span.from;i++){
				// Duty cycle counts samples at or above the period mean: 50 of 100 gives 50%.
				if(signal.samples[i]>=mean){
					count[0]++;
				}
				else
					count[1]++;
				deviation+=Math.pow(signal.samples[i]-mean, 2);
			}
			dutyCycle=count[0]/(count[0]+count[1])*100;
			onTime = count[0]/(count[0]+count[1])*period;
			offTime=count[1]/(count[0]+count[1])*period;
			deviation/=(float)span.length;
			// Variance plus mean squared gives the mean square, so the root is the RMS: a 0/10
			// square wave at 50% gives sqrt(25+25), about 7.07.
			deviation+=mean*mean;
			deviation = (float)Math.sqrt(deviation);
			
			// Pulse timing runs only when a period was found, using the levels computeLevels just
			// recorded.
			measurePulseWidths(0,signal.samples.length);
		}
		else{
			mean=Float.NaN;
			period=Float.NaN;
			deviation=Float.NaN;
			dutyCycle=Float.NaN;
			offTime=Float.NaN;
		}
		
		// Average over every sample, unlike mean, which covers only the median period.
		average=0f;
		for(int i=0;i<signal.samples.length;i++){
			average+=signal.samples[i];
		}
		average/=(float)signal.samples.length;
		averageMeasure.addSample(average);
		minMeasure.addSample(minValue);
		maxMeasure.addSample(maxValue);
		meanMeasure.addSample(mean);
		// With fewer than three crossings, period is NaN, so the frequency is NaN as well.
		frequencyMeasure.addSample(1/period);
		deviationMeasure.addSample(deviation);
		periodMeasure.addSample(period);
		dutyCycleMeasure.addSample(dutyCycle);
		peakToPeakMeasure.addSample(maxValue-minValue);
		highStateMeasure.addSample(onTime);
		lowStateMeasure.addSample(offTime);
		
	}

	public void updateBuffers() {
		// The buffer is created once and refreshed in place afterwards.
		if(traceBuffer!=null)
			traceBuffer.update(signal);
		else
			traceBuffer=new TraceBuffer(signal);
		// Each buffer keeps its own write index, so persisted buffers redraw with their own gap in
		// draw.
		traceBuffer.offset = signal.writeIndex;
		
		if(histogramEnabled){
			if(histogramBuffer!=null)
				histogramBuffer.update(this);
			else{
				histogramBuffer=new HistogramBuffer(this);
			}
		}
	}
	
	public void updateSpectrum(){
		// Nothing is built until the FFT grid has bounds.
		if(FftGrid.bounds==null)
			return;
		
		if(spectrumTrace != null){
			// A spectrum trace without vertices is replaced rather than updated.
			if(spectrumTrace.vertices != null)
				spectrumTrace.update(signal);
			else
				spectrumTrace = new FftSpectrumTrace(signal);
		}
		else
			spectrumTrace = new FftSpectrumTrace(signal);
	}

	
	public void setPendingOffset(float offset) {
		pendingOffset =offset ;
	}
	
	/**
	 * Pair of crossing indices one period apart; sorting orders spans by length, shortest first.
	 */
	class IndexSpan implements Comparable{
		int from,to, length;
		public IndexSpan(int from, int to){
			this.from = from;
			this.to = to;
			// abs keeps the length positive although from is the higher index.
			length=Math.abs(from-to);
		}
		
		public int compareLength(IndexSpan other){
			return length-other.length;
		}
		@Override
		public int compareTo(Object arg0) {
			return compareLength((IndexSpan)arg0);
		}
		
		
	}
	
}
