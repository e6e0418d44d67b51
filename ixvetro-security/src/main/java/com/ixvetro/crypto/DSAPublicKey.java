/*
 * Holds a DSA public key, the value y with its domain parameters, and converts it to and from a
 * DER SEQUENCE. That SEQUENCE holds an algorithm identifier and a BIT STRING that wraps y as an
 * INTEGER. The fields are set by the constructor, by init from an already split identifier and
 * INTEGER, or by decodeStream and decodeSequence from raw DER. getEncoded builds the encoding once
 * and caches it in encodedKey, which decoding also fills, and encodeTo and getEncodedLength reuse
 * that cache.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CertificateException;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
ASN.1 format of DSA public key:
<PRE>
<b>DSAPublicKey</b>:: = <I>SEQUENCE</I> {
    algorithm <I>AlgorithmIdentifier</I> <I>-- DSA</I>
    subjectPublicKey <I>BIT</I> <I>STRING INTEGER</I>
    }
</PRE>
*/
public class DSAPublicKey implements CipherConfig, ASN1Element, Externalizable {
	// DSA algorithm designation
	private ASN1ObjectIdentifier algorithm = DSA.oidDsa;

	// DSA public parameters
	public DSAParameters params;

	// Public key.
	public BigInteger publicValue;

	/**
	 * Cached DER form returned by getEncoded. Only setAlgorithm, init and clear reset it, so
	 * assigning the public params or publicValue fields directly leaves the old encoding in place.
	 */
	private ASN1Sequence encodedKey;

	/**
	 * Java serialization of an Externalizable class needs this public no-argument constructor;
	 * clone also starts from it.
	 */
	public DSAPublicKey () {}
	
	/**
	 * Keeps the given references as they are and leaves the algorithm as the DSA identifier; no
	 * encoding is built until getEncoded is called.
	 */
	public DSAPublicKey (
		BigInteger publicValue,
		DSAParameters params
		) 
	{
		this.publicValue = publicValue;
		this.params = params;
	}
	
	public void init (
		AlgorithmIdentifier algid,
		ASN1Element enc
		) 
		throws AlgorithmException,
			CertificateException
	{
		this.algorithm = algid.oid;
		// Clears the cached encoding first so getEncoded rebuilds it from the new fields.
		this.encodedKey = null;
		try {
			// A parameters element that is not a SEQUENCE, or that fails to parse, becomes an
			// AlgorithmException.
			this.params = new DSAParameters ((ASN1Sequence)algid.parameters);
		}
		catch (java.io.IOException ex) {
			throw new AlgorithmException ("Invalid DSA parameters.");
		}
		catch (ClassCastException ex) {
			throw new AlgorithmException ("Invalid DSA parameters.");
		}
		if (this.params == null)
			throw new AlgorithmException ("DSA parameters missing.");
		try {
			// enc must be the INTEGER y; any other element type becomes a CertificateException.
			ASN1Integer encInt = (ASN1Integer) enc;
			this.publicValue = encInt.value;
		}
		catch (ClassCastException ex) {
			throw new CertificateException ("Contents invalid.");
		}
		Object ret = null;
	}
		
	public AlgorithmIdentifier getAlgorithmId () {
		return new AlgorithmIdentifier (algorithm, params);
	}

	/**
	 * Returns y as a new INTEGER, the same shape init accepts as its enc argument.
	 */
	public ASN1Element getParameters () {
		return new ASN1Integer (publicValue);
	}
	
	public void setAlgorithm (ASN1ObjectIdentifier algorithm) {
		this.algorithm = algorithm;
		this.encodedKey = null;
	}
	
	/**
	 * Initialize the public key from a DER encoded sequence.
	 */
	public void decodeStream (InputStream str) throws IOException {
		ASN1Sequence key = new ASN1Sequence (str);

		decodeSequence (key);
	}
	
	public void decodeSequence (ASN1Sequence seq) throws IOException {
		// The input becomes the cached encoding, so getEncoded returns this same sequence object
		// rather than rebuilding it.
		this.encodedKey = seq;
		try {
			// Element 0 must be a SEQUENCE of the OID and the parameter SEQUENCE, and element 1 a
			// BIT STRING whose bytes are a DER INTEGER.
			ASN1Sequence algid = (ASN1Sequence) seq.getElement(0);
			this.algorithm = (ASN1ObjectIdentifier)algid.getElement(0);
			this.params = new DSAParameters ((ASN1Sequence)algid.getElement(1));

			ASN1BitString keyBits = (ASN1BitString) seq.getElement(1);
			
			InputStream in = new ByteArrayInputStream (keyBits.bits);
			this.publicValue = ASN1Integer.readInteger (in);
		}
		catch (ClassCastException e) {
			throw new ASN1Exception (e.toString ());
		}
	}

	public void encodeTo (OutputStream out) throws IOException {
		ASN1Sequence seq = getEncoded ();
		seq.encodeTo (out);
	}
	
	/**
	 * Return a DER encoded sequence of the public key.
	 */
	public ASN1Sequence getEncoded () {
		if (encodedKey != null)
			return encodedKey;
		
		// Create public key sequence
		ASN1Sequence encoded = new ASN1Sequence ();

		// Create algorithm id sequence
		ASN1Sequence algid = new ASN1Sequence ();
		algid.addElement (algorithm);
		algid.addElement (params);
		
		encoded.addElement (algid);
		// y is DER-encoded as an INTEGER, and those bytes become the BIT STRING content, the
		// inverse of the read in decodeSequence.
		encoded.addElement (new ASN1BitString (ByteUtil.toBytes (new ASN1Integer (publicValue))));

		encodedKey = encoded;
		return encoded;
	}

	public int getEncodedLength () {
		return getEncoded ().getEncodedLength ();
	}

	public String getAlgorithmName () {
		return "DSA";
	}
	
	public String toString () {
		return new StringBuffer ("y = ")
			.append (publicValue)
			.append (", params = ")
			.append ("{")
			.append (params)
			.append ("}")
			.toString ();
	}

	/**
	 * Drops the key material and the cached encoding but keeps the algorithm OID.
	 */
	public void clear () {
		params = null;
		publicValue = null;
		encodedKey = null;
	}

	public void finalize () {
		clear ();
	}

	public Object clone () {
		DSAPublicKey k = new DSAPublicKey ();

		try {
			// Each non-null part is written to bytes and parsed back, so the copy shares no ASN.1
			// objects with this key; a stream failure becomes a CryptoRuntimeException.
			if (algorithm != null)
				k.algorithm = new ASN1ObjectIdentifier (ByteUtil.toInputStream (algorithm));
		}
		catch (IOException eof) {
			throw new CryptoRuntimeException ("Error writing algorithm identifier to stream");
		}
		try {
			if (encodedKey != null)
				k.encodedKey = new ASN1Sequence (ByteUtil.toInputStream (encodedKey));
		}
		catch (IOException eof) {
			throw new CryptoRuntimeException ("Error writing key contents to stream");
		}
		try {
			if (params != null)
				k.params = new DSAParameters (ByteUtil.toInputStream (params));
		}
		catch (IOException uhe) {
			throw new CryptoRuntimeException ("Error writing key DSA parameters to stream");
		}
		
		if (publicValue != null)
			k.publicValue = new BigInteger (publicValue.toByteArray ());
			
		return k;
	}

	public void writeExternal (ObjectOutput out) throws IOException {
		out.writeObject (ByteUtil.toBytes (this));
	}
	
	/**
	 * Expects the single byte array written by writeExternal and parses it with decodeStream; any
	 * other object type becomes a CertificateException.
	 */
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
		byte [] data = null;
		try {
			data = (byte [])in.readObject ();
		}
		catch (ClassCastException ex) {
			throw new CertificateException (ex);
		}

		decodeStream (new ByteArrayInputStream (data));
	}
}
