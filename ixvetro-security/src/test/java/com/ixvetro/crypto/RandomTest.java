/*
 * Checks the two DigestRandom implementations: successive draws differ, the same seed replays the
 * same stream, drawing before seeding throws, and two sources seeded from thread timing diverge.
 */
package com.ixvetro.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import org.junit.jupiter.api.Test;

/** The digest-based random sources. */
class RandomTest {
    @Test
    void drawsDifferAndAFixedSeedRepeats() {
        for (DigestRandom r : new DigestRandom[] {new DefaultPbeSpec(false), new DefaultCipher(false)}) {
            r.seed(new byte[] {1, 2, 3});
            byte[] first = r.nextBytes(new byte[50]);
            byte[] second = r.nextBytes(new byte[50]);
            assertFalse(java.util.Arrays.equals(first, second));
            // A fresh source of the same class replays the first 50 bytes, and its next single
            // byte equals the start of the second draw, so nextByte and nextBytes consume one
            // stream.
            DigestRandom again = r instanceof DefaultCipher ? new DefaultCipher(false) : new DefaultPbeSpec(false);
            again.seed(new byte[] {1, 2, 3});
            assertArrayEquals(first, again.nextBytes(new byte[50]));
            assertEquals(second[0], again.nextByte());
        }
        assertThrows(IllegalStateException.class, () -> new DefaultPbeSpec(false).nextByte());

        // Seeded from thread timing, two sources differ.
        byte[][] draws = new byte[2][];
        // Timing-based seeding takes seconds per source, so both runs are bounded to 20 seconds
        // together.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 0; i < 2; i++) {
                DefaultPbeSpec r = new DefaultPbeSpec(false);
                r.seedFrom(new TimingEntropySource(1));
                draws[i] = r.nextBytes(new byte[20]);
            }
        });
        assertFalse(java.util.Arrays.equals(draws[0], draws[1]));
    }
}
