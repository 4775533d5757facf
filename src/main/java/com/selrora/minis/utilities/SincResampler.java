/*
 * Upsamples a Signal by an integer factor using sinc interpolation over a limited neighbourhood of
 * input samples. The result has factor times as many samples at the time step divided by that
 * factor.
 */
package com.selrora.minis.utilities;

import com.selrora.minis.oscilloscope.Signal;

public class SincResampler {

    public static float sinc(float x) {
        // Uses the limit at zero, where sin(πx)/πx would be 0/0.
        if (x == 0.0f) return 1.0f;
        float piX = (float) Math.PI * x;
        return (float) Math.sin(piX) / piX;
    }

    public static int defaultOversample = 10;

    public static Signal resample(Signal signal, int oversampleFactor, int windowSize) {
        int inLength = signal.samples.length;
        int outLength = inLength * oversampleFactor;

        Signal output = new Signal(outLength, signal.timeStep / oversampleFactor, Signal.triggerIndex);
        float ts = signal.timeStep;

        for (int n = 0; n < outLength; n++) {
            float outSample = 0f;

            // Time of output sample
            float t = (n * ts) / oversampleFactor;

            // Nearest sample index
            int i0 = n / oversampleFactor;

            // Convolve with windowed sinc
            int start = i0 - windowSize / 2;
            // With windowSize 8 and i0 = 2, indices 0 through 5 are used, since start is raised
            // from -2 and end is exclusive.
            int end = i0 + windowSize / 2;

            // Clamp to valid range
            if (start < 0) start = 0;
            if (end > inLength) end = inLength;

            for (int i = start; i < end; i++) {
                // When n is a multiple of the factor every offset is whole, so all terms but x = 0
                // vanish and the input sample is reproduced.
                float x = (t - (i * ts)) / ts; // time offset in sample units
                outSample += signal.samples[i] * sinc(x);
            }

            output.samples[n] = outSample;
        }
        output.updateMinMax();

        return output;
    }
}
