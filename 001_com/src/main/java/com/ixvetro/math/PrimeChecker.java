package com.ixvetro.math;

import com.ixvetro.crypto.RandomSource;

import java.math.BigInteger;

/**
 * Probable prime tests and generation, using random numbers from a
 * RandomSource.
 */
public class PrimeChecker {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private PrimeChecker() {}

    /**
     * Returns a probable prime of exactly the given number of bits; the chance
     * that it is composite is below 2^-100.
     */
    public static BigInteger generatePrime(int bits, RandomSource rs) {
        while (true) {
            // Top bit set for the exact length, low bit set for an odd number.
            BigInteger p = rs.nextBigInteger(bits).setBit(bits - 1).setBit(0);
            if (isProbablePrime(p, 100, rs))
                return p;
        }
    }

    /**
     * Miller-Rabin test with bases drawn from rs; a composite n passes with a
     * probability of at most 2^-certainty.
     */
    public static boolean isProbablePrime(BigInteger n, int certainty, RandomSource rs) {
        if (n.compareTo(BigInteger.valueOf(4)) < 0)
            return n.compareTo(BigInteger.ONE) > 0;
        if (!n.testBit(0))
            return false;

        BigInteger nMinus1 = n.subtract(BigInteger.ONE);
        int s = nMinus1.getLowestSetBit();
        BigInteger d = nMinus1.shiftRight(s);

        // Each round lets a composite through with probability at most 1/4.
        for (int round = 0; round < (certainty + 1) / 2; round++) {
            BigInteger a;
            do {
                a = rs.nextBigInteger(n.bitLength());
            } while (a.compareTo(TWO) < 0 || a.compareTo(nMinus1) >= 0);

            BigInteger x = a.modPow(d, n);
            if (x.equals(BigInteger.ONE) || x.equals(nMinus1))
                continue;
            int r = 1;
            for (; r < s; r++) {
                x = x.modPow(TWO, n);
                if (x.equals(nMinus1))
                    break;
            }
            if (r == s)
                return false;
        }
        return true;
    }
}
