package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.Extension;
import java.io.ByteArrayInputStream;

import java.io.IOException;

/**
 * A netscape extension for defining the type of a certificate.
 *
 */
public class NetscapeCertTypeExtension extends Extension {
  /**
   * Bit positions paired by index with usageNames; both arrays must stay the same length and
   * order.
   */
  private static final int[] bitIndices = {
    0, 1, 2, 3, 4, 5, 6, 7
  };

  private static final String[] usageNames = {
    "SSL CLIENT",
    "SSL SERVER",
    "SMIME",
    "OBJECT SIGNING",
    "RESERVED",
    "SSL_CA",
    "SMIME CA",
    "OBJECT SIGNING_CA"
  };

  private static final ASN1ObjectIdentifier oid = NETSCAPE_CERT_TYPE;

  /**
   * Replaced in decode by an array sized to the encoded bit length, so its length can differ from
   * bitIndices.
   */
  private boolean[] flags = new boolean[bitIndices.length];

  /**
   * Creates an empty extension.
   */
  public NetscapeCertTypeExtension() {
    super(oid);
  }

  /**
   * @param value a value from the listed flags
   * @return true if the value is used by the certificate
   */
  public boolean isUsageSet(int value) {
    if (!decoded) {
      decode();
    }

    // Bits past the encoded length count as unset; a negative value is not guarded.
    return ((flags != null) && (value < flags.length)) ? flags[value] : false;
  }

  /**
   * Lazily decodes the BIT STRING in encodedValue into flags; parse failures become
   * IllegalStateException.
   */
  private void decode() {

    // get the flags

    try {
      ByteArrayInputStream rawInput = new ByteArrayInputStream(encodedValue);
      ASN1BitString flagsString = new ASN1BitString(rawInput);

      flags = new boolean[flagsString.getBitLength()];

      int current = 0;
      try {
        for (current = 0; current < flags.length; current++)
          flags[current] = flagsString.getBit(current);
      } catch (ArrayIndexOutOfBoundsException ex) {
	throw new ASN1Exception("Unknown cert usage flag: " +
				current);
      }

    } catch (IOException ex) {
      throw new IllegalStateException(ex.toString());
    }

    decoded = true;
  }

  /**
   * Returns a String with the extensions.
   *
   * @return a String with the extensions
   */
  public String toString() {
    if (!decoded) {
      decode();
    }

    StringBuffer result = new StringBuffer("netscapeCertTypeExtension {oid = ");
    result.append(oid.getDotted()).append(", critical = ").append(critical)
          .append(", value = [");

    boolean first = false;

    // Only the eight named positions are listed, so extra encoded bits never appear in the output.
    for (int current = 0; current < bitIndices.length; current++)
      if (isUsageSet(current)) {
        if (first)
          result.append(", ");
        result.append(usageNames[current]);
        first = true;
      }

    result.append("]}");
    return result.toString();
  }
}
