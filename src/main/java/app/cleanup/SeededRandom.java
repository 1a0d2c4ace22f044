/*
 * Replaces java.util.Random's generator with a two-word state built through a 64-bit mixing
 * function, so a given seed always gives the same stream. nextLong advances the state, and next,
 * nextBoolean, nextBytes, nextDouble, nextFloat and nextInt are derived from it. nextGaussian and
 * nextInt(int) use Random's versions. setSeed does nothing, so the sequence cannot be reseeded
 * after construction.
 */
package app.cleanup;

import java.util.Random;

public class SeededRandom extends Random
{
    private long state0;
    private long state1;

    public SeededRandom(long seed)
    {
        super(0);
        state0 = mix(seed);
        state1 = mix(state0);

        // mix(0) is 0, and because mix is invertible this happens only for seed 0. An all-zero
        // state would stay zero and return 0 forever, so a fixed constant is mixed in instead.
        if (state0 == 0 && state1 == 0)
        {
            state0 = mix(0xdeadbeefL);
            state1 = mix(state0);
        }
    }

    /**
     * Each step xors the high bits into the low bits and multiplies by an odd constant. Both
     * operations are invertible, so distinct inputs give distinct outputs.
     */
    public static long mix(long z)
    {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        z = z ^ (z >>> 33);
        return z;
    }

    @Override
    protected int next(int bits)
    {
        // The cast happens before the unsigned shift, so next(8) keeps the top 8 of the low 32
        // bits of nextLong.
        return (int) nextLong() >>> (32 - bits);
    }

    @Override
    public boolean nextBoolean()
    {
        return nextLong() >= 0;
    }

    @Override
    public void nextBytes(byte[] bytes)
    {
        int remaining = bytes.length;
        int index = 0;
        while (remaining > 0)
        {
            long word = nextLong();
            // Bytes are taken low byte first. For a 10-byte array the first word fills 8 bytes and
            // the second fills 2, with its other 6 bytes dropped as remaining goes negative.
            int n = Math.min(remaining, 8);
            while (n-- > 0)
            {
                bytes[index++] = (byte) word;
                word >>>= 8;
            }
            remaining -= 8;
        }
    }

    @Override
    public double nextDouble()
    {
        // Keeping the top 53 bits and scaling by 2^-53 gives evenly spaced values in [0, 1).
        long x = nextLong() >>> 11;
        return (double) x * (1.0 / (1L << 53));
    }

    @Override
    public float nextFloat()
    {
        // Shifting by 8 leaves 24 bits, the float mantissa width, which are scaled into [0, 1).
        return (nextInt() >>> 8) * (1.0f / (1 << 24));
    }

    @Override
    public double nextGaussian()
    {
        return super.nextGaussian();
    }

    @Override
    public int nextInt()
    {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int n)
    {
        return super.nextInt(n);
    }

    @Override
    public long nextLong()
    {
        // xoroshiro128+ step
        long s0 = state0;
        long s1 = state1;
        long result = s0 + s1;
        s1 ^= s0;
        state0 = Long.rotateLeft(s0, 55) ^ s1 ^ (s1 << 14);
        state1 = Long.rotateLeft(s1, 36);
        return result;
    }

    @Override
    public void setSeed(long seed)
    {
    }
}
