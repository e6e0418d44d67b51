/*
 * Pairs an issuer distinguished name with a certificate serial number and encodes them as a
 * SEQUENCE of the name followed by an INTEGER, built once and cached. Equality and hashing both go
 * through getEncoded(), so two instances match exactly when their encodings have the same bytes,
 * which lets them serve as hashtable keys.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/*
 * a class for retaining issuer and serial number information
 */
public final class IssuerAndSerial implements ASN1Element {
	public DistinguishedName issuerName;
	public BigInteger serialNumber;
	private ASN1Sequence encodedCache;

	public IssuerAndSerial(DistinguishedName issuer, BigInteger serialNumber) {
		this.issuerName = issuer;
		this.serialNumber = serialNumber;
	}

	public IssuerAndSerial(Certificate c) {
		this(c.getIssuer(), c.getSerialNumber());
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof IssuerAndSerial)) {
			return false;
		}
		IssuerAndSerial other = (IssuerAndSerial)o;
		return ByteUtil.areEqual(getEncoded(), other.getEncoded());
	}

	public int hashCode() {
		// Equal byte arrays turn into equal strings, so this hash agrees with equals().
		return new String(getEncoded()).hashCode();
	}

	public byte[] getEncoded() {
		return com.ixvetro.utils.ByteUtil.toBytes(this);
	}

	public void encodeTo(OutputStream o) throws IOException {
		ASN1Sequence s = buildSequence();
		s.encodeTo(o);
	}

	public int getEncodedLength() {
		return buildSequence().getEncodedLength();
	}

	private ASN1Sequence buildSequence() {
		if (encodedCache == null) {
			ASN1Sequence s = new ASN1Sequence();
			s = new ASN1Sequence();
			s.addElement(issuerName);
			s.addElement(new ASN1Integer(serialNumber));
			encodedCache = s;
		}
		return encodedCache;
	}
}
