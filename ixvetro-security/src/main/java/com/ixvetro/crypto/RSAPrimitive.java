package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * Implements the RSA primitive of a private and public
 * key in order to sign and or encrypt a value.
 * Can use the CRT speedup if possible.
 */

public final class RSAPrimitive {
  /**
   * The key used for the transform.
   */
  public RsaKey key;
  
  /**
   * Return the RSA transformation: <code>(n ** exponent) % modulus</code>.
   *
   * @param	n	The bignum input.
   */
  public BigInteger rsaTransform(BigInteger n) {
    // A public key is used as a plain modPow.
    if (this.key instanceof RSAPublicKey) {
      return n.modPow(key.exponent, key.modulus);
    } else if (this.key instanceof RSAPrivateKey) {
      RSAPrivateKey k = (RSAPrivateKey) key;
      BigInteger	m1;
      BigInteger	m2;
      BigInteger	h;
      BigInteger	qinv
        = k.crtCoefficient;
      BigInteger	p
        = k.prime1;
      BigInteger	q
        = k.prime2;
      BigInteger	dp
        = k.primeExponent1;
      BigInteger	dq
        = k.primeExponent2;

      // CRT is used only when all five components are present; otherwise a plain modPow with the
      // private exponent is done.
      if (p != null && q != null && dp != null && dq != null && qinv != null) {
        // If we have the full key information, then we make the transformation:
        // We use the Chinese remainder theorem and the outputs from p and q.
        // This speeds up the calculation considerably-- especially for bignums.
        m1 = n.mod(p).modPow(dp, p);
        m2 = n.mod(q).modPow(dq, q);
        // m1 - m2 can be negative; adding p once brings it into range because both values are
        // below their moduli.
        h = m1.subtract(m2);
        if (h.signum() == -1) {
          h = h.add(p);
        }      
        
        h = h.multiply(qinv);
        if (h.signum() >= 0) {
          h = h.mod(p);
        } else {
          // Reduces a negative product to the range [0, p).
          h = p.subtract(h.negate().mod(p));
        }      
        
        h = h.multiply(q);
        // Garner's recombination: m2 + q*h, where h < p, gives a result below p*q.
        BigInteger output = m2.add(h);
        // if output >= modulus, subtract the modulus from output.
        if (output.compareTo(k.modulus) >= 0) {
          output = output.subtract(k.modulus);
        }
        return output;
      } else {
        // We're missing some of the components, and so we cannot use the speedup and 
        // simply do it in the default way.
        return n.modPow(key.exponent, key.modulus);
      }
    } else {
      // Any other key type is rejected.
      throw new IllegalStateException("Unknown key class");
    }
  }
}
