package com.ixvetro.cert;

import com.ixvetro.crypto.CryptoStateException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds trust anchors and the certificates it was given, indexed by
 * issuer and serial number. A certificate is found when it chains to
 * an anchor.
 */
public class CertificateStore implements PathBuilder, CertLookup {
	/**
	 * Trusted certificates. lookup stops with success when the walk reaches one of them, compared
	 * with Vector.contains, so by equals.
	 */
	private Vector anchors;
	/**
	 * Keyed by IssuerAndSerial. It holds the anchors as well, so findIssuer can reach an anchor.
	 */
	private Hashtable certificates = new Hashtable();

	/**
	 * @param anchors trusted certificates
	 */
	public CertificateStore(Vector anchors) {
		this.anchors = anchors;
		// Anchors go into the index too. Without this, a chain could never step onto an anchor.
		addAll(anchors);
	}

	/**
	 * Null anchors fall back to the anchors of this store.
	 */
	public CertLookup build(Vector anchors, Vector certificates) {
		// A new store is built, so this store's anchors and index stay unchanged.
		CertificateStore store =
			new CertificateStore(anchors != null ? anchors : this.anchors);
		store.addAll(certificates);
		return store;
	}

	/**
	 * A null vector adds nothing. Every element must be a Certificate. A later certificate with
	 * the same issuer and serial replaces the earlier one.
	 */
	private void addAll(Vector certs) {
		if (certs == null)
			return;
		for (Enumeration e = certs.elements(); e.hasMoreElements();) {
			Certificate c = (Certificate) e.nextElement();
			certificates.put(new IssuerAndSerial(c), c);
		}
	}

	/**
	 * Returns the certificate if it is held and each certificate on the way
	 * to an anchor is valid, else null.
	 * @exception CryptoStateException if a signature cannot be checked
	 */
	public Certificate lookup(IssuerAndSerial is) throws CryptoStateException {
		Certificate cert = (Certificate) certificates.get(is);
		// cert is kept for the result, and c walks up the chain.
		Certificate c = cert;
		// each step goes one issuer up; a chain can't be longer than the index
		for (int n = 0; c != null && n <= certificates.size(); n++) {
			if (anchors.contains(c))
				return cert;
			Certificate issuer = findIssuer(c);
			// A certificate that names itself as issuer, but is not an anchor, ends the walk
			// without success.
			if (issuer == null || issuer == c)
				return null;
			// The issuer is attached before isValid is called, so the check can use it.
			c.setIssuerCertificate(issuer);
			if (!c.isValid())
				return null;
			c = issuer;
		}
		// Reached when the certificate is not held, or the step limit runs out on a cycle.
		return null;
	}

	/**
	 * Matches by holder name only. The first match in Hashtable order wins, and that can be c
	 * itself.
	 */
	private Certificate findIssuer(Certificate c) {
		for (Enumeration e = certificates.elements(); e.hasMoreElements();) {
			Certificate issuer = (Certificate) e.nextElement();
			if (issuer.getHolderName().equals(c.getIssuer()))
				return issuer;
		}
		return null;
	}
}
