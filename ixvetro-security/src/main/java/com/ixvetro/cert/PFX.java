package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.crypto.AlgorithmBitString;
import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.PBEParameters;
import com.ixvetro.crypto.RandomSource;
import com.ixvetro.crypto.StandardAlgorithmIds;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A collection of password-protected {@link com.ixvetro.cert.SafeContents
 * SafeContents}.
 * <p>
 * The class supports password-integrity mode only; public-key integrity
 * mode is not supported.
 * @see com.ixvetro.cert.CertChain
 * @see com.ixvetro.cert.SafeContents
 * @see com.ixvetro.cert.PkcsBag
 */
public class PFX implements ASN1Element {
    /**
     * The SafeContents this PFX contains.
     */
    public Vector safes = new Vector();

    /**
     * The password for the PFX;  null is the default.
     */
    public String password;


    /**
     * Holds the MAC algorithm, taken from macData on load or defaulted in computeMac.
     */
    private AlgorithmIdentifier encryptionKey;
    private byte[] mac;
    private byte[] salt;    // Default: 8 bytes, random 
    private BigInteger iterationCount;  // Default: 1024


    /**
     * Cleared by load, by addSafe and by a changed password. Editing the public safes vector
     * directly does not clear it.
     */
    private ASN1Sequence cachedEncoding;


    /**
     * Create a new empty PFX.
     */
    public PFX() { }


    /**
     * Read a PFX from a stream.
     * @param password the password to decrypt the PFX
     * @param inputStream the stream to read from.
     */
    public PFX(String password, InputStream inputStream) throws IOException {
        this();
        // The password is set before load, because load verifies the MAC with it.
        setPassword(password);
        load(inputStream);
    }


    /**
 	 * Read a PFX from an input stream.  The data must be in DER format.
     * @param aInput an input stream
     */
    public void load (InputStream aInput) throws IOException {
        cachedEncoding = null;
        ConstructedInputStream top = new SequenceInput(aInput);

        // Read version
        int version = ASN1Integer.readInteger(top).intValue();
        if (version != 3) {
            throw new ASN1Exception("Expecting version 3, got version " + 
                version);
        }

        // Read AuthenticatedSafe
        ConstructedInputStream contentInfo = new SequenceInput(top);
        ASN1ObjectIdentifier contentType = new ASN1ObjectIdentifier(contentInfo);
        if (contentType.matches(ASN1Codec.pkcs1Oid, 7, 1)) {
            byte[] authSafeBytes = null;
            if (contentInfo.hasMoreElements()) {
                ConstructedInputStream safeStream=new ConstructedInputStream(contentInfo, 0);
                byte[] safeInfos = ASN1OctetString.decodeBytes(safeStream);
                // The MAC is checked over these exact bytes as read, not over a re-encoding of the
                // parsed safes.
                authSafeBytes = safeInfos;
                safeStream.close();
                ConstructedInputStream safesStream = new SequenceInput(
                    new ByteArrayInputStream(safeInfos));
                while (safesStream.hasMoreElements()) {
                    // addSafe clears mac, so all safes are added before macData is read. The
                    // reverse order would discard the MAC just loaded.
                    addSafe (new SafeContents(this, 
                        new ASN1Sequence(safesStream)));
                }
                safesStream.close();
            }
            contentInfo.close();
            if (top.hasMoreElements()) {
                ConstructedInputStream pfxMacStream = new SequenceInput(top);
                AlgorithmBitString macAlgorithm = 
                    new AlgorithmBitString(pfxMacStream);
                encryptionKey = macAlgorithm.algorithm;
                mac = macAlgorithm.value;

                salt = ASN1OctetString.decodeBytes(pfxMacStream);
                if (pfxMacStream.hasMoreElements()) {
                    iterationCount = ASN1Integer.readInteger(pfxMacStream);
                } else {
                    // A missing count means 1. buildEncoding leaves a count of 1 out, so the two
                    // match.
                    iterationCount = BigInteger.valueOf(1);
                }
                pfxMacStream.close();
                if (authSafeBytes != null) {
                    verifyMac(authSafeBytes);
                }
            } else {
                // Without macData the MAC fields are cleared, so the next encoding computes a new
                // MAC with default values.
                encryptionKey = null;
                mac = null;
                salt = null;
                iterationCount = null;
            }
            top.close();

        } else if (contentType.matches(ASN1Codec.pkcs1Oid, 7, 2)) {
            throw new ASN1Exception("Public-key integrity mode not supported");
        } else {
            throw new ASN1Exception("Invalid integrity mode OID " +
                contentType.getDotted());
        }
    }


    /**
     * Encode this PFX in DER format.  The encoded representation is written
     * to the output stream.  The representation is cached so a future
     * call to encodeTo is efficient, unless any of the fields used to
     * compute the encoding have changed (i.e., password), in which case
     * it is recomputed.
     * @param anOutput an output stream 
     */
    public void encodeTo(OutputStream anOutput) throws IOException {
        buildEncoding().encodeTo(anOutput);
    }


    private ASN1Sequence buildEncoding() {
        if (cachedEncoding != null) {
            return cachedEncoding;
        }

        ASN1Sequence result = new ASN1Sequence();
        result.addElement(new ASN1Integer(3L));
        ASN1Sequence authSafe = new ASN1Sequence();
        authSafe.addElement(new ASN1ObjectIdentifier(
            ASN1Codec.pkcs1Oid, 7, 1));
        byte[] safes = ByteUtil.toBytes(new ASN1Sequence(this.safes));
        authSafe.addElement(new ASN1Constructed(
            new ASN1OctetString(safes), 0));
        result.addElement(authSafe);

        ASN1Sequence macData = new ASN1Sequence();
        // A MAC that was loaded, and not cleared since, is written again unchanged.
        if (mac == null) {
            try {
                computeMac();
            } catch (AlgorithmException ex) {
                // buildEncoding declares no checked exceptions, so MAC failures surface as
                // CryptoRuntimeException from encodeTo or getEncodedLength.
                throw new CryptoRuntimeException(ex.toString());
            } catch (CipherException ex) {
                throw new CryptoRuntimeException(ex.toString());
            }
        }
        macData.addElement(new AlgorithmBitString(encryptionKey, mac));
        macData.addElement(new ASN1OctetString(salt));
        // A count of 1 is omitted, and load reads an absent count as 1.
        if (iterationCount.intValue() != 1) {
            macData.addElement(new ASN1Integer(iterationCount));
        }
        result.addElement(macData);

        cachedEncoding = result;
        return result;
    }


    /**
     * Computes the MAC over the safes and updates its value, filling in
     * default values for the <code>encryptionKey</code>,
     * <code>salt</code>, and <code>iterationCount</code> where
     * they are unset.
     */
    private void computeMac() throws AlgorithmException, CipherException {
        if (encryptionKey == null) {
            encryptionKey = StandardAlgorithmIds.hmacSha256Identifier;
        }
        if (salt == null) {
            byte[] seed = new byte[8];
            salt = RandomSource.getInstance().nextBytes(seed);
        }
        if (iterationCount == null) {
            iterationCount = BigInteger.valueOf(1024);
        }

        byte mode = 3;
        // The digest length is used as the MAC key length. With the default HMAC-SHA256 identifier
        // this is 32 bytes.
        int saltLen = 
            DigestBase.getInstance(encryptionKey).getDigestLength();

        byte[] macKey = PBEParameters.deriveKey(mode, saltLen, encryptionKey,
            password, salt, iterationCount.intValue());

        HMAC hmac = new HMAC(encryptionKey, macKey);
        // The MAC covers the DER of the safes sequence, built the same way as the bytes
        // buildEncoding places in the octet string.
        byte[] der = ByteUtil.toBytes(new ASN1Sequence(this.safes));
        mac = hmac.digest(der);
    }


    /**
     * Checks the MAC read from the encoding against the MAC computed
     * over the given authenticated safe contents.
     */
    private void verifyMac(byte[] data) throws IOException {
        byte[] expected;
        try {
            byte mode = 3;
            int saltLen =
                DigestBase.getInstance(encryptionKey).getDigestLength();
            byte[] macKey = PBEParameters.deriveKey(mode, saltLen,
                encryptionKey, password, salt, iterationCount.intValue());
            expected = new HMAC(encryptionKey, macKey).digest(data);
        } catch (AlgorithmException ex) {
            throw new ASN1Exception(ex.toString());
        } catch (CipherException ex) {
            throw new ASN1Exception(ex.toString());
        }
        // A null MAC always fails. MessageDigest.isEqual also fails when the lengths differ.
        if (mac == null || !MessageDigest.isEqual(expected, mac)) {
            throw new ASN1Exception("PFX MAC verification failed");
        }
    }


    /**
     * Returns the length of the encoded representation of this object.
     * @return the length of this PFX object, in bytes.
     */
    public int getEncodedLength() {
        return buildEncoding().getEncodedLength();
    }


    /**
     * Set the password for this PFX.
     *
     * Invalidates any cached representation of this PFX and causes
     * the MAC to be recomputed if the password has changed.
     */
    public void setPassword(String p) {
        // The comparison handles null on either side. Setting the same password again keeps both
        // the cache and the MAC.
        if (this.password == null ? p != null : !this.password.equals(p)) {
            cachedEncoding = null;
            mac = null;
        }

        this.password = p;
    }


    /**
     * Add a SafeContents to this PFX.
     * This method invalidates any cached representation of this PFX and
     * will cause the MAC to be recomputed.
     */
    public void addSafe(SafeContents safe) {
        safes.addElement(safe);
        cachedEncoding = null;
        mac = null;
    }


    /**
     * Return a human-readable description of the PFX.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append('{');
        // first turns true after the first entry, so separators go only between entries, as in
        // "{[a], [b]}".
        boolean first = false;
        Enumeration e = safes.elements();
        while (e.hasMoreElements()) {
            if (first != false) {
                result.append(", ");
            }
            result.append('[');
            result.append(e.nextElement().toString());
            result.append(']');
            first = true;
        }
        result.append('}');

        return result.toString();
    }


}
