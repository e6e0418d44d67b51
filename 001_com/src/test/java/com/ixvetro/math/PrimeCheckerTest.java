package com.ixvetro.math;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvetro.crypto.RandomSource;
import java.math.BigInteger;
import java.util.Random;
import org.junit.jupiter.api.Test;

class PrimeCheckerTest {

    static final RandomSource RANDOM = new RandomSource() {
        final Random r = new Random(1);

        public byte nextByte() {
            return (byte) r.nextInt();
        }
    };

    @Test
    void generatedPrimesHaveExactlyTheBitsAskedFor() {
        for (int bits : new int[] {17, 64, 257}) {
            BigInteger p = PrimeChecker.generatePrime(bits, RANDOM);
            assertEquals(bits, p.bitLength());
            assertTrue(p.isProbablePrime(100), p.toString());
        }
    }

    @Test
    void compositesIncludingCarmichaelNumbersAreRejected() {
        // 561 and 41041 fool the Fermat test; the last is (2^64 - 59)(2^64 - 83).
        for (String n : new String[] {"1", "9", "561", "41041", "340282366920938460843936948965011886881"})
            assertFalse(PrimeChecker.isProbablePrime(new BigInteger(n), 100, RANDOM), n);
        for (String n : new String[] {"2", "3", "65537", "170141183460469231731687303715884105727"})
            assertTrue(PrimeChecker.isProbablePrime(new BigInteger(n), 100, RANDOM), n);
    }
}
