package com.ixvetro.cert;

import com.ixvetro.crypto.CryptoStateException;

/**
 * This is an interface for locating certificates by their
 * issuer name and their serial number.
 */

public interface CertLookup {

	/**
	 * Finds the certificate with the given issuer and serial number.
	 */
	Certificate lookup(IssuerAndSerial is) throws CryptoStateException;
}
