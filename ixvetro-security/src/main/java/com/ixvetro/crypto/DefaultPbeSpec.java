/*
 * DigestRandom preset to the HMAC-SHA1 identifier, seeded from the default source unless
 * constructed with false.
 */
package com.ixvetro.crypto;

public class DefaultPbeSpec
   extends DigestRandom {

   public DefaultPbeSpec() {
      this(true);
   }

   public DefaultPbeSpec(boolean createAndSeed) {
      setAlgorithm(StandardAlgorithmIds.hmacSha1Identifier);
      if (createAndSeed) {
         seedFromDefault();
      }
   }
}
