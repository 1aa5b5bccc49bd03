/*
 * Checks the transform against a cosine whose spectrum is known exactly.
 */
package com.solvono.distquake;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FftTest extends TestSdks {

    /** A cosine of 5 cycles in 64 samples puts n/2 in bins 5 and 59 and nothing elsewhere. */
    @Test
    public void pureToneFillsItsBin() {
        double[] real = new double[64];
        double[] imaginary = new double[64];
        // The 0.3 offset becomes the angle of bin 5, read back with atan2, while bin 59 carries
        // -0.3; 1e-9 leaves room for rounding in the twiddle factors.
        for (int i = 0; i < 64; i++) real[i] = Math.cos(2 * Math.PI * 5 * i / 64 + 0.3);
        new Fft(64).transform(real, imaginary);
        for (int k = 0; k < 64; k++) {
            double magnitude = Math.hypot(real[k], imaginary[k]);
            assertEquals("bin " + k, k == 5 || k == 59 ? 32 : 0, magnitude, 1e-9);
        }
        assertEquals(0.3, Math.atan2(imaginary[5], real[5]), 1e-9);
    }
}
