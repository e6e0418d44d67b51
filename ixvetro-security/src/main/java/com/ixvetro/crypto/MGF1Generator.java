package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;

import java.util.Vector;

/**
* Represents the MGF1 mask generation function.
*/
final class MGF1Generator extends MaskGenerator { 
    /* 
     * The digest instance used.
     */
    private DigestBase hash;

    /**
     * Default constructor- creates the hash using a default hmacSha384Identifier.
     * This can be overwritten by a different hash algorithm if the init method is called.
     */
    MGF1Generator() throws AlgorithmException {
	// A default digest is set up front so that a generator has one before init replaces it.
	this.hash = DigestBase.getInstance(StandardAlgorithmIds.hmacSha384Identifier);
    }

    /**
     *
     * 1.   If l > 2^32(mDigestSize), output "mask too long" and stop.
     * 2.   Let T be the empty octet string.
     * 3.   For counter from 0 to \ceil (l / mDigestSize) -1, do the following:
     *
     * a.   Convert counter to an octet string C of length 4 with the primitive I2OSP: C = I2OSP (counter, 4)
     * b.   Concatenate the hash digest of the seed z and C to the octet string T: T = T || hash(z || C)
     * 4.   Output the leading l octets of T as the octet string mask.
     *
     *  @param z The seed z, as an array of bytes.
     *  @param l The length of the mask.
     *  @throws CryptoException If the mask cannot be generated.
     *  @return The mask as a byte array.
     */
    byte[] generateMask(byte[] z, int l) throws CryptoException {
		//1. if l > 2^32(hLen) error
		int mDigestSize = hash.getDigestLength();
		long counter;
		long temp;
		int offset;
		byte[] out = new byte[l];
		
		// The bound from step 1 is computed in double, since 2^32 times the digest size overflows
		// int.
		if (l > Math.pow(2,32) * mDigestSize) {
		    throw new CryptoException("Mask too long");
		} else {
			//2. T is empty octet, and offset is zero.
			offset = 0;
			//3. Append full digests while more than one digest is still needed.
			for ( counter = 0; offset + mDigestSize < l; counter++ , offset += mDigestSize) {
				// The digest is reset before each block, so every block is hash(z || counter) on
				// its own.
				hash.reset();
				hash.update(z);
				hash.updateInt((int) counter);
				hash.finish();
				// Full blocks are copied while more than one block is still needed. For example,
				// with l=50 and a 32-byte digest, one full block fills bytes 0..31.
				System.arraycopy(hash.digest, 0, out, offset, mDigestSize);
			}
			//4. The last digest fills the remaining l - offset bytes of the mask.
			hash.reset();
			hash.update(z);
			hash.updateInt((int) counter);
			hash.finish();
			
			// The final block supplies l - offset bytes, 18 in the example above. If l is 0, this
			// copies nothing.
			System.arraycopy(hash.digest, 0, out, offset, l - offset);
		}
		return out;
    }
    
   /**
    * Initializes the hash digest from the given MGF1 AlgorithmIdentifier.  Its parameters
    * hold the digest's AlgorithmIdentifier, either already constructed or as a sequence of
    * an object identifier and its parameters.
    * @param a  The algorithm identifier to initialize the MGF1Generator with.
    * @throws AlgorithmException If the hash cannot be retrieved, or the AlgorithmIdentifier
    *     is unknown or incorrectly formatted.
    */ 
    void init(AlgorithmIdentifier a) throws AlgorithmException {
      AlgorithmIdentifier digestId = null;
      // Only the OID taken from eciesIdentifier is accepted.
      if (a.oid.equals(StandardAlgorithmIds.eciesIdentifier.oid)) {
	
	  // The parameters are either an identifier that is already built or a decoded two-element
	  // sequence.
	  if (a.parameters instanceof AlgorithmIdentifier) {
	    //case 1, the identifier is already constructed
	    digestId = (AlgorithmIdentifier) a.parameters;

	  } else if (a.parameters instanceof ASN1Sequence) { // case 2, it needs to be reconstructed from simple types.
            Vector digestComps = ((ASN1Sequence) a.parameters).elements;
            
            if (digestComps.size() != 2) {
              throw new AlgorithmException("Incorrectly formatted AlgorithmIdentifer: did not have an AlgorithmIdentifier for its params"); 
            } else if (digestComps.elementAt(0) instanceof ASN1ObjectIdentifier && digestComps.elementAt(1) instanceof ASN1Element) {
              // Rebuilds the identifier from the OID and the parameter element.
              digestId = new AlgorithmIdentifier((ASN1ObjectIdentifier) digestComps.elementAt(0), (ASN1Element) digestComps.elementAt(1));
            } else {
              throw new AlgorithmException("Incorrectly formatted AlgorithmIdentifer: did not have an AlgorithmIdentifier for its params"); 
            }
          }
          // any other parameters leave digestId null and are passed on as such
          this.hash = DigestBase.getInstance(digestId);
      } else {
	      throw new AlgorithmException("Unknown AlgorithmIdentifier for MGF1");
      }
    }
    
    /**
     * Resets and releases the digest.
     */
    void destroy() {
      // After destroy, hash is null, and calling generateMask throws NullPointerException.
      this.hash.reset();
      this.hash = null;
    }
}
