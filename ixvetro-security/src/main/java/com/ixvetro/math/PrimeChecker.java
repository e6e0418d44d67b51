package com.ixvetro.math;

import com.ixvetro.crypto.RandomSource;

import java.math.BigInteger;

/**
 * Probable prime tests and generation, using random numbers from a
 * RandomSource.
 */
public class PrimeChecker {

    private PrimeChecker() {}

    /**
     * Returns a probable prime of exactly the given number of bits; the chance
     * that it is composite is below 2^-100.
     */
    public static BigInteger generatePrime(int bits, RandomSource rs) {
        // There is no limit on attempts, and each try draws a new candidate.
        while (true) {
            // Top bit set for the exact length, low bit set for an odd number.
            BigInteger p = rs.nextBigInteger(bits).setBit(bits - 1).setBit(0);
            if (isProbablePrime(p, 100, rs))
                return p;
        }
    }

    /**
     * True when n is a probable prime; a composite passes with a probability
     * of at most 2^-certainty. BigInteger draws its own test bases, so rs is
     * not read.
     */
    public static boolean isProbablePrime(BigInteger n, int certainty, RandomSource rs) {
        // A certainty of 0 or less makes BigInteger return true for any n.
        return n.isProbablePrime(certainty);
    }
}
