package com.ixvetro.crypto;

import com.ixvetro.utils.AttributeRegistry;

/**
 * Signature is an abstract class for digital signature algorithms.  A Signature is initialized either from an
 * algorithm identifier, or from key information held in a ParameterizedCipher or a CipherConfig, and can then
 * sign data or verify a signature.
 * <p>
 * Instances are created by the getInstance() methods, which look up the implementing class in the
 * attribute registry.
 */

public abstract class Signature  {

/** Data bytes for use by subclasses. */
public byte[] dataBytes;
/** The signature bytes, as calculated while signing or set for verification. */
public byte[] signatureBytes;

	/**
	Construct a Signature without providing any data.
	*/
	protected Signature() {
	}
/**
	Initialize this instance by passing in the algorithm ID.
* @param infoObject The algorithm identifier
* @exception AlgorithmException if the specified algorithm identifier is not valid for this class.
*/
public abstract void init(AlgorithmIdentifier infoObject) throws AlgorithmException;

/**
	Return the algorithm ID for this Signature.
*/
public abstract AlgorithmIdentifier getAlgID();

/**
	Return the algorithm parameters for this Signature.  The default implementation throws an IllegalStateException.
*/
public AlgorithmIdentifier getParams() { throw new IllegalStateException("Method not valid for "+getClass().getName()); }

	/**
	This static method takes the given algorithm identifier and returns a new Signature instance for that algorithm identifier.
* @param infoObject The algorithm identifier
* @exception AlgorithmException if no Signature class could be found or instantiated, or if the
		algorithm identifier is not accepted by it
*/
	public static Signature getInstance (AlgorithmIdentifier infoObject) throws AlgorithmException {
		Signature s;
		// The class is looked up by the identifier's OID under the "signature" attribute.
		Class clazz=AttributeRegistry.getInstance().getAttributeClass(infoObject.oid,"signature");
		if (clazz==null)
			throw new AlgorithmException("No class found for "+infoObject.oid);
		try {
			// This needs a public no-argument constructor. A registered class that is not a
			// Signature fails the cast and is reported as an AlgorithmException below.
			s=(Signature)clazz.newInstance();
		} catch (IllegalAccessException ee) {
			throw new AlgorithmException("Unable to instantiate "+clazz+":"+ee.toString());
		} catch (InstantiationException ee) {
			throw new AlgorithmException("Unable to instantiate "+clazz+":"+ee.toString());
		} catch (ClassCastException ee) {
			throw new AlgorithmException("Class does not implement Signature.");
		}
		// init runs outside the try, so an AlgorithmException it throws for an unaccepted
		// identifier reaches the caller unchanged.
		s.init(infoObject);
		return s;
	}
/**
	This static method takes the given ParameterizedCipher, containing key information, and returns a new Signature
	instance for the algorithm contained in it.
* @param c The source of the key and algorithm identifier
* @exception CryptoParseException if no Signature class could be found or instantiated, or if it could not
		be initialized with the given ParameterizedCipher
*/
	public static Signature getInstance (ParameterizedCipher c) throws CryptoParseException {
		Signature s;
		// Lookup uses the key's algorithm OID under "useSignature", not "signature", so key OIDs
		// and signature OIDs are registered separately. The cast of getAlgorithmId() is outside
		// the try.
		Class clazz=AttributeRegistry.getInstance().getAttributeClass(((AlgorithmIdentifier)c.getAlgorithmId()).oid,"useSignature");
		if (clazz==null)
			throw new CryptoParseException("Cannot find a signature algorithm for this key with "+((AlgorithmIdentifier)c.getAlgorithmId()).oid);
		try {
			s=(Signature)clazz.newInstance();
			// init runs inside the try so that its CryptoArgumentException is reported as a
			// CryptoParseException.
			s.init(c);
		} catch (IllegalAccessException ee) {
			throw new CryptoParseException("Unable to instantiate "+clazz+":"+ee.toString());
		} catch (InstantiationException ee) {
			throw new CryptoParseException("Unable to instantiate "+clazz+":"+ee.toString());
		} catch (ClassCastException ee) {
			throw new CryptoParseException(ee.toString());
		} catch (CryptoArgumentException ee) {
			throw new CryptoParseException(ee.toString());
		}
		return s;
	}
/**
	This static method takes the given CipherConfig, containing key information, and returns a new Signature
	instance for the algorithm contained in it.
* @param c The source of the key and algorithm identifier
* @exception CryptoStateException if no Signature class could be found or instantiated, or if it could not
		be initialized with the given CipherConfig
*/
	public static Signature getInstance (CipherConfig c) throws CryptoStateException {
		Signature s;
		// Same lookup as the ParameterizedCipher overload. Every failure here is reported as a
		// CryptoStateException instead.
		Class clazz=AttributeRegistry.getInstance().getAttributeClass(((AlgorithmIdentifier)c.getAlgorithmId()).oid,"useSignature");
		if (clazz==null)
			throw new CryptoStateException("Can not find a signature algorithm for this key with "+((AlgorithmIdentifier)c.getAlgorithmId()).oid);
		try {
			s=(Signature)clazz.newInstance();
			s.init(c);
		} catch (IllegalAccessException ee) {
			throw new CryptoStateException("Unable to instantiate "+clazz+":"+ee.toString());
		} catch (InstantiationException ee) {
			throw new CryptoStateException("Unable to instantiate "+clazz+":"+ee.toString());
		} catch (ClassCastException ee) {
			throw new CryptoStateException(ee.toString());
		} catch (CryptoArgumentException ee) {
			throw new CryptoStateException(ee.toString());
		}
		return s;
	}

/**
	Set the random number source used by the algorithm.  The default implementation does nothing.
	*/
public void setParams(final RandomSource rs) {
	}
/**
	Initialize the signature engine from the given CipherConfig.
*/
public abstract void init(CipherConfig c) throws CryptoArgumentException ;
/**
	Initialize the signature engine from the given ParameterizedCipher.
*/
public abstract void init(ParameterizedCipher c) throws CryptoArgumentException;

/**
Calculate the signature and return the encoded signature bytes.
*/
public abstract byte[] sign() throws CryptoParseException;
/**
Verify the signature.
*/
public abstract boolean verify() throws CryptoStateException;

/**
Return a copy of the signature bytes.
*/
public byte[] getSignature() {
	// The clone keeps callers from changing the stored bytes. signatureBytes must already be set
	// by sign() or a subclass, or this throws NullPointerException.
	return((byte [])signatureBytes.clone());
	}
/**
Set the signature to be verified.
* @param incoming The encoded signature bytes.
*/
public abstract void setSignature(byte[] incoming);


}
