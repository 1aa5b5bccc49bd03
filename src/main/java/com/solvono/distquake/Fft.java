/*
 * Computes an unscaled forward discrete Fourier transform in place, with a negative exponent, for
 * a length fixed at construction. The constructor builds the index permutation and the n/2 twiddle
 * factors once, and every transform call reuses them, so one instance serves any number of arrays
 * of that length.
 */
package com.solvono.distquake;

/**
 * In-place radix-2 fast Fourier transform of a fixed length, which must be a power of two.
 * The bit-reversal table and the twiddle factors are computed once in the constructor.
 */
public class Fft {

    private final int n;
    private final int[] reversed;
    private final double[] cos;
    private final double[] sin;

    public Fft(int n) {
        this.n = n;
        // For a power of two this is log2(n): n = 8 gives 3 bits, and index 1 (binary 001) maps to
        // 4 (binary 100).
        int bits = Integer.numberOfTrailingZeros(n);
        reversed = new int[n];
        for (int i = 0; i < n; i++) {
            reversed[i] = Integer.reverse(i) >>> (32 - bits);
        }
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }
    }

    /**
     * Replaces real and imaginary (both of length n) with their discrete Fourier transform.
     */
    public void transform(double[] real, double[] imaginary) {
        for (int i = 0; i < n; i++) {
            int j = reversed[i];
            // Swapping only when j > i exchanges each pair once; a second swap would undo the
            // first.
            if (j > i) {
                double t = real[i];
                real[i] = real[j];
                real[j] = t;
                t = imaginary[i];
                imaginary[i] = imaginary[j];
                imaginary[j] = t;
            }
        }
        for (int size = 2; size <= n; size *= 2) {
            int half = size / 2;
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    int a = start + k;
                    int b = a + half;
                    // k * step picks exp(-2πik/size) from the table built for n: with n = 8 and
                    // size = 4, step is 2, so k = 0 and 1 read entries 0 and 2.
                    double wr = cos[k * step];
                    double wi = sin[k * step];
                    // The product is taken before either element changes, because both outputs
                    // need the old values at index a.
                    double tr = real[b] * wr - imaginary[b] * wi;
                    double ti = real[b] * wi + imaginary[b] * wr;
                    real[b] = real[a] - tr;
                    imaginary[b] = imaginary[a] - ti;
                    real[a] += tr;
                    imaginary[a] += ti;
                }
            }
        }
    }
}
