/*
 * Abstract RSA key holding a modulus and one exponent as public fields; subclasses state whether
 * they are private keys and supply cloning and ASN.1 encoding.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public abstract class RsaKey implements KeyObject, ASN1Element {

   public BigInteger modulus;

   public BigInteger exponent;

   protected RsaKey() {
   }

   protected RsaKey(BigInteger modulus, BigInteger exponent) {
      setKeys(modulus, exponent);
   }

   public String getAlgorithmName() {
      return "RSA";
   }

   public void setKeys(BigInteger modulus, BigInteger exponent) {
      this.modulus = modulus;
      this.exponent = exponent;
   }

   public abstract boolean hasPrivateKey();

   public abstract Object clone();

   /**
    * Drops the references to both numbers; BigInteger values are immutable, so their contents are
    * not overwritten.
    */
   public void clear() {
      exponent = null;
      modulus = null;
   }

   public abstract void encodeTo(OutputStream dataMgr)
      throws IOException;


   public abstract int getEncodedLength();
}
