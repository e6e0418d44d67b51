package com.ixvetro.crypto;

import java.math.BigInteger;

/** The superclass for methods of generating pseudo-random bytes. A default
 * instance is returned by {@link #getInstance}. A method is provided for
 * creating a BigInteger using the RandomSource; this is useful for generating
 * random primes and exponents.
 */
public abstract class RandomSource {
  private static RandomSource defaultInstance = null;
  private final static Object lock = new Object();

  protected RandomSource() {}

  /** Returns the next pseudorandom byte.
   * @return a pseudorandom byte
   */
  abstract public byte nextByte();
  /** Get a set of bytes
   * @param bytes a byte array to fill
   * @return bytes, now full
   */
  public byte[] nextBytes(byte[] bytes) {
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = nextByte();
    }
    return bytes;
  }
  /** Generate a random BigInteger with no notion of "sign" per se
   * @param length the number of bits required
   * @return the BigInteger, always positive
   * @exception IllegalArgumentException if length < 0
   */
  public BigInteger nextBigInteger(int length) {
    if (length < 0) {
      throw new IllegalArgumentException("Invalid length " + length);
    } else {
      // Rounds the bit count up to whole bytes: 12 bits need 2 bytes, 16 need 2, and 0 needs none.
      int reqLen = (length % 8 == 0) ? length / 8 : (length / 8) + 1;
      byte[] bytes = new byte[reqLen];
      nextBytes(bytes);
      // mask off the unused high bits of the first byte
      if (length % 8 != 0) {
	// Keeps only the low length % 8 bits of the leading byte. For 12 bits the mask is 0x0F, so the
	// result stays below 2^12.
	int mask = (1 <<  (length % 8)) - 1;
	bytes[0] &= mask;
      }
      // Signum 1 reads the bytes as an unsigned magnitude, so the result is never negative. An
      // empty array yields zero.
      return new BigInteger(1, bytes);
    }
  }
  /** 
   * Returns the default RandomSource. Unless another one has been
   * set using {@link #setInstance setInstance}, this instance is a
   * DefaultPbeSpec-based source.
   * @return the default RandomSource
   */
  public static RandomSource getInstance() {
    synchronized (lock) {
      if (defaultInstance == null) {
	defaultInstance = new DefaultPbeSpec(true);
      } 
    }
    return defaultInstance;
  }
  /**
   * Sets a RandomSource as the default. If this value is non-null
   * it can be retrieved by {@link #getInstance getInstance}. 
   * @param instance the instance, or null
   */
  public static void setInstance(RandomSource instance) {
    synchronized (lock) {
      // Passing null makes the next getInstance call create a new DefaultPbeSpec.
      defaultInstance = instance;
    }
  }
}
