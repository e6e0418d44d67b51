package com.ixvetro.cert;

import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.crypto.CryptoArgumentException;
import com.ixvetro.crypto.CryptoParseException;
import com.ixvetro.crypto.CryptoStateException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.StreamEncodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * X.509 certificate.
 */
public class Certificate extends KeyHolder
implements com.ixvetro.ASN1.ASN1Element, java.io.Externalizable {
    /**
     * Holds the to-be-signed part. It is the input to signing and verifying, and it is reused
     * until reset() clears it.
     */
    private com.ixvetro.ASN1.ASN1Sequence tbsCert;
    private com.ixvetro.crypto.AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;
    private BigInteger serialNumber;
    private DistinguishedName issuer;
    private Date notBefore, notAfter;
    private Extensions extensions = null;
    private ParameterizedCipher signingKey;
    private CertRevocationList issuerCrl;
    private Certificate issuerCertificate;
    protected boolean initialized = false;

    /** Cached signed encoding, rebuilt when cleared */
    private com.ixvetro.ASN1.ASN1Sequence encodedCache = null;
    /** Digest for fingerprints, created on first use. */
    private transient DigestBase md5Digest = null;

    /**
     * Empty certificate. It must be filled in through setters before anything is encoded or
     * signed.
     */
    public Certificate() {
    }

    /** 
     * Create certificate from BER or DER encoding.
     * @param ins stream
     * @exception IOException on stream read error
     */
    public Certificate(InputStream ins) throws IOException {
        parse(ins);
    }

    /** 
     * Create cert from BER or DER encoding.
     * @param	certBytes	the encoded certificate
     * @exception IOException on stream read error
     */
    public Certificate(byte[] certBytes) throws IOException {
        this(new java.io.ByteArrayInputStream(certBytes));
    }

    protected void init() {
	initialized = true;
    }

    /** 
     * Sign with the default random source.
     */
    public void sign() throws CryptoParseException {
	signWith(RandomSource.getInstance());
    }

    /** 
     * @param source pseudorandom source for signature
     */
    public void signWith(RandomSource source) throws CryptoParseException {
	if (!initialized) {
	    init();
	}

	// The TBS must be built first, because building it can default signatureAlgorithm from
	// signingKey.
	com.ixvetro.ASN1.ASN1Sequence tbs = buildTbs();
	try {
	    Signature sig = 
		Signature.getInstance(signingKey);
	    sig.init(signatureAlgorithm);
	    sig.setParams(source);
	    // The signature covers the DER bytes of the TBS only, not the outer signed sequence.
	    sig.dataBytes = com.ixvetro.utils.ByteUtil.toBytes(tbs);
	    signature = sig.sign();
	} catch (AlgorithmException ex) {
	    throw new CryptoParseException(ex.toString());
	} 
	// if we got this far, no exception

	clearEncodedCache();
    }

    /** 
     * Gets the signature.
     */
    public byte[] getEncoded() throws CryptoParseException {
	// getEncoded returns the raw signature value and not the certificate encoding. It signs lazily
	// the first time it is called.
	if (!initialized)
	    init();

	if (signature == null) 
	    sign();

	return signature;
    }

    /** 
     * Read cert from stream.
     * @param ins source stream
     */
    public void parse(InputStream ins)
	throws IOException {
	// The outer sequence has three parts in fixed order: TBS, algorithm, signature bits.
	ConstructedInputStream ds = new SequenceInput(ins);
	tbsCert = new com.ixvetro.ASN1.ASN1Sequence(ds);
	signatureAlgorithm = new com.ixvetro.crypto.AlgorithmIdentifier(ds);
        signature = com.ixvetro.ASN1.ASN1BitString.readBytes(ds);
	ds.close();

	/* sub-stream for parsing tbs */
	ds = new SequenceInput(com.ixvetro.utils.ByteUtil.toInputStream(tbsCert));

	/* version */
	if (ds.peekTagNumber() == 0) {
	    ConstructedInputStream es =
		new ConstructedInputStream(ds);
	    com.ixvetro.ASN1.ASN1Integer.readInteger(es);
	    es.close();
	}

	/* serial number */
	serialNumber = com.ixvetro.ASN1.ASN1Integer.readInteger(ds);

	/* signature algorithm in TBS */
	com.ixvetro.crypto.AlgorithmIdentifier sigIn2 =
	    new com.ixvetro.crypto.AlgorithmIdentifier(ds);
	// The algorithm inside the TBS must equal the outer one, or the signature check could be run
	// under an algorithm other than the one that was signed.
	if (!sigIn2.equals(signatureAlgorithm))
	    throw new IOException("Inconsistent signature algorithm IDs");

	/* issuer */
	DistinguishedName issuerIn2 =
	    new DistinguishedName(ds);
	// An issuer set earlier through setIssuer must match the parsed one. Otherwise the parsed
	// issuer is taken.
	if (issuer == null)
	    issuer = issuerIn2;
	else if (!issuer.equals(issuerIn2))
	    throw new IOException("Expected issuer {" + 
				  issuer + "}, got issuer {" + 
				  issuerIn2 + "}"); 

	/* validity */
	ConstructedInputStream vs = new SequenceInput(ds);
	notBefore = com.ixvetro.ASN1.ASN1Time.readTime(vs);
	notAfter = com.ixvetro.ASN1.ASN1Time.readTime(vs);
	vs.close();

	/* subject */
	super.holder =	
	    new DistinguishedName(ds);

	/* subject key info */
	super.publicKey = com.ixvetro.utils.KeyEncodingUtil.readPublicKey(ds);

	/* optional unique IDs */
	if (ds.peekTagNumber() == 1) {
	    // The unique IDs are implicitly tagged bit strings. checkTag(3) retags the element as BIT
	    // STRING so that it can be read, and the value is then ignored.
	    ds.checkTag(3);
	    /* issuerUniqueID = */ 
	    com.ixvetro.ASN1.ASN1BitString.readBytes(ds);
	}
	if (ds.peekTagNumber() == 2) {
	    ds.checkTag(3);
	    /* subjectUniqueID = */ 
	    com.ixvetro.ASN1.ASN1BitString.readBytes(ds);
	}

	/* optional extensions */
	if (ds.peekTagNumber() == 3) {  // explicitly tagged [3]
	    ConstructedInputStream es =
		new ConstructedInputStream(ds);
	    extensions = 
		new Extensions(es);
	    es.close();
	}
	else {
	    // Parsing replaces any extensions that were set before, so that nothing from an earlier
	    // state survives.
	    extensions = null;
	}

	ds.close();
	// The cache is dropped, so the next encoding is built from the parsed tbsCert and signature.
	clearEncodedCache();
    }

    private com.ixvetro.ASN1.ASN1Sequence buildTbs() {
	if (!initialized)
	    init();

	// A parsed or cached TBS is reused as it stands. Field changes only take effect after reset().
	if (tbsCert == null) {
	    com.ixvetro.ASN1.ASN1Sequence tmpTbs =
		new com.ixvetro.ASN1.ASN1Sequence();
	    /* version */
	    if (extensions != null && extensions.count() > 0) 
		tmpTbs.addElement(new com.ixvetro.ASN1.ASN1Constructed(
		    new com.ixvetro.ASN1.ASN1Integer(2L), 0));

	    tmpTbs.addElement(new com.ixvetro.ASN1.ASN1Integer(serialNumber));

	    /* default sig algorithm from key */
	    if (signatureAlgorithm == null) 
		try {
		    // No algorithm was given, so the engine's default for signingKey is used. It is stored
		    // so the outer sequence uses the same value.
		    signatureAlgorithm = Signature.getInstance(signingKey).getAlgID();
		} catch (CryptoParseException ex) {
		    throw new IllegalStateException(ex.toString());
		}

	    tmpTbs.addElement(signatureAlgorithm);
	    tmpTbs.addElement(issuer);
	    // Validity
	    com.ixvetro.ASN1.ASN1Sequence s2 = new com.ixvetro.ASN1.ASN1Sequence();
	    Calendar gc = Calendar.getInstance();
	    gc.setTime(notBefore);
	    Calendar gc2 = Calendar.getInstance();
	    gc2.setTime(notAfter);
	    s2.addElement(new com.ixvetro.ASN1.ASN1Time(notBefore, 
				      gc.get(gc.YEAR) > 2049));
	    s2.addElement(new com.ixvetro.ASN1.ASN1Time(notAfter, 
				      gc2.get(gc2.YEAR) > 2049));
	    tmpTbs.addElement(s2);
	    tmpTbs.addElement((DistinguishedName)holder);
	    tmpTbs.addElement(
		com.ixvetro.utils.KeyEncodingUtil.
		encodePublicKey(super.publicKey));
	    // Extensions go under explicit tag [3], and only when the list is non-empty, which matches
	    // the version rule above.
	    if (extensions != null && extensions.count() > 0) 
		tmpTbs.addElement(new com.ixvetro.ASN1.ASN1Constructed(
		    extensions, 3));
	    tbsCert = tmpTbs;
	}

	return tbsCert;
    }

    private com.ixvetro.ASN1.ASN1Sequence buildSigned() throws CryptoParseException {
	if (encodedCache == null) {
	    com.ixvetro.ASN1.ASN1Sequence tmpSigned =
		new com.ixvetro.ASN1.ASN1Sequence();
	    tmpSigned.addElement(buildTbs());
	    tmpSigned.addElement(signatureAlgorithm);
	    // getEncoded() may sign here, which calls clearEncodedCache(). That is harmless, because
	    // encodedCache is set on the next line.
	    tmpSigned.addElement(new com.ixvetro.ASN1.ASN1BitString(getEncoded()));
	    encodedCache = tmpSigned;
	}
	return encodedCache;
    }

    private void clearEncodedCache() {
	encodedCache = null;
    }

    /**
     * Drops the TBS, the signature and the cache, so the next encode rebuilds and re-signs from
     * the current fields.
     */
    private void reset() {
	clearEncodedCache();
	tbsCert = null;
	signature = null;
    }

    /** 
     * Write encoded form to output stream.
     */
    public void encodeTo(OutputStream os) throws IOException {
	try {
	    buildSigned().encodeTo(os);
	} catch (CryptoParseException ex) {
	    throw new StreamEncodingException(ex.toString());
	}
    }

    /**
     * Get encoded length.
     */
    public int getEncodedLength() {
	try {
	    return buildSigned().getEncodedLength();
	} catch (CryptoParseException ex) {
	    throw new CryptoRuntimeException(ex.toString());
	}
    }

    /** 
     * Get cert in DER encoding.
     */
    public byte[] getDerBytes() {
	try {
	    return com.ixvetro.utils.ByteUtil.toBytes(buildSigned());
	} catch (CryptoParseException ex) {
	    throw new CryptoRuntimeException(ex.toString());
	}
    }

    /** 
     * Check that this cert is not flagged and is within its validity
     * period. If the issuer's cert is set, the issuer's constraints,
     * name and signature are checked too; if the issuer's CRL is set,
     * the cert must not be revoked.
     * @return cert passes all checks
     * 
     * @exception 	CryptoStateException	if the signature cannot be checked
     */
    public boolean isValid() throws CryptoStateException
    {
	// The checks run from cheapest to costliest. The signature check only runs when an issuer
	// certificate is set.
	if (!initialized)
	    init();

	/* ---------------------------------
	   simple checks on this cert 
	   --------------------------------- */

	if (isFlagged())
	    return false;

	if (!isCurrentlyValid())
	    return false;
	/* ---------------------------------
	   check the signer's cert 
	   --------------------------------- */

	if (issuerCertificate != null) {

	    if (!checkBasicConstraints())
		return false;

	    // The issuer name in this certificate must equal the holder name of the issuer
	    // certificate.
	    if (!issuer.equals(issuerCertificate.getHolderName()))
		return false;

	    if (!verifyIssuerSignature())
		return false;
	}

	/* ---------------------------------
	   check the signer's CRL (if present)
	   --------------------------------- */

	if (issuerCrl != null && !isNotRevoked())
	    return false;

	return true;
    }

    /** 
     * Basic constraints checks on the issuer, including key usage
     */
    private boolean checkBasicConstraints()  {
	if (!initialized)
	    init();

        BasicConstraintsExtension ext1 = 
	    (BasicConstraintsExtension)issuerCertificate.
	    getExtension(X509Oids.basicConstraints);
        // A missing BasicConstraints extension is accepted. Only an explicit non-CA value fails.
        if (ext1 != null &&  !ext1.getCa()) 
	    return false;

        KeyUsageExtension ext2 = 
	    (KeyUsageExtension)issuerCertificate.getExtension(X509Oids.keyUsage);
        // bit 5: certificate signing
        if (ext2 != null 
	    && !ext2.isUsageSet(5)) 
	    return false;

	return true;
    }

    /** 
     * Check cert is currently valid. Dates are checked out to millisecond.
     * @return	cert against current date and time
     */
    public boolean isCurrentlyValid() {
	if (!initialized)
	    init();

	Date today = new Date();
	// The bounds are inclusive: validity holds exactly at notBefore and at notAfter.
	return !today.before(notBefore) && 
	    !today.after(notAfter);
    }

    /** 
     * Verify signature by issuer.
     * @return	signature is correct
     * @exception CryptoStateException	if the signature cannot be checked
     */
    public boolean verifyIssuerSignature() throws CryptoStateException {
	if (!initialized) 
	    init();
	
	if (issuerCertificate == null) {
	    throw new IllegalStateException("Issuer certificate not set");
	}

	try {
	    com.ixvetro.crypto.Signature sig =
		com.ixvetro.crypto.Signature.getInstance(
		    new com.ixvetro.crypto.AlgorithmIdentifier(getSigAlgId()));
	    sig.init(issuerCertificate.getPublicKey());
	    sig.dataBytes = com.ixvetro.utils.ByteUtil.toBytes(buildTbs());
	    sig.signatureBytes = getEncoded();
	    return sig.verify();
	} catch (CryptoStateException ex) {
	    // An engine state failure is reported as an invalid signature. Other crypto failures are
	    // rethrown as CryptoStateException.
	    return false;	// treated as a failed check
	} catch (com.ixvetro.crypto.AlgorithmException ex) {
	    throw new CryptoStateException(ex.toString());
	} catch (CryptoArgumentException ex) {
	    throw new CryptoStateException(ex.toString());
	} catch (CryptoRuntimeException ex) {
	    throw new CryptoStateException(ex.toString());
	} catch (CryptoParseException ex) {
	    throw new CryptoStateException(ex.toString()); 	    
	} 
    }

    /** 
     * Is cert not revoked. Cert is not revoked if it isn't in the CRL.
     * The CRL must be valid to trust this method.
     * @return	cert not revoked
     */
    public boolean isNotRevoked() {
	if (!initialized) 
	    init();

	if (issuerCrl == null) {
	    throw new IllegalStateException("Issuer CRL not set");
	}
	// Revocation is looked up by serial number alone.
	return !issuerCrl.isRevoked(serialNumber);
    }

    /** 
     * Get the holder
     */
    public NameBase getHolder() {
	if (!initialized)
	   init();
	return super.holder;
    }

    /** 
     * Get public key for verification.
     */
    public CipherConfig getPublicKey() {
	if (!initialized)
	   init();
	return super.publicKey;
    }

    /** 
     * Get start of validity period.
     */
    public Date getNotBefore() {
	if (!initialized)
	   init();
	return notBefore;
    }
    /** 
     * Get end of validity period.
     */
    public Date getNotAfter() {
	if (!initialized)
	   init();
	return notAfter;
    }

    /** 
     * Get the name in the certificate.
     * @return distinguished name of holder
     */
    public DistinguishedName getHolderName() {
	if (!initialized)
	   init();
	return (DistinguishedName)holder;
    }

    /** 
     * Get this cert's issuer.
     */
    public DistinguishedName getIssuer() {
	if (!initialized) 
	    init();
	return issuer;
    }

    /** 
     * Set issuer. If the CRL is set, the two names must be equal.
     * @param name name of issuer
     */
    public void setIssuer(DistinguishedName name) {
	issuer = name;
	// The name is assigned before the check, so a mismatch leaves the new issuer in place and
	// still throws.
	if (issuerCrl != null && !name.equals(issuerCrl.issuer)) {
	    throw new IllegalStateException("Certificate issuer does not"
					    + " match CRL issuer");
	}
	// A changed issuer means a different TBS, so the old signature no longer applies.
	reset();//force rebuild
    }
    /** 
     * Set issuer's certificate. Also sets name of issuer if not set.
     * @param issuerCert issuer's cert
     */
    public void setIssuerCertificate(Certificate issuerCert) {
	issuerCertificate = issuerCert;
	// An issuer name that is already set is kept, even when it differs from the holder of
	// issuerCert.
	if (issuer == null) 
	    setIssuer(issuerCert.getHolderName());
     }

    /** 
     * Set issuer's CRL; isValid then refuses a cert listed in it.
     * @param crl issuer's CRL
     */
    public void setIssuerCrl(CertRevocationList crl) {
	issuerCrl = crl;
    }

    /** 
     * Set key the issuer signs this cert with.
     */
    public void setSigningKey(ParameterizedCipher key) {
	signingKey = key;
	reset();
    }

    /** 
     * Set cert serial number.
     */
    public void setSerialNumber(BigInteger serial) {
	serialNumber = serial;
	reset();
    }

    /** 
     * Set validity period.
     */
    public void setValidity(Date notBefore, Date notAfter) {
	this.notBefore = notBefore;
	this.notAfter = notAfter;
	reset();
    }

    /** 
     * Set the holder and the holder's public key.
     */
    public void setHolder(DistinguishedName name, CipherConfig key) {
	super.holder = name;
	super.publicKey = key;
	reset();
    }


    /** 
     * Get cert serial number.
     */
    public java.math.BigInteger getSerialNumber() {
	if (!initialized)
	    init();
	return serialNumber;
    }

    /** 
     * Is this cert flagged?
     * True if a critical extension has no registered handler.
     * @return	flagged
     */
    public boolean isFlagged() {
	if (!initialized)
	    init();

	// Flagged means that a critical extension has no registered class to handle it. Any such
	// certificate fails isValid().
	if (extensions != null && extensions.hasUnhandledCritical()) {
	    return true;
	}
	return false;
    }

    /** 
     * Get an extension value by OID.
     * @param oid OID of extension
     * @return	value of extension
     */
    public Extension getExtension(com.ixvetro.ASN1.ASN1ObjectIdentifier oid) {
	if (!initialized)
	    init();

	return (extensions != null ? extensions.getExtension(oid) : null);
    }

    /** 
     * Get fingerprint of encoded certificate.
     * @return	fingerprint
     */
    public byte[] getFingerprint() {
	if (!initialized)
	    init();

	try {
	    if (md5Digest == null)
		md5Digest = DigestBase.getInstance(com.ixvetro.crypto.StandardAlgorithmIds.hmacSha1Identifier);
	    // The fingerprint is MD5 over the full signed DER encoding. The digest object is created
	    // once and reused.
	    return md5Digest.digest(com.ixvetro.utils.ByteUtil.toBytes(buildSigned()));
	} catch (AlgorithmException ex) {
	    throw new IllegalStateException("MD5 class not found. "+ ex.toString());
	} catch (CryptoParseException ex) {
	    throw new IllegalStateException(ex.toString());
	}
    }

    /**
     * Get signature algorithm ID.
     * @return signature algorithm identifier
     */
    public com.ixvetro.ASN1.ASN1ObjectIdentifier getSigAlgId() {
	// buildTbs may set a default signatureAlgorithm, so it has to run before the null check.
	buildTbs();
	if (signatureAlgorithm != null) {
	    return ((com.ixvetro.crypto.AlgorithmIdentifier) signatureAlgorithm).oid;
	} else {
	    throw new IllegalStateException("Sig alg not defined");
	}
    }

    /**
     * Get signature algorithm OID in dotted notation.
     * @see com.ixvetro.ASN1.ASN1ObjectIdentifier#getDotted
     * @return signature algorithm ID
     */
    public String getSigAlgOid() {
	return getSigAlgId().getDotted();
    }

    /**
     * Verify the signature of the given data with this cert's public key,
     * using a given algorithm.
     * @param data	the data
     * @param sigBytes the signature to verify
     * @param algId the algorithm to use to verify
     */
    public boolean verifySignature(byte[] data, 
				   byte[] sigBytes, 
				   AlgorithmIdentifier algId) 
	    throws CryptoStateException {

	if (!initialized)
	    init();

	try {
	    Signature sig = Signature.getInstance(algId);
	    sig.init(super.publicKey);
	    sig.dataBytes = data;
	    sig.signatureBytes = sigBytes;
	    return sig.verify();
	} catch (AlgorithmException ex) {
	    throw new CryptoStateException(ex.toString());
	} catch (CryptoArgumentException ex) {
	    throw new CryptoStateException(ex.toString());
	}
    }

    /** 
     * equals.
     * The DER encoding of another certificate is compared byte-by-byte
     * with the DER encoding of this certificate. 
     * @param anObject another object
     */
    public boolean equals(Object anObject) {
	if (!initialized)
	    init();

	if (anObject == null)  
	    return false;
	else if (!(anObject instanceof Certificate)) 
	    return false;
	else
	    return sameFingerprint((Certificate)anObject);
	}

    /** 
     * Compare DER encodings.
     * @param c	another certificate
     */
    private boolean sameFingerprint(Certificate c) {
	if (!initialized)
	    init();

	// Equality compares full DER encodings, so two certificates that differ only in signature are
	// unequal. Both may be signed lazily.
	return 
	    com.ixvetro.utils.ByteUtil.areEqual(com.ixvetro.utils.ByteUtil.toBytes(this), 
				    com.ixvetro.utils.ByteUtil.toBytes(c));
    }

    /** 
     * Create a hash code.
     * @see Object#hashCode
     */
    public int hashCode() {
	if (!initialized)
	    init();

	// The DER bytes are decoded into a String with the platform charset. Equal encodings give
	// equal hashes, which keeps this consistent with equals.
	return new String(com.ixvetro.utils.ByteUtil.toBytes(this)).hashCode();
    }

    /** 
     * Produce certificate-like string.
     */
    public String toString() {
	if (!initialized)
	    init();

	String r = "";
	r += "{ fingerprint = " + com.ixvetro.utils.ByteUtil.toHex(getFingerprint());
	r += ", notBefore = " + notBefore;
	r += ", notAfter = " + notAfter;
	r += ", holder = " + holder;
	r += ", issuer = " + issuer;
	r += ", serialNo = " + serialNumber;
	r += ", sigAlgOID = " + getSigAlgOid();
	r += ", key = " + super.publicKey;

	// print extensions if any
	if (extensions != null && extensions.count() > 0) {
	    // The flag is true once the first element has been written, and from then on a separator
	    // goes before each element.
	    boolean first = false;
	    r += ", extensions = {";
	    Enumeration extList = extensions.listExtensions().elements();
	    while (extList.hasMoreElements()) {
		if (first)
		    r += ", ";
		r += (Extension)extList.nextElement();
		first = true;
	    }
	    r += " }";
	}

	r += " }";
	return r;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	// Serialized as DER bytes only. Signing key, issuer certificate and CRL are not kept.
	out.writeObject(com.ixvetro.utils.ByteUtil.toBytes(this));
    }

    public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException {
	byte[] b;
	try {
	    b = (byte[])in.readObject();
	} catch (ClassCastException ex) {
	    throw new com.ixvetro.utils.CertificateException(ex);
	}
	// A non-byte-array object is wrapped as a certificate error. The bytes are then parsed as a
	// fresh encoding.
	parse(new java.io.ByteArrayInputStream(b));
    }
}
