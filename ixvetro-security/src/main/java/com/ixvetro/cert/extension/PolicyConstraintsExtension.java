/*
 * Decodes the policy constraints extension into two optional integers, requireExplicitPolicy and
 * inhibitPolicyMapping, and renders them as text. Both getters and toString call decode when the
 * inherited decoded flag is false. decode reads a sequence from encodedValue, takes each integer
 * only if its context tag is next, and sets decoded only after a successful parse.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * A class that implements the extension for policy constraints within
 * a certificate.
 *
 */
public class PolicyConstraintsExtension extends Extension {
  private static final ASN1ObjectIdentifier oid = X509Oids.policyConstraints;

  /**
   * Held as BigInteger, so any encoded integer size is kept without overflow; null means the field
   * was absent.
   */
  private BigInteger requireExplicitPolicy, inhibitPolicyMapping;

  /**
   * Creates an empty extension.
   */
  public PolicyConstraintsExtension() {
    super(oid);
  }

  /**
   * @return the requireExplicitPolicy value, or <code>null</code> if not
   *  present
   */
  public BigInteger getRequireExplicitPolicy() {
    if (!decoded) {
      decode();
    }

    return requireExplicitPolicy;
  }

  /**
   * @return the inhibitPolicyMapping value, or <code>null</code> if not
   *  present
   */
  public BigInteger getInhibitPolicyMapping() {
    if (!decoded) {
      decode();
    }

    return inhibitPolicyMapping;
  }

  private void decode() {

    // get the optional requireExplicitPolicy and inhibitPolicyMapping values

    try {
      ByteArrayInputStream rawInput = new ByteArrayInputStream(encodedValue);
      ConstructedInputStream mainSequence = new SequenceInput(rawInput);

      // Tag number 0 selects requireExplicitPolicy; it must come before tag 1, because each test
      // looks only at the next element.
      if (mainSequence.hasMoreElements() &&
          (mainSequence.peekTagNumber() == 0)) {
        // INTEGER tag
        mainSequence.checkTag(2);
        requireExplicitPolicy = ASN1Integer.readInteger(mainSequence);
      } else {
        // Both fields are assigned on every path, so a repeated decode after an earlier failure
        // never keeps a stale value.
        requireExplicitPolicy = null;
      }

      if (mainSequence.hasMoreElements() &&
          (mainSequence.peekTagNumber() == 1)) {
        // INTEGER tag
        mainSequence.checkTag(2);
        inhibitPolicyMapping = ASN1Integer.readInteger(mainSequence);
      } else {
        inhibitPolicyMapping = null;
      }

      // An extension must carry at least one of the two integers; with both absent, decoding fails
      // and decoded stays false.
      if ((requireExplicitPolicy == null) && (inhibitPolicyMapping == null))
        throw new ASN1Exception("Malformed extension contents");

      mainSequence.close();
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

    StringBuffer result = new StringBuffer("policyConstraintsExtension {oid = ");
    result.append(oid.getDotted()).append(", critical = ").append(critical)
          .append(", value = [");

    // second tracks whether requireExplicit was written, so the comma appears only between two
    // present values. Example: requireExplicit 0 and inhibitMapping 2 give "requireExplicit = 0,
    // inhibitMapping = 2"; only inhibitMapping 2 gives "inhibitMapping = 2".
    boolean second = false;

    if (getRequireExplicitPolicy() != null) {
      result.append("requireExplicit = ").append(getRequireExplicitPolicy());
      second = true;
    }

    if (getInhibitPolicyMapping() != null) {
      if (second)
        result.append(", ");

      result.append("inhibitMapping = ").append(getInhibitPolicyMapping());
    }

    result.append("]}");
    return result.toString();
  }
}
