package com.ixvetro.crypto;

/** An abstract superclass for generating pseudorandom bytes from a
 * message digest.
 */

public abstract class DigestRandom extends RandomSource {

  /// The initial seed or key
  private byte[] key;
  /// The current set of output
  private  byte[] buffer = new byte[0];
  /// the counter which iterates to increase output
  private long counter;
  /// the position in the current set of output
  private int bufferPos;
  /// The digest to use. Needs to be set by the initializer
  private DigestBase digest;
  /// true if we're seeded, false otherwise
  private boolean seeded = false;

  protected DigestRandom() {}

  /** Set the DigestBase algorithm and initial key
   * @param ae the DigestBase algorithm (e.g., SHA1)
   */
  protected synchronized void setAlgorithm(AlgorithmIdentifier ae) {
    try {
      this.digest = DigestBase.getInstance(ae);
    } catch (AlgorithmException ex) {
      throw new RuntimeException(ex.toString());
    }
    // A new key is sized to the block, and seeded is cleared, so changing the algorithm requires a
    // new seed before any output.
    key = new byte[digest.getBlockSize()];
    seeded = false;
  }
  public synchronized void seed(byte[] seedBytes) {
    // Each seed is hashed together with the previous key rather than replacing it, so repeated
    // seeds accumulate.
    digest.reset();
    digest.update(key);
    digest.update(seedBytes);
    digest.finish();
    key = digest.digest;
    bufferPos = 0;
    // Emptying the buffer makes the next output come from the new key instead of bytes left over
    // from the old one. The counter is not reset.
    buffer = new byte[0];
    seeded = true;
  }
  public synchronized void seedFromDefault() {
    seedFrom(EntropySource.getInstance());
  }
  public synchronized void seedFrom(EntropySource source) {
    // 20 * 8 = 160 bytes are drawn from the source for one seed call.
    byte[] input = new byte[20 * 8];
    source.nextBytes(input);
    seed(input);
  }
  public synchronized byte nextByte() {
    if (!seeded) {
      throw new IllegalStateException("PRNG has not been seeded");
    } else {
      // A new block is the digest of the key followed by the counter, and the counter advances so
      // each block uses a new value.
      if (bufferPos == buffer.length) {
        digest.reset();
        digest.update(key);
        digest.updateLong(counter++);
        digest.finish();
        buffer = digest.digest;
        bufferPos = 0;
      }
      return buffer[bufferPos++];
    }
  }
  public synchronized byte[] nextBytes(byte[] buf) {
    if (!seeded) {
      throw new IllegalStateException("PRNG has not been seeded");
    } else {
      // go until buffer is filled
      int used = 0;
      // Bytes left over from the previous block are used first.
      int k = Math.min(buffer.length - bufferPos, buf.length);
      System.arraycopy(buffer, bufferPos, buf, 0, k);
      used += k;
      bufferPos += k;
      int max = buf.length;
      while (used < max) {
        digest.reset();
        digest.update(key);
        digest.updateLong(counter++);
        digest.finish();
        buffer = digest.digest;
        bufferPos = Math.min(buffer.length, buf.length - used);
        System.arraycopy(digest.digest, 0, buf, used, bufferPos);
        used += buffer.length;
      }
      return buf;
    }
  }
}
