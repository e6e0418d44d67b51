package com.ixvetro.crypto;

/**
 * An abstract superclass for generation of entropy. A default instance is
 * accessible through {@link #getInstance getInstance}.
 * 
 */
public abstract class EntropySource {

	/**
	 * Returns the next byte of high-entropy data.
	 * 
	 * @return an unpredictable byte
	 */
	abstract public byte nextByte();

	/**
	 * Get a set of bytes.
	 * 
	 * @param bytes
	 *            a byte array to fill
	 * @return bytes, now full
	 */
	public synchronized byte[] nextBytes(byte[] bytes) {
		// Holding this instance's lock keeps concurrent nextBytes calls from interleaving their
		// draws. A zero-length array comes back unchanged.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = nextByte();
		}
		return bytes;
	}

	private static EntropySource defaultSource = null;

	private static final Object lock = new Object();

	/**
	 * Returns the default EntropySource, a TimingEntropySource created on
	 * first use.
	 * 
	 * @return the default EntropySource
	 */
	public static EntropySource getInstance() {
		synchronized (lock) {
			if (defaultSource == null) {
				defaultSource = new TimingEntropySource();
			}
		}
		// Once assigned, the field is never reset, so every caller receives the same instance.
		return defaultSource;
	}

	protected EntropySource() {
		super();
	}
}
