/*
 * Derives signer lookup keys from a certificate's public-key fingerprint, and
 * SignedData.getSignerInfo tries both in hex form.
 */
package com.ixvetro.cert.cms;

import com.ixvetro.cert.Certificate;
import com.ixvetro.utils.KeyEncodingUtil;

public class KeyIdentifiers
{
	public static byte[] shortKeyIdentifier(Certificate certificate)
	{
		certificate.getPublicKey();
		byte[] key = keyHash(certificate);
		// The fingerprint needs at least 20 bytes; if key[12] is 0xA7, ski[0] becomes 0x07 | 0x40
		// = 0x47, followed by key[13..19].
		byte[] ski = new byte[8];
		ski[0] = (byte)(key[12] & 0x0F);
		ski[0] |= 0x40;
		System.arraycopy(key, 13, ski, 1, 7);
		return ski;
	}

	public static byte[] keyHash(Certificate certificate)
	{
		return KeyEncodingUtil.fingerprint(certificate.getPublicKey());
	}
}
