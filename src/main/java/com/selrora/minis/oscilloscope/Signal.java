package com.selrora.minis.oscilloscope;

import android.util.Log;

import com.selrora.minis.utilities.Utils;

import java.util.Arrays;

/**
 * A Signal stores an array of float data points and the time period between
 * them, such as an audio input stream.
 */

public class Signal {
	public float[] samples;
    /**
     * The static fields are shared by every Signal. The constructor and append overwrite them, so
     * the most recent signal sets them.
     */
    public static float lastTimeStep;
    float lastWindow;
    public static  float timeBase;
	public static int sampleCount = 1;
	public float[] lookupTable = null;
	public static int triggerIndex = -1;
	public float timeStep;
	public float maxSample = 1.0f;
	public float minSample = -1.0f;
	public float lastSample = 0;
	public static float windowSpan = 0;	
	public int writeIndex = 0;
	private boolean interpolate = false;
	float dcOffset = 0;
	public static boolean dcOffsetDisabled = false;
	// Full-scale value of each channel in the last sample packet.
	public static float ch1SignalMax, ch2SignalMax;
	
	public Signal() {
	}
	public Signal(int count, float timeStep, int triggerIndex) {
		samples = new float[count];
		sampleCount = count;
		Signal.lastTimeStep = timeStep;
		this.timeStep = timeStep;
		Signal.triggerIndex = triggerIndex;
	}

	public float valueAtTime(float time) {
		if (lookupTable == null)
			return Float.NaN;
		// The lookup table is sized to the next power of two of the sample count. The argument is
		// compared against Nyquist and divided by the bin width, so it acts as a frequency.
		// Example: a timeStep of 1/48000 with 1000 samples gives size 1024 and bin width 46.875,
		// so an argument of 1000 maps to index 21.
		int sampleCount = Utils.nextPowerOfTwo(samples.length);
		
		float samplingFreq = 1.0f/this.timeStep;
		float nyquistFreq = samplingFreq/2;
		float step = samplingFreq / sampleCount;
		if (time > nyquistFreq || time < 0) { // Nyquist freq is the maximum
			return Float.NaN;
		}
	
		int index = (int)(time / step); // Equivalent to lookup table index 
		
		if (index < 0)
			index = 0;
		if (! interpolate)
			return lookupTable[index];
		else {
			if (index > sampleCount)
				return Float.NaN;
			else if (index == sampleCount - 1)
				return lookupTable[index];
			else {
				float x1 = 0 + index*0;
				float x2 = 0 + (index+1)*0;
				// TODO: this interpolation is not working. 
				return logInterpolate(x1, x2, lookupTable[index], lookupTable[index+1], time);
			}
		}
    }
	float logInterpolate(float x1, float x2, float y1, float y2, float x) {
		return (float)(y1 + (Math.log10(x - x1)/ Math.log10(x2 - x1)) * (y2-y1));
	}
	/**
	 * Returns the time of a sample index relative to the trigger point.
	 */
	public float timeAt(int f) {
		// Example: timeStep 0.001, triggerIndex 100 and f 150 give 0.05. Indices before the
		// trigger give negative times.
		float time = timeStep * (float)(f - Signal.triggerIndex);
		return time;
	}
	public void updateMinMax() {
		// On an empty array the bounds stay at -100000 and 10000.
		float newMax = -100000;
		float newMin = 10000;
		for (int i = 0; i < samples.length; i++) {
			if (samples[i] > newMax)
				newMax = samples[i];
			if (samples[i] < newMin)
				newMin = samples[i];			
		}
		maxSample = newMax;
		minSample = newMin;
	}
	/**
	 * Append a signal onto this one. The appended
	 * signal is merged into the array at writeIndex,
	 * wrapping around at the end of the array.
	 */
	public void append(Signal s) {
		// A new sample period or time per division discards the buffer and sizes it for ten
		// divisions. For example, 0.01 s/div at a timeStep of 0.001 gives 100 samples.
		if (timeStep != s.timeStep || lastWindow != Trace.getHorizontalScale()) {
			samples = new float[(int)(Trace.getHorizontalScale() *10 / s.timeStep)];
			writeIndex = 0;
			timeStep = s.timeStep;
			lastWindow = Trace.getHorizontalScale();
			Signal.sampleCount = samples.length;
		}
		Signal.lastTimeStep = s.timeStep;
		// Of a block longer than the whole buffer only its newest samples fit. They go where
		// writing the whole block around the ring would leave them: length 100, writeIndex 90 and
		// 250 incoming keep the last 100 from index 40 on, wrapping, and leave writeIndex at 40.
		int skip = s.samples.length - samples.length;
		if (skip > 0 && samples.length > 0) {
			writeIndex = (writeIndex + skip) % samples.length;
			s.samples = Arrays.copyOfRange(s.samples, skip, s.samples.length);
		}
		// A block that passes the end is split and wraps to the start. For example, length 100,
		// writeIndex 90 and 25 incoming put 10 at the end and 15 at the start, leaving writeIndex
		// at 15.
		if (s.samples.length > samples.length - writeIndex) {
			try {
				System.arraycopy(s.samples,  0, samples, writeIndex, samples.length - writeIndex);
				System.arraycopy(s.samples, samples.length - writeIndex, samples, 0, s.samples.length - (samples.length - writeIndex));
				writeIndex = s.samples.length - (samples.length - writeIndex);
			} catch (Exception e) {
				Log.e("Signal", "ERROR");
				e.printStackTrace();
				samples = new float[(int) (Trace.getHorizontalScale() * 10 / s.timeStep)];
				writeIndex = 0;
			} 
		} else {
			System.arraycopy(s.samples, 0, samples, writeIndex, s.samples.length);
			writeIndex += s.samples.length;
		}
		// The incoming block must be non-empty.
		lastSample = s.samples[s.samples.length-1];
	}
	/**
	 * Return the frequency based on a given index in the FFT resolved sample array.
	 */
	public float frequencyAt(int f) {
		// Example: a timeStep of 1/48000 with 1000 samples pads to 1024, so bin 5 is 234.375 Hz.
		return  (1.0f / timeStep)*(float)f / (float)Utils.nextPowerOfTwo(samples.length);
	}
	public void removeDcOffset() {
		float average = 0.0f;
		// When disabled, samples are left untouched and dcOffset becomes 0. An empty array gives
		// an average of NaN.
		if (! dcOffsetDisabled) {
			for (int i = 0; i < samples.length; i++)
				average += samples[i];
			average /= samples.length;
			for (int i = 0; i < samples.length; i++) 
				samples[i]= samples[i] - average;
			maxSample -= average;
			minSample -= average;
		}
		
		dcOffset = average;
	}}
