/*
 * Decodes the subject alternative name extension into a list of GeneralName objects and renders
 * them as text. toString triggers decode when the inherited decoded flag is false; decode reads
 * every element of the outer sequence in encodedValue as a GeneralName and rejects a list with
 * none.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * The certificate extension to carry the subject alternative name.
 *
 */
public class SubjectAltNameExtension extends Extension {
  private static final ASN1ObjectIdentifier oid = X509Oids.subjectAltName;

  /**
   * Starts empty rather than null, and decode replaces it with a fresh vector.
   */
  private Vector subjectAltNames = new Vector();

  /**
   * A default constructor.
   */
  public SubjectAltNameExtension() {
    super(oid);
  }

  private void decode() {
    try {
      ByteArrayInputStream rawInput = new ByteArrayInputStream(encodedValue);

      ConstructedInputStream mainSequence = new SequenceInput(rawInput);

      subjectAltNames = new Vector();

      // Each GeneralName is built directly from the sequence stream, consuming one element per
      // pass until none remain.
      while (mainSequence.hasMoreElements())
        subjectAltNames.addElement(new GeneralName(mainSequence));

      mainSequence.close();

      // An empty sequence is rejected after the stream is closed; decoded is then left false.
      if (subjectAltNames.size() == 0)
        throw new ASN1Exception("No GeneralName defined for extension");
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

    StringBuffer result = new StringBuffer("subjectAltNameExtension {oid = ");
    result.append(oid.getDotted()).append(", critical = ").append(critical)
          .append(", value = [");

    // first adds a comma only between names. Example: names a and b give "subjectAltNames = {a,
    // b}".
    if (subjectAltNames != null) {
      boolean first = false;

      result.append("subjectAltNames = {");
      int size = subjectAltNames.size();
      for (int current = 0; current < size; current++) {
	if (first)
	  result.append(", ");
	result.append(subjectAltNames.elementAt(current).toString());
	first = true;
      }
      result.append("}");
    }

    result.append("]}");
    return result.toString();
  }
}
