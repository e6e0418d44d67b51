package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This class handles parsing and encoding of AlgorithmIdentifiers 
 * for OAEP key pairs to and from ASN1Elements and primitive types.
 */
public class OAEPParameters extends AlgorithmIdentifier 
{
    /** The OID of this AlgorithmIdentifier. */
    static final ASN1ObjectIdentifier HASH_OID = new 
	ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 7);
    /** The OID of the AlgorithmIdentifier that carries the label. */
    static final ASN1ObjectIdentifier MGF_OID  = new
	ASN1ObjectIdentifier(ASN1Codec.pkcs1Oid, 1, 9);

    /** The hash algorithm. */
    private AlgorithmIdentifier hashAlgorithm;

    /** The mask generation algorithm. */
    private AlgorithmIdentifier maskGenAlgorithm;

    /**
     * A label to tie the OAEPParameters to a specific use.  If the label is
     * null, then the default (empty) value will be used.
     */
    public byte[] label;

    /** Creates an OAEPParameters object from an ASN1Element retrieved from
     *  another AlgorithmIdentifier.
     *
     * @param parameters The parameters.
     *
     * @throws AlgorithmException The parameters are not well-formed, or are of
     *     an unknown type.
     */
    public OAEPParameters(ASN1Element parameters)
	throws AlgorithmException
    {
	// The OID is always HASH_OID. The parameters must form a three-element ASN1Sequence, or
	// parsing fails.
	super(OAEPParameters.HASH_OID, parameters);
	parseParameters();
    }
  
    /**
     * Creates an OAEPParameters object from the hash algorithm, the mask
     * generation algorithm and the label.
     *
     * @param hashAlgorithm The hash algorithm we are using.
     * @param maskGenAlgorithm The mask generation algorithm (usually MGF1) that we are using.
     * @param label The label to tie the OAEPParameters to a specific use.
     */
    public OAEPParameters(AlgorithmIdentifier hashAlgorithm,
			  AlgorithmIdentifier maskGenAlgorithm,
			  byte[] label)
    {
	// The encoding is built before the fields are set, so the fields and the encoding agree from
	// the start.
	super(OAEPParameters.HASH_OID,
	      encodeParameters(hashAlgorithm, maskGenAlgorithm, label));
	this.hashAlgorithm = hashAlgorithm;
	this.maskGenAlgorithm = maskGenAlgorithm;
	// A null label is kept null here, while the encoding uses an empty array in its place.
	this.label = label;
    }

    /**
     * Parses the supplied parameters, built from either the constructor with an ASN1Element, or 
     * the super class readFrom method.
     * @throws AlgorithmException If the parameters are incorrectly formatted or cannot be read.
     */
    private void parseParameters()
	throws AlgorithmException
    {
	/* The parameter for OAEP keys is a three-element sequence, each element a different parameter
	 * for OAEP key generation. */
	Vector threes = ((ASN1Sequence) super.parameters).elements;

	// Exactly three elements are required: hash, mask generation and label, in that order.
	if (threes.size() != 3) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}

	/* Extract and verify the first element, the hash algorithm.  It is
	 * another AlgorithmIdentifier, which may have been decoded either as
	 * one or as a sequence of an object identifier and its parameters.
	 */
	ASN1Constructed p = (ASN1Constructed) threes.elementAt(0);

	// Each element must carry the explicit context tag that matches its position: [0], [1] and
	// [2].
	if (p.tagNumber != 0) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}
	Vector elements = p.elements;
	if (elements.size() != 1) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}
	// A decoded stream yields a plain two-element sequence, while the built form already holds an
	// AlgorithmIdentifier; both are accepted.
	if (elements.elementAt(0) instanceof ASN1Sequence) {
	    elements = ((ASN1Sequence) elements.elementAt(0)).elements;

	    if (elements.size() != 2) {
		throw new AlgorithmException("Parameters not formatted" + 
					     " correctly");
	    }
	    // A non-OID first element raises ClassCastException, which is not caught here.
	    this.hashAlgorithm = new AlgorithmIdentifier
			((ASN1ObjectIdentifier) elements.elementAt(0),
			 (ASN1Element) elements.elementAt(1));
	} else if (elements.elementAt(0) instanceof AlgorithmIdentifier) {
	    this.hashAlgorithm = (AlgorithmIdentifier) elements.elementAt(0);
	} else {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}

	/* Extract and verify the second element, the mask-generation algorithm.
	 * The structure of the element is similar to the first element; it is
	 * another AlgorithmIdentifier.
	 */
	p = (ASN1Constructed) threes.elementAt(1);
	// The mask generation algorithm must be tagged [1].
	if (p.tagNumber != 1) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}
	elements = p.elements;
	if (elements.size() != 1) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}

	// Same two accepted forms as for the hash algorithm.
	if (elements.elementAt(0) instanceof ASN1Sequence) {
	    elements = ((ASN1Sequence) elements.elementAt(0)).elements;

	    if (elements.size() != 2) {
		throw new AlgorithmException("Parameters not formatted" + 
					     " correctly");
	    }
	    this.maskGenAlgorithm =  
		new AlgorithmIdentifier
		((ASN1ObjectIdentifier) elements.elementAt(0), 
		 (ASN1Element) elements.elementAt(1));
	} else if (elements.elementAt(0) instanceof AlgorithmIdentifier) {
	    this.maskGenAlgorithm = (AlgorithmIdentifier) elements.elementAt(0);
	} else {
	    throw new AlgorithmException("Parameters not formatted correctly");
	}

	/* Extract and verify the third element, the label.  The value of the
	 * context-specific tag is an AlgorithmIdentifier whose parameters
	 * hold the label as an octet string.
	 */
	p = (ASN1Constructed) threes.elementAt(2);
	// The label must be tagged [2].
	if (p.tagNumber != 2) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}
	elements = p.elements;
	if (elements.size() != 1) {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}


	if (elements.elementAt(0) instanceof ASN1Sequence) {
	    elements = ((ASN1Sequence) elements.elementAt(0)).elements;
	    if (elements.size() != 2) {
		throw new AlgorithmException("Parameters not formatted" + 
					     " correctly");
	    }
	    // The label is the parameter of the wrapped identifier, so its OID is not checked.
	    this.label = ((ASN1OctetString) elements.elementAt(1)).bytes;	
	} else if (elements.elementAt(0) instanceof AlgorithmIdentifier) {
	    // An identifier whose parameters are not an octet string raises ClassCastException.
	    this.label = ((ASN1OctetString)
			  ((AlgorithmIdentifier) 
			   elements.elementAt(0)).parameters).bytes;
	} else {
	    throw new AlgorithmException("Parameters not formatted" + 
					 " correctly");
	}
    }

    /**
     * Retrieves the hash algorithm in use.
     * @return a copy of the AlgorithmIdentifier of the hash algorithm.
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
	// Throws NullPointerException if no hash algorithm was set.
	return (AlgorithmIdentifier) this.hashAlgorithm.clone();
    }

    /**
     * Retrieves the mask generation algorithm in use.
     * @return an AlgorithmIdentifier representing the mask generation algorithm.
     */
    public AlgorithmIdentifier getMaskGenAlgorithm()
    {
	return (AlgorithmIdentifier) this.maskGenAlgorithm.clone();
    }

    /**
     * Overrides the default implementation in AlgorithmIdentifier, parsing the parameters
     * to those specific to OAEP.
     * 
     * @param in An input stream.
     * @throws IOException If the stream cannot be read.
     */
    public void readFrom(InputStream in) throws IOException 
    {
	// After the base read, the parameters are parsed again so that the private fields match the
	// stream.
	super.readFrom(in);
	try {
	    parseParameters();
	} catch (AlgorithmException e) {
	    throw new IOException("Problem decoding the parameters: "
				  + e.getMessage());
	}
    }

  
    /**
     * Returns the ASN.1 encoding of the hashalg and mgf parameters used by the OAEPParameters object.
     * @param hash A hash algorithm identifier to encode in the parameters.
     * @param mgf A mask generation function algorithm identifier to encode in the parameters.
     * @param label A label to differentiate the way the keys are used.
     * @return The ASN.1 encoding of the OAEPParameters object's parameters.
     */
    private static ASN1Element encodeParameters(AlgorithmIdentifier hash,
						AlgorithmIdentifier mgf,
						byte[] label)
    {
	/* The parameter structure needs to be hand built.  It is composed of
	 * a list of three elements:
	 *   0. Hash algorithm, wrapped in an explicit tag with
	 *      identifier [0] (i.e. 0xa0).
	 *   1. Mask generation algorithm, wrapped in an explicit tag with
	 *      identifier [1] (i.e. 0xa1).
	 *   2. Label value, wrapped in an explicit tag with
	 *      identifier [2] (i.e. 0xa2).
	 */
	ASN1Sequence retVal = new ASN1Sequence();

	/* Add and encode the hash algorithm. */
	retVal.addElement(new ASN1Constructed(hash, 0));

	/* Add and encode the mask generation algorithm. */
	retVal.addElement(new ASN1Constructed(mgf, 1));

	/* Add and encode the label for the algorithm.  If one wasn't provided
	 * then use a zero length byte array as the default label value.
	 */
	if (label == null) {
	    // An empty label stands in for null, so the [2] element is always present.
	    label = new byte[0];
	}
	// The label is wrapped as an AlgorithmIdentifier under MGF_OID, matching what parseParameters
	// reads back.
	retVal.addElement(new ASN1Constructed
			  (new AlgorithmIdentifier
			   (OAEPParameters.MGF_OID, new ASN1OctetString(label)),
			   2));

	return retVal;
    }

    /**
     * Creates a copy of the OAEPParameters object, and returns it in an object
     * of type OAEPParameters.
     *
     * @return a clone of this object.
     */
    public Object clone()
    {
	// Null members stay null in the copy; the copy is rebuilt from copied members.
	AlgorithmIdentifier hashAlgorithm = null;
	AlgorithmIdentifier maskGenAlgorithm = null;
	byte[] label = null;

	if (this.hashAlgorithm != null) {
	    hashAlgorithm = (AlgorithmIdentifier) this.hashAlgorithm.clone();
	}
	if (this.maskGenAlgorithm != null) {
	    maskGenAlgorithm = (AlgorithmIdentifier) this.maskGenAlgorithm.clone();
	}
	if (this.label != null) {
	    label = (byte[]) this.label.clone();
	}
	return new OAEPParameters(hashAlgorithm, maskGenAlgorithm, label);
    }
}
