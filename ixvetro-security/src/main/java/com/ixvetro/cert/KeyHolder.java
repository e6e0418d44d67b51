/*
 * Abstract base holding a public key configuration and the holder's name for subclasses.
 */
package com.ixvetro.cert;

import com.ixvetro.crypto.CipherConfig;

public abstract class KeyHolder {
	protected CipherConfig publicKey;
	protected NameBase holder;

	protected KeyHolder() {
	}

	public CipherConfig getKey() {
		return publicKey;
	}
}
