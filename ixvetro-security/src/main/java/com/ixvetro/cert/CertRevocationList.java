package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Time;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.StreamEncodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a X.509 certificate revocation list.
 */

public class CertRevocationList implements ASN1Element {


	/**
	 * Distinguished name of CA which signed this CRL
	*/

	public DistinguishedName issuer;

	/**
	* Date this CRL was last updated
	*/

	private Date thisUpdate = new Date();

	/**
	* Date when the next CRL will be issued
	*/
	private Date nextUpdate = null;

	/**
	 * Keyed by serial number, so a later entry with the same serial replaces an earlier one, and
	 * output follows table order rather than input order.
	 */
	private Hashtable revokedCerts = null;

	private Extensions extensions = null;

	private AlgorithmIdentifier signatureAlgorithm = null;

	private byte signature[] = null;

	private ParameterizedCipher signingKey;

	/**
	 * encodedCache holds the signed form and is cleared after every signing attempt; tbsCache is
	 * kept until reset(), so field changes after the first build are not encoded.
	 */
	private ASN1Sequence encodedCache = null;
	private ASN1Sequence tbsCache = null; // needed separately for signing

	/**
	 * Constructs an empty CertRevocationList.
	 */

	 public CertRevocationList() {
	 }

 	 /**
 	 * Constructs a CertRevocationList which gets its
 	 * information from the data in a stream.
 	 * @param i the stream
 	 * @exception java.io.IOException if the stream doesn't have
 	 * a valid ASN.1 encoding of a certificate revocation list.
 	*/

	 public CertRevocationList(InputStream i) throws IOException {
		this();
		decode(i);
	}

	/**
	 * Find information about a certificate which has been revoked.
	 * @param serialNo serial number from the certificate
	 * @return the revocation entry for that certificate, or null if
	 *  the certificate is not listed in this CRL.
	 */

	public RevokedCertificate findRevoked(BigInteger serialNo) {
		// With no entries the table is null; with entries, a null serial number throws from
		// Hashtable.get.
		if (revokedCerts != null) {
			return (RevokedCertificate)revokedCerts.get(serialNo);
		}
		return null;
	}

	/**
	 * Indicates whether a certificate has been added
	 * to this CRL.
	 * @param serialNo serial number of the certificate
	 * @return true if the certificate has been added to this CRL
	*/

	public boolean isRevoked(BigInteger serialNo) {
		return findRevoked(serialNo) != null;
	}

	/**
	 * Set the issuer's key that signs this CRL.
	 */

	public void setSigningKey(ParameterizedCipher key) {
		signingKey = key;
		reset();
	}

	/**
	 * Sign this CRL with the algorithm represented by its
	 * issuer's signing key, using a default RandomSource
	 * for signing the CRL.
	 */

	public void sign() throws CryptoParseException {
		signWith(RandomSource.getInstance());
	}

	/**
	 * Sign this CRL with the algorithm represented by its
	 * issuer's signing key.
	 */

	public void signWith(RandomSource random) throws CryptoParseException {
		// The to-be-signed part comes from the cache, so the signed bytes match what encodeTo()
		// writes afterwards.
		ASN1Sequence seq = buildTbs();
		try {
			Signature signer = Signature.getInstance(signatureAlgorithm);
			signer.init(signingKey);
			signer.setParams(random);
			signer.dataBytes = com.ixvetro.utils.ByteUtil.toBytes(seq);
			signature = signer.sign();
		} catch (AlgorithmException e) {
			throw new CryptoParseException(e.toString());
		} catch (CryptoArgumentException e) {
			throw new CryptoParseException(e.toString());
		} finally {
			// Runs even when signing fails, so the next buildSigned() rebuilds with whatever
			// signature is now held.
			clearSignedCache();
		}
	}

	/**
	 * Return the signature of this CRL, signing it first if needed.
	 * @exception CryptoParseException if the CRL cannot be signed.
	*/

	public byte[] getEncoded() throws CryptoParseException {
		// Signs once; an existing signature, including one read by decode(), is returned without
		// signing again.
		if (signature == null) {
			sign();
		}
		return signature;
	}

	private ASN1Sequence buildTbs() {
		if (tbsCache == null) {
			ASN1Sequence o = new ASN1Sequence();
			// Version 1 is written only when the CRL or at least one entry carries extensions;
			// otherwise the field is left out.
			if (extensions != null && extensions.count() > 0) {
				o.addElement(new ASN1Integer(1L)); //crl version number
			} else {
				// The labelled break stops at the first entry with extensions, so the version is
				// added at most once.
				crlExt:	if (revokedCerts != null && revokedCerts.size() > 0) {
					Enumeration e = revokedCerts.elements();
					while (e.hasMoreElements()) {
						RevokedCertificate rc = (RevokedCertificate)e.nextElement();
						if (rc.getExtensions() != null && rc.getExtensions().size() > 0) {
							o.addElement(new ASN1Integer(1L)); //crl version number
							break crlExt;
						}
					}
				}
			}

			// Defaults to the signing key's algorithm; a missing key becomes an
			// IllegalStateException.
			if (signatureAlgorithm == null) {
				try {
					signatureAlgorithm = Signature.getInstance(signingKey).getAlgID();
				} catch (CryptoParseException e) {
					throw new IllegalStateException(e.toString());
				} catch (NullPointerException e) { //signingKey == null
					throw new IllegalStateException("Issuer signing key must be set befor output");
				}
			}
			o.addElement(signatureAlgorithm);
			o.addElement(issuer);

			Calendar cal = Calendar.getInstance();
			cal.setTime(thisUpdate);

			//the time flag is set for years after 2049
			o.addElement(new ASN1Time(thisUpdate, cal.get(Calendar.YEAR) > 2049 ));
			// nextUpdate is optional and gets the same cut-off, judged on its own year.
			if (nextUpdate != null) {
				cal.setTime(nextUpdate);
				o.addElement(new ASN1Time(nextUpdate,
					cal.get(Calendar.YEAR) > 2049 ));
			}

			// An empty or null table leaves the revoked list out entirely.
			if (revokedCerts != null && revokedCerts.size() > 0) {
				ASN1Sequence revoked = new ASN1Sequence();
				Enumeration rcs = revokedCerts.elements();
				while (rcs.hasMoreElements()) {
					revoked.addElement((RevokedCertificate)rcs.nextElement());
				}
				o.addElement(revoked);
			}

			if (extensions != null && extensions.count() > 0) {
				o.addElement(new ASN1Constructed(extensions, 0));
			}

			tbsCache = o;
		}
		return tbsCache;
	}

	private ASN1Sequence buildSigned() throws CryptoParseException {
		if (encodedCache == null) {
			ASN1Sequence o = new ASN1Sequence();
			o.addElement(buildTbs());
			// The algorithm appears both inside and after the to-be-signed part; decode() rejects
			// input where the two differ.
			o.addElement(signatureAlgorithm);
			// May sign here, which clears encodedCache before it is set below.
			o.addElement(new ASN1BitString(getEncoded()));
			encodedCache = o;
		}
		return encodedCache;
	}

	/**
	 * Write the signed, encoded CRL to a stream.
	*/

	public void encodeTo(OutputStream os) throws IOException {
		try {
			ASN1Sequence enc = buildSigned();
			enc.encodeTo(os);
		} catch (CryptoParseException e) {
			throw new StreamEncodingException(e.toString());
		}
	}

	/**
	 * This CRL gets its values from an encoded CRL in a stream.
	 * @param is the stream containing the encoded CRL
	 * @exception java.io.IOException if there is insufficient
	 * data in the stream, or it doesn't represent a valid CRL.
	*/

	public void decode(InputStream is) throws IOException {
		// Clears caches and signature first so nothing from an earlier CRL is encoded again;
		// issuer is not cleared.
		reset();
		//read the outer structure first, keeping the raw
		//to-be-signed part, then parse that part
		SequenceInput crl = new SequenceInput(is);
		// Keeping tbsCache and signature means a decoded CRL re-encodes from these, not from its
		// fields, and is not signed again.
		tbsCache = new ASN1Sequence(crl);
		signatureAlgorithm = new AlgorithmIdentifier(crl);
		signature = ASN1BitString.readBytes(crl);
		crl.close();

		SequenceInput tbs = new SequenceInput(
			com.ixvetro.utils.ByteUtil.toInputStream(tbsCache));
		if (tbs.peekTagNumber() == 2) { // INTEGER
			ASN1Integer.readInteger(tbs); //throw away crl version.
		}
		AlgorithmIdentifier i = new AlgorithmIdentifier(tbs);
		if (i.equals(signatureAlgorithm)) {
			DistinguishedName thisIssuer = new DistinguishedName(tbs);
			// A preset issuer acts as a check: decoding a CRL from another issuer throws, even on
			// a second decode into the same object.
			if (issuer == null) {
				issuer = thisIssuer;
			} else if (! issuer.equals(thisIssuer)) {
				throw new IOException("Expected issuer {"+
					issuer+"}, got issuer {"+thisIssuer+"}");
			}
			thisUpdate = ASN1Time.readTime(tbs);
			// GeneralizedTime or UTCTime
			if (tbs.peekTagNumber() == 24 ||
				tbs.peekTagNumber() == 23) {
				nextUpdate = ASN1Time.readTime(tbs);
			} else {
				nextUpdate = null;
			}
			// Each optional part is set to null when absent, so no value from a previous decode
			// remains.
			if (tbs.peekTagNumber() == 16) { // SEQUENCE
				SequenceInput revoked = new SequenceInput(tbs);
				revokedCerts = new Hashtable();
				while (revoked.hasMoreElements()) {
					RevokedCertificate rc =
						new RevokedCertificate(revoked);
					revokedCerts.put(rc.serialNumber, rc);
				}
				revoked.close();
			} else {
				revokedCerts = null;
			}

			if (tbs.peekTagNumber() == 0) { // context-specific [0]
				ConstructedInputStream exts =
					new ConstructedInputStream(tbs);
				extensions = new Extensions(exts);
				exts.close();
			} else {
				extensions = null;
			}
		} else {
			throw new IOException("Inconsistent signature algorithm IDs");
		}
		tbs.close();
	}

	private void reset() {
		clearSignedCache();
		tbsCache = null;
		signature = null;
	}

	private void clearSignedCache() {
		encodedCache = null;
	}


	/**
	 * Return the length in bytes that this certificate revocation list
	 * will require when encoded.
	*/

	public int getEncodedLength() {
		try {
			// Signs first if needed, since the length includes the signature; signing failures
			// surface unchecked.
			return buildSigned().getEncodedLength();
		} catch (CryptoParseException e) {
			throw new CryptoRuntimeException(e.toString());
		}
	}

	/**
	 * Equality is decided by comparing the two encodings, not the fields.
	 */
	public boolean equals(Object o) {
		if (o == null || !(o instanceof CertRevocationList)) {
			return false;
		}
		return sameAs((CertRevocationList)o);
	}

	private boolean sameAs(CertRevocationList crl) {
		return ByteUtil.areEqual(ByteUtil.toBytes(this), ByteUtil.toBytes(crl));
	}

	public String toString() {
		String s;
		s = "issuer = "+issuer+
			", thisUpdate = "+thisUpdate;
		if (nextUpdate != null) {
			s+=", nextUpdate = "+nextUpdate;
		}
		s+=", revokedCertificates = {";
		if (revokedCerts != null) {
			Enumeration en = revokedCerts.elements();
			while (en.hasMoreElements()) {
				RevokedCertificate rc = (RevokedCertificate)en.nextElement();
				s+="("+rc+")";
				if (en.hasMoreElements()) {
					s+=", ";
				}
			}
		}
		s+="}";
		if (extensions != null && extensions.count() > 0) {
			s+=", extensions = "+extensions;
		}
		return s;
	}
}
