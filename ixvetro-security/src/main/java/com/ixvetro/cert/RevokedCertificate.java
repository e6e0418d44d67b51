package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Time;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

/**
 * Represents one entry in a CertRevocationList.
 */

public class RevokedCertificate implements ASN1Element {

	/**
	 * Serial number of the certificate being revoked.
	 */
	public BigInteger serialNumber;

	/**
	 * Date of certificate revocation
	 */

	public Date revocationDate;

	/**
	 * Extensions, if any
	 */

	private Extensions extensions = null;

	/**
	 * Get any extensions attached to this revoked certificate entry.
	 */

	public Vector getExtensions() {
		// Returns null, not an empty list, when the entry has no extensions.
		return extensions == null ? null :
			extensions.listExtensions();
	}

	public String toString() {
		String s;
		s =  "serialNo = "+serialNumber+
			", revocationDate = "+revocationDate;
		if (extensions != null && extensions.count() > 0) {
			s+=", extensions = "+extensions;
		}
		return s;
	}

	public RevokedCertificate(InputStream is) throws java.io.IOException {
		decode(is);
	}

	public void decode(InputStream is) throws java.io.IOException {
		// Cleared first so a re-decoded entry does not encode its old values.
		clearCache();
		ConstructedInputStream rc = new SequenceInput(is);
		ASN1Integer sn = new ASN1Integer(rc);
		serialNumber = sn.value;
		ASN1Time time = new ASN1Time(rc);
		revocationDate = time.time;
		// Extensions are optional and are read only when elements remain after the date.
		if (rc.hasMoreElements()) {
			extensions = new Extensions(rc);
		} else {
			extensions = null;
		}
		rc.close();
	}

	private void clearCache() {
		encodedCache = null;
	}

	/**
	 * Built once and reused; changing the public fields later does not alter the encoding until
	 * decode() clears the cache.
	 */
	private ASN1Sequence buildSequence() {
		if (encodedCache == null) {
			ASN1Sequence ans = new ASN1Sequence();
			ans.addElement(new ASN1Integer(serialNumber));
			ans.addElement(new ASN1Time(revocationDate));
			// An empty extension set is left out of the encoding.
			if (extensions != null && extensions.count() > 0) {
				ans.addElement(extensions);
			}
			encodedCache = ans;
		}
		return encodedCache;
	}

	/**
	 * Write the encoding of this object to an OutputStream.
	 */

	public void encodeTo(OutputStream os) throws java.io.IOException {
		ASN1Sequence o = buildSequence();
		o.encodeTo(os);
	}

	/**
	 * Return the number of bytes required to encode this
	 * component.
	 */

	public int getEncodedLength() {
		ASN1Sequence o = buildSequence();
		return o.getEncodedLength();
	}

	private ASN1Sequence encodedCache = null;
}
