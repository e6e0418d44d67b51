package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;

/**
 * A class that implements the KeyUsage for the possible use of
 * a certified public key.
 *
 */
public class KeyUsageExtension extends Extension {
  /**
   * Display names indexed by bit position; order must match usageValues and the bit numbering that
   * decode reads.
   */
  private static final String[] usageNames = {
    "DIGITAL SIGNATURE",
    "NON REPUDIATION",
    "KEY ENCIPHERMENT",
    "DATA ENCIPHERMENT",
    "KEY AGREEMENT",
    "KEY CERT_SIGN",
    "CRL SIGN",
    "ENCIPHER ONLY",
    "DECIPHER ONLY",
    };

  private static final int[] usageValues = {0, 1, 2, 3, 4, 5, 6, 7, 8};

  private static final ASN1ObjectIdentifier oid = X509Oids.keyUsage;

  /**
   * Sized to the nine known usages until decode replaces it with an array as long as the encoded
   * bit string.
   */
  private boolean[] flags = new boolean[usageValues.length];

  /**
   * Creates an empty extension.
   */
  public KeyUsageExtension() {
    super(oid);
  }

  /**
   * @param value a value from the listed flags
   * @return true if the value is used
   */
  public boolean isUsageSet(int value) {
    if (!decoded) {
      decode();
    }

    // Positions beyond the decoded bit length read as not set instead of throwing; a negative
    // value is not guarded.
    return ((flags != null) && (value < flags.length)) ? flags[value] : false;
  }

  /**
   * Lazily parses encodedValue as a BIT STRING, one flag per encoded bit; any IOException surfaces
   * as IllegalStateException.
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
	// Reports the index reached when getBit rejects a position within the declared bit length.
	throw new ASN1Exception("Unknown key usage flag: " +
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

    StringBuffer result = new StringBuffer("keyUsageExtension {oid = ");
    result.append(oid.getDotted()).append(", critical = ").append(critical)
          .append(", value = [");

    // Set after the first name is written, so later names get a leading separator.
    boolean first = false;

    for (int current = 0; current < usageValues.length; current++)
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
