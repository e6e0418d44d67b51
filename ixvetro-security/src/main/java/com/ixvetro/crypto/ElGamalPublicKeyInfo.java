package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.ParameterException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * ElGamal public keys. Auxiliary info necessary to read in the keys.
 */
public class ElGamalPublicKeyInfo extends AlgorithmIdentifier {

    /**
     * Encoded public key value.
     */
    public byte[] keyBytes;
    /**
     * Algorithm identifier for the algorithm which owns the key.
     */
    public AlgorithmIdentifier keyAlgorithm;
    /**
     * Public key information.
     */
    public BigInteger keyValue;
    /**
     * Parameters to use with the key.
     */
    public AlgorithmIdentifier keyParameters;

/**
 * Construct a default public key info. (You still need to set the key)
 */
    public ElGamalPublicKeyInfo() {
        // The key fields stay null until a constructor that takes an encoding or readFrom fills
        // them.
        super(StandardAlgorithmIds.passwordBasedMacIdentifier.oid);
    }

/**
 * Construct a public key info encoding from a set of initialization parameters.
 *
 * @param keyBytes Encoding for the data, stored as an octet string.
 * @param algorithm Algorithm which owns the key.
 * @param value The public key value.
 * @param parameters Parameters to use with the key.
 */
    public ElGamalPublicKeyInfo(byte keyBytes[], AlgorithmIdentifier algorithm,
				   BigInteger value, AlgorithmIdentifier parameters)
	throws AlgorithmException {
	// The fields are packed into a four-element sequence and then read back out of it by the
	// encoding constructor. That way both construction paths set the fields the same way.
	this(buildSequence(keyBytes, algorithm, value, parameters));
    }

/**
 * Construct a key info from an encoded object.
 */
    public ElGamalPublicKeyInfo(ASN1Element encoding)
	throws AlgorithmException {
	// The superclass stores the encoding as this identifier's parameters. buildEncoding then reads
	// the key fields from those parameters.
	super(StandardAlgorithmIds.passwordBasedMacIdentifier.oid, encoding);
	buildEncoding();
    }

/**
 * Construct a sequence containing the parameters.
 */
    private static ASN1Element buildSequence(byte keyBytes[], AlgorithmIdentifier algorithm,
					     BigInteger value, AlgorithmIdentifier parameters) {
	// The element order is octet string, algorithm, integer, parameters. buildEncoding reads by
	// position 0 to 3, so the two methods must keep the same order.
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement(new ASN1OctetString(keyBytes));
	seq.addElement(algorithm);
	seq.addElement(new ASN1Integer(value));
	seq.addElement(parameters);
	return seq;
    }
/**
 * Read the key fields from the encoded parameters.
 */
    private void buildEncoding()
	throws AlgorithmException {
	// Null or ASN.1 NULL parameters leave every key field unset, and no error is raised.
	ASN1Element params = parameters;
	if(params == null) return;
	if(params instanceof ASN1Null) return;
	try {
	    // A wrong element type shows up as ClassCastException and a short sequence as an index
	    // exception. Both are rethrown as AlgorithmException along with IOException.
	    ASN1Sequence seq = (ASN1Sequence)params;
	    keyBytes = ((ASN1OctetString)seq.getElement(0)).bytes;
	    // The identifiers are rebuilt from their encoded bytes, so the parsed fields do not share
	    // objects with the sequence.
	    keyAlgorithm = new AlgorithmIdentifier(ByteUtil.toInputStream(seq.getElement(1)));
	    keyValue = ((ASN1Integer)seq.getElement(2)).value;
	    keyParameters  = new AlgorithmIdentifier(ByteUtil.toInputStream(seq.getElement(3)));

	} catch(IOException ioe) {
	    throw new AlgorithmException(ioe.toString());
	} catch(ClassCastException cce) {
	    throw new AlgorithmException(cce.toString());
	} catch (ArrayIndexOutOfBoundsException ae) {
	    throw new AlgorithmException(ae.toString());
	}
    }
/**
 * Make a deep copy of this identifier.
 */
    public Object clone() {
        // Null fields stay null in the copy. The copy is rebuilt through the encoding constructor,
        // so its parsed fields come from a fresh encoding.
        byte[]     klb = null;
        AlgorithmIdentifier kla = null, klp = null;
        BigInteger  key = null;
	if(keyBytes != null) {
	    klb = (byte[])keyBytes.clone();
	}
	if(keyAlgorithm != null) {
	    kla = (AlgorithmIdentifier)keyAlgorithm.clone();
	}
	if(keyParameters != null) {
	    klp = (AlgorithmIdentifier)keyParameters.clone();
	}
	if(keyValue != null) {
	    // The key is rebuilt from its two's-complement bytes, which gives the same numeric value.
	    key = new BigInteger(keyValue.toByteArray());
	}
	try {
	    return new ElGamalPublicKeyInfo(klb, kla, key, klp);
	} catch(AlgorithmException e) {
	    // clone cannot throw a checked exception, so the failure is rethrown as an unchecked
	    // ParameterException.
	    throw new ParameterException("Invalid algorotihm identifier.");
	}
    }
    /**
     * Read an object from a stream.
     * <p>
     *
     * @param in The stream to read from.
     * @exception IOException is thrown if there is an i/o error or if an invalid file
     * is encountered.
     */
    public void readFrom(InputStream in)
	throws IOException {
	// Parsing has to happen after the superclass has read the new parameters. Otherwise the fields
	// would reflect the old encoding.
	super.readFrom(in);
	try {
	    buildEncoding();
	} catch(AlgorithmException e){
	    // A malformed key encoding is reported to stream readers as an IOException.
	    throw new IOException(e.toString());
	}
    }
}
