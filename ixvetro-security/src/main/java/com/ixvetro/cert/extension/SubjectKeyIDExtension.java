package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/**
 * The implementation of the SubjectKeyIdentifier extension,
 * that gives a unique id for a public key.
 *
 */
public class SubjectKeyIDExtension extends Extension {
  private static final ASN1ObjectIdentifier oid = X509Oids.subjectKeyIdentifier;

  private byte[] keyID = null;

  /**
   * A default constructor.
   */
  public SubjectKeyIDExtension() {
    super(oid);
  }

  /**
   * The extension value is a single OCTET STRING whose bytes are the identifier; read failures
   * become IllegalStateException.
   */
  private void decode() {
    try {
      ByteArrayInputStream rawInput = new ByteArrayInputStream(encodedValue);
      keyID = ASN1OctetString.decodeBytes(rawInput);
    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }

    decoded = true;
  }

  /**
   * @return the key identifier
   */
  public byte[] getKeyID() {
    if (!decoded) {
      decode();
    }

    // Returns the array held by this object, so changes by the caller show in later calls.
    return keyID;
  }

  /**
   * Returns a String with the extension.
   *
   * @return a String with the extension
   */
  public String toString() {
    if (!decoded) {
      decode();
    }

    StringBuffer result = new StringBuffer("subjectKeyIDExtension {oid = ");
    // A null identifier prints as an empty value instead of failing in toHex.
    result.append(oid.getDotted()).append(", critical = ").append(critical)
          .append(", value = ")
          .append((getKeyID() != null) ? ByteUtil.toHex(getKeyID()) : "")
          .append("}");
    return result.toString();
  }
}
