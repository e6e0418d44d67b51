package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Sequence;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.KeyEncodingUtil;
import com.ixvetro.utils.CertificateException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/** RSA Public Key with ASN1 output. The sequence is kept and used
 *  if possible.
 */

public  class RSAPublicKey
	extends RsaKey implements CipherConfig, Externalizable {
  /**
 * The algorithm Id. Defaults to rsaEncryption when unset.
 */
  private AlgorithmIdentifier algorithmId = null;
  /**
   * Bare modulus and exponent sequence.
   */
  private ASN1Sequence cachedSequence = null;
  /**
   * SubjectPublicKeyInfo built from this key on first use.
   */
  private ASN1Sequence cachedSpki = null;

  public RSAPublicKey() {
    super();
  }
  /**
   *  Instantiates a new RSA public key with these values.
   * @param n the modulus
   * @param e the exponent
   */
  public RSAPublicKey(BigInteger n, BigInteger e) {
    super(n, e);
  }
  /** Init method for this key.
   * @param algId the algorithm identifier for this key, if any
   * @param seq the sequence of values which form the key
   * @exception AlgorithmException unsupported algorithm identifier
   * @exception CertificateException unable to decode params sequence
   */
  public void init (AlgorithmIdentifier algId, ASN1Element seq)
    throws AlgorithmException, CertificateException {
    // Parameters must be absent or NULL; anything else throws before any field changes.
    ASN1Element params = algId.parameters;
    if ((params == null) || (params instanceof ASN1Null)) {
      decodeSequence(seq);
      // Must stay after decodeSequence, which sets algorithmId to null.
      algorithmId = algId;
    } else {
      throw new AlgorithmException();
    }
  }
  /** decodes a sequence into the modulus and the exponent. Stores
   * it for use if possible.
   */
  private void decodeSequence(ASN1Element data)
    throws CertificateException {
    try {
      ASN1Sequence seq = (ASN1Sequence)data;
      modulus =  ((ASN1Integer) seq.getElement(0)).value;
      exponent = ((ASN1Integer) seq.getElement(1)).value;
      cachedSequence = seq;
      algorithmId = null;
      invalidateCache();
    } catch (ClassCastException e) {
      throw new CertificateException(e.toString());
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new CertificateException(e.toString());
    }
  }
  /**
   * @return the algorithm identifier for this key.
   */
  public AlgorithmIdentifier getAlgorithmId() {
    if (algorithmId == null) {
      algorithmId = StandardAlgorithmIds.rsaIdentifier;
    }
    return algorithmId;
  }
  /**
   * @return an ASN1 Sequence ready for encoding
   */
  public ASN1Element getParameters()  {
    if (cachedSequence == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(new ASN1Integer(modulus));
      seq.addElement(new ASN1Integer(exponent));
      cachedSequence = seq;
    }
    return cachedSequence;
  }
  /**
   * @return true for a public key
   */
  public boolean hasPrivateKey() {
    return true;
  }
  public String toString() {
    StringBuffer buf = new StringBuffer("{ modulus = ");
    buf.append(modulus).append(", exponent = ").append(exponent).append(" }");
    return buf.toString();
  }
  public void clear() {
    super.clear();
    cachedSequence = null;
  }
  public void finalize() {
    clear();
  } 
  /**
   * The ASN.1 caches are copied through an encode and decode round trip instead of being shared.
   * Stream errors become CryptoRuntimeException.
   */
  public Object clone() {
    RSAPublicKey out = new RSAPublicKey();
    try {
    if (algorithmId != null) {
      out.algorithmId = new AlgorithmIdentifier(ByteUtil.toInputStream(algorithmId));
    }
    } catch (IOException e) {
      throw new CryptoRuntimeException("Error writing algorithm identifier to stream");
    }
    try {
    if (cachedSequence != null) {
      out.cachedSequence = new ASN1Sequence(ByteUtil.toInputStream(cachedSequence));
    }
    } catch (IOException e) {
      throw new CryptoRuntimeException("Error writing key contents to stream");
    }
    try {
    if (cachedSpki != null) {
      out.cachedSpki = new ASN1Sequence(ByteUtil.toInputStream(cachedSpki));
    }
    } catch (IOException e) {
      throw new CryptoRuntimeException("Error writing SPKI to stream");
    }    
    if (modulus != null) {
      out.modulus = new BigInteger(modulus.toByteArray());
    }
    if (exponent != null) {
      out.exponent = new BigInteger(exponent.toByteArray());
    }
    return out;
  }
  /** Decodes the key from a stream.
   * @param in an input stream
   */
  public void decodeFrom(InputStream in) throws IOException {
    try {
      ASN1Sequence seq = new ASN1Sequence(in);
      int size = seq.size();
      // Both accepted forms have two elements and are told apart by the first one: an INTEGER
      // means a bare key, anything else must be an AlgorithmIdentifier sequence followed by a BIT
      // STRING.
      if (size == 2) {
	// Either a bare RSAPublicKey sequence or a SubjectPublicKeyInfo
	if (seq.getElement(0) instanceof ASN1Integer) {
	  decodeSequence(seq);
	} else {
	  // The bit string content is parsed as ASN.1 and must be the bare two-integer key.
	  init(new AlgorithmIdentifier((ASN1Sequence)seq.getElement(0)),
	       ASN1Codec.readObject(((ASN1BitString) seq.getElement(1)).bits));
	}
      } else {
	throw new ASN1Exception("Sequence has wrong number of components.");
      }
    } catch (AlgorithmException ex) {
      throw new CertificateException(ex.toString());
    } catch (ClassCastException e) {
      throw new CertificateException(e.toString());
    }
  }
  /**
   * Write this object's ASN.1 encoding to an output stream.
   * Uses the cached SPKI sequence.
   * @param out the output stream
   */
  public void encodeTo(OutputStream out) throws IOException {
    // Writes SubjectPublicKeyInfo, so decodeFrom reads this output through the non-INTEGER branch.
    getCachedSpki().encodeTo(out);
  }
  public int getEncodedLength() {
    return getCachedSpki().getEncodedLength();
  }
  private void invalidateCache() {
    cachedSpki = null;
  }
  private ASN1Sequence getCachedSpki() {
    if (cachedSpki == null) {
      cachedSpki = KeyEncodingUtil.encodePublicKey(this);
    }
    return cachedSpki;
  }
  /**
   * The serialized form is the encoding as one byte[] object; readExternal feeds it back through
   * decodeFrom.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    byte[] encoding = ByteUtil.toBytes(this);
    out.writeObject(encoding);
  }
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    byte[] encoding = null;
    try {
      encoding = (byte []) in.readObject();
    } catch (ClassCastException e) {
      throw new CertificateException(e);
    }
    decodeFrom(new ByteArrayInputStream(encoding));
  }      
}
