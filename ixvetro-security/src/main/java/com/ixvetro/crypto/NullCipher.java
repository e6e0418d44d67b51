package com.ixvetro.crypto;

/**
	A cipher that passes data through unchanged.
	*/
public final class NullCipher
    extends CipherEngine {


    public void init(AlgorithmIdentifier oid, KeyObject key)
    throws AlgorithmException, CryptoArgumentException, CipherException {
	super.reset();
	if (key != null) {
	    // The state holds a clone of the key, not the caller's object. One instance serves as
	    // initial, input and output state.
	    initialState = (KeyObject) key.clone();
	}
	else {
	    initialState = null;
	}

	inputState = initialState;
	outputState = initialState;
	clearOperation();
	super.algorithmParams=null;
    }

    /**
     * Not supported by the null cipher.
     *
     * @exception AlgorithmException always
     */
    public void init(AlgorithmIdentifier oid) throws AlgorithmException {
	throw new AlgorithmException("Method 'init' not valid for NullCipher");
    }



/**
  * The block size of the null cipher.
  *
  * @return always 1
  */
    public int getBlockSize () {
        // A block size of 1 means any length counts as whole blocks.
        return 1;
    }

/**
  * Reset the cipher engine.
  */
    public void reset() {
	super.reset();
    }


    /**
    * Return a copy of the given data.
    * @return a copy of "length" bytes of "data" starting at "offset".
    * @exception CipherException Description of the Exception
    */
    public byte[] decrypt (byte[] data, int offset, int length, boolean paddingbyte)
        throws CipherException
    {
	// The padding flag is ignored. offset + length must lie within data, or arraycopy throws
	// IndexOutOfBoundsException.
	beginDecryption();
	byte[] ob=new byte[length];
	System.arraycopy(data,offset,ob,0,length);
	return ob;
    }

   /**
    * Return a copy of the given data.
    * @return a copy of "length" bytes of "data" starting at "offset".
    * @exception CipherException Description of the Exception
    */
    public byte[] encrypt (byte[] data, int offset, int length, boolean paddingbyte)
        throws CipherException {
		// Like decrypt, this returns a fresh copy and ignores the padding flag.
		beginEncryption();
	byte[] ob=new byte[length];
	System.arraycopy(data,offset,ob,0,length);
	return ob;
	}
}
