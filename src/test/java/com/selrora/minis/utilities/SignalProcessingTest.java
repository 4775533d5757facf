/*
 * Checks two signal utilities on short synthetic signals. Utils.computeSpectrum must store per-bin
 * magnitudes in dB in the signal's lookupTable. SincResampler must upsample while passing the
 * original samples through exactly and reproducing the sine between them.
 */
package com.selrora.minis.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrora.minis.oscilloscope.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalProcessingTest {

    @Test
    public void spectrumGivesDcBinsAndNyquistInDb() {
        Signal s = new Signal(8, 1e-3f, 4);
        // DC 0.5, a cosine of amplitude 1 at bin 1, and 0.25 alternating at Nyquist (bin 4)
        for (int i = 0; i < 8; i++)
            s.samples[i] = (float) (0.5 + Math.cos(2 * Math.PI * i / 8) + (i % 2 == 0 ? 0.25 : -0.25));
        Utils.computeSpectrum(s);
        // Eight samples give bins 0 to 4, that is 8/2 + 1.
        assertEquals(5, s.lookupTable.length);
        // DC 0.5 gives about -6.02 dB, the cosine of amplitude 1 gives 0 dB, bin 2 is empty and so
        // falls far below, and the 0.25 Nyquist term gives about -12.04 dB.
        assertEquals(20 * Math.log10(0.5), s.lookupTable[0], 1e-4);
        assertEquals(0, s.lookupTable[1], 1e-4);
        assertTrue(s.lookupTable[2] < -100);
        assertEquals(20 * Math.log10(0.25), s.lookupTable[4], 1e-4);
    }

    @Test
    public void sincResamplingKeepsTheSamplesAndFillsBetweenThem() {
        Signal in = new Signal(64, 1e-3f, 32);
        for (int i = 0; i < 64; i++)
            in.samples[i] = (float) Math.sin(2 * Math.PI * i / 16);
        Signal out = SincResampler.resample(in, 10, 20); // as PacketDecoder calls it
        // The factor of 10 turns 64 samples into 640 and divides the time step from 1e-3 to 1e-4.
        assertEquals(640, out.samples.length);
        assertEquals(1e-4f, out.timeStep, 1e-10);
        for (int n = 0; n < 640; n++) {
            // Every tenth output sample lands on an input sample. The input period of 16 samples
            // becomes an output period of 160 samples.
            if (n % 10 == 0)
                assertEquals(in.samples[n / 10], out.samples[n], 1e-4);
            else if (n >= 100 && n < 540) // a full window away from both ends
                assertEquals("at " + n, Math.sin(2 * Math.PI * n / 160), out.samples[n], 0.05);
        }
        assertEquals(1, out.maxSample, 0.05);
    }
}
