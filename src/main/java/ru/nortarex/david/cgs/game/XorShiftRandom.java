/*
 * Deterministic generator: each draw applies the 13/7/17 xorshift steps to the 64-bit state,
 * stores the result back, and uses its low 31 bits, so equal seeds give equal sequences. chance
 * and nextIntInRange build on nextFloat and nextInt, and setSeed applies the constructor's zero
 * rule.
 */
package ru.nortarex.david.cgs.game;

import ru.nortarex.david.cgs.game.TextUtils;

/**
 * Seeded xorshift64 PRNG; a zero seed is replaced by a fixed non-zero default.
 */
public final class XorShiftRandom {

    public long state;

    public XorShiftRandom(long seed) {
        // A zero state would stay zero forever under xorshift.
        state = (seed == 0L) ? 0xDEADBEEFCAFEL : seed;
    }

    public final boolean chance(float p)     { return nextFloat() < p; }
    public final boolean roll(float p)       { return chance(p); }

    public final float nextFloat() {
        long x  = state;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        state = x;
        // The low 31 bits divided by 2^31-1 give a value from 0 to 1 inclusive.
        return (x & 0x7FFFFFFFL) / (float) 0x7FFFFFFF;
    }

    public final int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException(TextUtils.formatWithValue(bound, "bound must be positive: "));
        long x = state;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        state = x;
        // Example: bound 6 gives 0..5.
        return (int) ((x & 0x7FFFFFFFL) % bound);
    }

    public final int nextIntInRange(int min, int max) {
        if (min > max) throw new IllegalArgumentException(TextUtils.formatRange(min, "min > max: ", max, " > "));
        // Both ends are inclusive: min 3, max 5 calls nextInt(3) and gives 3..5.
        return min + nextInt(max - min + 1);
    }

    public final void setSeed(long s) { state = (s == 0L) ? 0xDEADBEEFCAFEL : s; }
}
