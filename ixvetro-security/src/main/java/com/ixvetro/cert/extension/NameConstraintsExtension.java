/*
 * Decodes the name constraints extension value into two optional lists of GeneralName base names,
 * permitted and excluded, and renders them as text. Both getters and toString call decode on first
 * use. decode parses encodedValue, fills the lists and sets the inherited decoded flag only if it
 * finishes without failing. A list stays null when its tagged part is absent, and a value with
 * neither part is rejected.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.cert.Extension;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.X509Oids;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.util.Vector;

/**
 * A class that implements the extension for name constraints within a
 * certificate.
 *
 */
public class NameConstraintsExtension extends Extension {
  private static final ASN1ObjectIdentifier oid = X509Oids.nameConstraints;

  /**
   * Each holds GeneralName objects in encoded order; null means the tagged part was absent, while
   * a present but empty part gives an empty vector.
   */
  private Vector permittedSubtrees, excludedSubtrees;

  /**
   * Creates an empty extension.
   */
  public NameConstraintsExtension() {
    super(oid);
  }

  /**
   * @return the permitted subtrees as GeneralNames, or <code>null</code>
   *   if not present
   */
  public Vector getPermittedSubtrees() {
    if (!decoded) {
      decode();
    }

    return permittedSubtrees;
  }

  /**
   * @return the excluded subtrees as GeneralNames, or <code>null</code>
   *   if not present
   */
  public Vector getExcludedSubtrees() {
    if (!decoded) {
      decode();
    }

    return excludedSubtrees;
  }

  private void decode() {

    // get the permitted and/or excluded subtrees

    try {
      ByteArrayInputStream rawInput = new ByteArrayInputStream(encodedValue);
      ConstructedInputStream mainSequence = new SequenceInput(rawInput);

      // Tag number 0 marks the permitted list and is tested first; a value holding only the
      // excluded list fails this test and is picked up by the tag 1 test below.
      if (mainSequence.hasMoreElements() &&
          (mainSequence.peekTagNumber() == 0)) {
        // SEQUENCE tag
        mainSequence.checkTag(16);
        ConstructedInputStream permittedSequence = new SequenceInput(mainSequence);

        // Created before the loop, so an empty permitted sequence still yields a non-null, empty
        // vector.
        permittedSubtrees = new Vector();

        while (permittedSequence.hasMoreElements()) {
          ASN1Sequence generalSubtree = new ASN1Sequence(permittedSequence);

          // Only element 0 of each GeneralSubtree, the base name, is kept, rebuilt from its
          // encoding; any minimum or maximum is ignored.
          permittedSubtrees.addElement(new GeneralName(
              ByteUtil.toInputStream(generalSubtree.getElement(0))));
        }

        permittedSequence.close();
      }

      if (mainSequence.hasMoreElements() &&
          (mainSequence.peekTagNumber() == 1)) {
        // SEQUENCE tag
        mainSequence.checkTag(16);
        // Read from mainSequence, so it consumes only the nested excluded part and leaves
        // mainSequence positioned after it.
        ConstructedInputStream excludedSequence = new SequenceInput(mainSequence);

        excludedSubtrees = new Vector();

        while (excludedSequence.hasMoreElements()) {
          ASN1Sequence generalSubtree = new ASN1Sequence(excludedSequence);

          excludedSubtrees.addElement(new GeneralName(
              ByteUtil.toInputStream(generalSubtree.getElement(0))));
        }

        excludedSequence.close();
      }

      mainSequence.close();

      // Checked after both optional parts are read; if neither was present, decoding fails here
      // and decoded stays false, so the next getter or toString call decodes again.
      if ((permittedSubtrees == null) && (excludedSubtrees == null))
        throw new ASN1Exception("No name constraints defined for extension");

    } catch (IOException ex) {
      // Read errors are rethrown as an unchecked exception, so decode and its callers declare no
      // IOException.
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

    StringBuffer result = new StringBuffer("nameConstraintsExtension {oid = ");
    result.append(oid.getDotted()).append(", critical = ").append(critical)
          .append(", value = [");

    // second records that the permitted part was written, so the excluded part gets a leading
    // comma; each first flag does the same for names within one list. Example: permitted {a, b}
    // and excluded {c} give "permitted = {a, b}, excluded = {c}".
    boolean second = false;

    if (getPermittedSubtrees() != null) {
      boolean first = false;

      result.append("permitted = {");
      int size = getPermittedSubtrees().size();
      for (int current = 0; current < size; current++) {
	if (first)
	  result.append(", ");
	result.append(getPermittedSubtrees().elementAt(current)
		      .toString());
	first = true;
      }
      result.append("}");
      second = true;
    }

    if (getExcludedSubtrees() != null) {
      boolean first = false;

      if (second)
        result.append(", ");

      result.append("excluded = {");
      int size = getExcludedSubtrees().size();
      for (int current = 0; current < size; current++) {
	if (first)
	  result.append(", ");
	result.append(getExcludedSubtrees().elementAt(current)
		      .toString());
	first = true;
      }
      result.append("}");
    }

    result.append("]}");
    return result.toString();
  }
}
