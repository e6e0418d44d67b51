package com.ixvetro.crypto;

/**
 * Generates the masks needed for OAEP, PSS and possibly more obscure public key operations. 
 * Note: At this point, only MGF1 is supported.
 */
abstract class MaskGenerator {
    
    /**
     * Must be called before generateMask to choose the digest.
     */
    abstract void init(AlgorithmIdentifier aI) throws AlgorithmException;
    
    abstract byte[] generateMask(byte[] seed, int maskLen) throws CryptoException;
    
    abstract void destroy();
    
    /**
     * Retrieves the mask generator specified by the provided AlgorithmIdentifier.  If the 
     * AlgorithmIdentifier used for this algorithm is unknown, an AlgorithmException is thrown.
     * @param aI An AlgorithmIdentifier that corresponds to some mask generation 
     * function.
     * @throws AlgorithmException If the mask generator is unknown or there is a 
     *     problem loading the mask generator.  
     * @return An instance of a generator of the type requested.
     */
    static MaskGenerator getInstance(AlgorithmIdentifier aI) throws AlgorithmException
    {
	// Every identifier is passed to MGF1Generator, whose init rejects any OID it does not support.
	MaskGenerator retVal;
	
	/* The only specification is MGF1, so this will have to suffice for now. */
	retVal = new MGF1Generator();
	// If init fails, no generator is returned and the exception propagates.
	retVal.init(aI);
	return retVal;
    }
    
}
