package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import java.io.ByteArrayInputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * X.501 distinguished name, as specified in X.509.  
 * To create a distinguished name, create
 * a new DistinguishedName object and invoke <CODE>addAttribute</CODE>.
 */
public class DistinguishedName
    extends NameBase implements ASN1Element, Externalizable  {
    /**
     * The list of RDNs in insertion order. It drives encoding, toString, equals and hashCode. The
     * string fields below only copy values out of it.
     */
    private Vector attributes      = new Vector();
    private String organization    = null;
    private String locality        = null;
    private String commonName      = null;
    private String state              = null;
    private String email    = null;
    private String title       = null;

    /**
     * The three caches below are derived from attributes. Anything that changes attributes must
     * clear them. A hashCache of -1 means not yet computed.
     */
    private ASN1Sequence encodedForm;
    private String stringForm;
    private int hashCache = -1;

    
    /**
     * Constructs a new DistinguishedName object.
     */
    public DistinguishedName() { }


    /**
     * Reads a DistinguishedName from an input stream.
     */
    public DistinguishedName (InputStream i) throws IOException {
        read (i);
    }


    /**
     * Add an attribute to this DN.
     */
    public void addAttribute (RdnAttribute at) { 
        // The attribute is always kept. Only ASN1String values are copied into the fields, and a
        // later attribute of the same type overwrites the field. getValue(type) still returns the
        // first one.
        attributes.addElement(at);

        Enumeration e = at.types();
        while (e.hasMoreElements()) {
            ASN1ObjectIdentifier type = (ASN1ObjectIdentifier) e.nextElement();
            ASN1Element value = at.valueFor(type);
            if (!(value instanceof ASN1String)) {
                continue;
            }
            ASN1String s = (ASN1String) value;


            if (type.equals(X509Oids.countryName)) {
                // The country value lives in the superclass and is what getValue() returns.
                super.value = s.value;
            } else if (type.equals(X509Oids.organizationName)) {
                organization = s.value;
            } else if (type.equals(X509Oids.commonName)) {
                commonName = s.value;
            } else if (type.equals(X509Oids.localityName)) {
                locality = s.value;
            } else if (type.equals(X509Oids.stateOrProvinceName)) {
                state = s.value;
            } else if (type.equals(X509Oids.emailAddress)) {
                email = s.value;
            } else if (type.equals(X509Oids.title)) {
                title = s.value;
            }
        }
        // The caches are dropped because the attribute list changed.
        stringForm = null;
        encodedForm = null;
        hashCache = -1;
    }


    /**
     * Get the value of the given attribute, or null if the object
     * does not have one.  The first attribute containing the type
     * is used.
     *
     * @see com.ixvetro.cert.X509Oids
     */
    public ASN1Element getValue(ASN1ObjectIdentifier type) {
        RdnAttribute a = findAttribute(type);
        return ((a != null) ? a.valueFor(type) : null);
    }


    /**
     * Find the RdnAttribute in this DN that contains the specified type.
     */
    public RdnAttribute findAttribute(ASN1ObjectIdentifier type) {
        for (Enumeration e = attributeElements(); e.hasMoreElements();) {
            RdnAttribute a = (RdnAttribute) e.nextElement();
            // Null entries are skipped.
            if (a != null && a.valueFor(type) != null) {
                return a;
            }
        }
        return null;
    }


    /**
     * Read the DN from an input stream, replacing any previous
     * contents.
     */
    public void read (InputStream is) throws IOException {
        // Cleared first, so read replaces the contents and does not append to them.
        reset();
        ConstructedInputStream i = new SequenceInput(is);
        while (i.hasMoreElements()) {
            addAttribute (new RdnAttribute(i));
        }
        i.close();
    }


    private void reset() {
        attributes.removeAllElements();
        organization = null;
        locality = null;
        commonName = null;
        state = null;
        email = null;
        title = null;
        stringForm = null;
        encodedForm = null;
        hashCache = -1;
    }


    /**
     * Encodes this DistinguishedName in DER format.
     */
    public void encodeTo (OutputStream os) throws IOException {
        buildEncoding().encodeTo(os);
    }

    
    /**
     * Returns the length of this DistinguishedName in DER format.
     */
    public int getEncodedLength() {
        return buildEncoding().getEncodedLength();
    }


    ASN1Sequence buildEncoding() {
        if (encodedForm == null) {
            ASN1Sequence result = new ASN1Sequence();
            int size = attributeCount();
            for (int i = 0; i < size; i++) {
                // Encoded in insertion order, the same order read consumed them.
                result.addElement((RdnAttribute) attributes.elementAt(i));
            }
            encodedForm = result;
        }
        return encodedForm;
    }


    /**
     * Returns this DistinguishedName as a string.
     * Attributes are reverse ordered.
     */
    public String toString() {
        if (stringForm == null) {
            StringBuffer result = new StringBuffer();
            // Printed last to first. Attributes added as C, O, CN print as CN, O, C, joined by
            // commas.
            for (int i = attributeCount() - 1; i >= 0; i--) {
                result.append(getAttribute(i).toString());
                result.append(',');
            }
            // Removes the trailing comma. An empty name gives an empty string.
            if (result.length() > 0) {
                result.setLength(result.length() - 1);
            }
            stringForm =  result.toString();
        }
        return stringForm;
    }


    /**
     * Returns the attributes from this DistinguishedName.
     * Each Vector element is of type com.ixvetro.cert.RdnAttribute.
     */
    public Vector getAttributes() {
        if (attributes == null) {
            attributes = new Vector();
            if (organization != null) {
                attributes.addElement (new RdnAttribute(
                    X509Oids.organizationName, organization));
            }
            if (locality != null) {
                attributes.addElement (new RdnAttribute(
                    X509Oids.localityName, locality));
            }
            if (commonName != null) {
                attributes.addElement (new RdnAttribute(
                    X509Oids.commonName, commonName));
            }
            if (state != null) {
                attributes.addElement (new RdnAttribute(
                    X509Oids.stateOrProvinceName, state));
            }
            if (email != null) {
                attributes.addElement(new RdnAttribute(
                    X509Oids.emailAddress, email));
            }
            if (super.value != null) {
                attributes.addElement(new RdnAttribute(
                    X509Oids.countryName, super.value));
            }
            if (title != null) {
                attributes.addElement(new RdnAttribute(
                    X509Oids.title, title));
            }
        }
        return attributes;
    }


    /**
     * Returns the attributes for this DistinguishedName.
     */
    public Enumeration attributeElements() {
        return getAttributes().elements();
    }


    /**
     * Returns the number of attributes in this DistinguishedName.
     */
    public int attributeCount() {
        return getAttributes().size();
    }


    /**
     * Returns the attribute at the given index.
     */
    public RdnAttribute getAttribute(int i) {
        return (RdnAttribute) getAttributes().elementAt(i);
    }


    /**
     * Returns the value of this name.
     */
    public String getValue () {
        return super.value;
    }

    /**
     * Compares this object for equality with another.
     */
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (other == null || getClass() != other.getClass()) { return false; }
        DistinguishedName dn = (DistinguishedName) other;
        // The comparison depends on order. The same RDNs in a different order are not equal.
        if (dn.attributeCount() != attributeCount()) { return false; }
        for (int i = 0, n = attributeCount(); i < n; i++) {
            if (!getAttribute(i).equals(dn.getAttribute(i))) { 
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the hash code for this object.
     */
    public int hashCode() {
        // A real hash of -1 matches the sentinel and is recomputed on every call.
        if (hashCache == -1) {
            // Built from the RDN hash codes, so names that equals matches hash alike.
            hashCache = 0;
            // For RDN hashes h1, h2 the result is 31 * h1 + h2. An empty name hashes to 0.
            for (int i = 0, n = attributeCount(); i < n; i++)
                hashCache = 31 * hashCache + getAttribute(i).hashCode();
        }
        return hashCache;
    }


    /**
     * Save state.
     */
    public void writeExternal (ObjectOutput theStream) throws IOException {
        // Stored as DER bytes inside one byte[] object. readExternal parses them back through
        // read.
        byte[] result = buildEncoding().getEncoded();
        theStream.writeObject(result);
    }


    /**
     * Read state.
     */
    public void readExternal (ObjectInput theStream) 
        throws IOException, ClassNotFoundException 
    {
        byte[] result = (byte[]) theStream.readObject();
        read (new ByteArrayInputStream (result));
    }
}
