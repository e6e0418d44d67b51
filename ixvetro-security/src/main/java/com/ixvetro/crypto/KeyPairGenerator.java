package com.ixvetro.crypto;

import com.ixvetro.utils.AttributeRegistry;

/**
 * A KeyPairGenerator generates an asymmetric pair of keys.
 */


public abstract class KeyPairGenerator {

/**
	The random number source used for key generation.
	*/
public RandomSource params;

/**
Construct a KeyPairGenerator.
*/
protected KeyPairGenerator() {
	}

	/**
	Initialize the generator with a key size and a random number source.
	* @param keySize The number of bits key generation should yield
	* @param rs The randomness source to use
	*/
public abstract void initialize(int keySize, RandomSource rs);


	/**
	Initialize the generator with the given algorithm identifier.
* @param oid The algorithm identifier, including any needed parameters.
* @exception AlgorithmException if the parameters or algorithm identifier is not recognized by this class
		*/
public abstract void init(AlgorithmIdentifier oid) throws AlgorithmException;

/**
	Generate a public/private key pair.
	@return the generated key pair
	*/
public abstract KeyParameterPair generateKeyPair();


/**
 * Takes the given algorithm identifier and returns a new KeyPairGenerator instance for that algorithm identifier.
 * If no KeyPairGenerator is available or it can not be initialized, it throws an IllegalArgumentException.
 */
public static KeyPairGenerator getInstance(AlgorithmIdentifier oid) throws IllegalArgumentException
	{
	// The generator class is registered under the "keyPairGenerator" attribute for the
	// identifier's OID.
	Class clazz=AttributeRegistry.getInstance().getAttributeClass(oid.oid,"keyPairGenerator");
	if (clazz==null) throw new IllegalArgumentException("Can not find a key pair generator for this algorithm ID.");
	// Every checked failure below becomes an IllegalArgumentException, so callers need declare
	// nothing.
	try {
		KeyPairGenerator cc=(KeyPairGenerator)clazz.newInstance();
		// Initialized before it is returned, so a caller never receives a generator that has not
		// seen the identifier.
		cc.init(oid);
		return(cc);
	} catch (IllegalAccessException ee)
		{
		throw new IllegalArgumentException("Unable to access "+clazz+":"+ee.toString());
		} catch (InstantiationException ee)
			{
		throw new IllegalArgumentException("Unable to instantiate "+clazz+":"+ee.toString());
			} catch (ClassCastException ee)
			{ throw new IllegalArgumentException(ee.toString());
				} catch (AlgorithmException ee)
			{ throw new IllegalArgumentException(ee.toString());
			}
}

	}
