package com.ixvetro.cert;

import com.ixvetro.crypto.CipherConfig;

/**
 * Subclasses set key and subject; getKey() returns null until a key is set.
 */
public abstract class KeyHolder {
	protected CipherConfig key;
	protected NameBase subject;

	protected KeyHolder() {
	}

	public CipherConfig getKey() {
		return key;
	}
}
