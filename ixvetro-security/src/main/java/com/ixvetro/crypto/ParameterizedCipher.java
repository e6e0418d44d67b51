/*
 * Serializable contract for a key object that is also an ASN.1 element, initialised from an
 * algorithm identifier and a parameter element, and able to return both.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.utils.CertificateException;

import java.io.Serializable;

public interface ParameterizedCipher
   extends KeyObject, ASN1Element, Serializable {

   public void init(AlgorithmIdentifier alg, ASN1Element params)
      throws AlgorithmException, CertificateException;

   public AlgorithmIdentifier getAlgorithmId();

   public ASN1Element getParameters();
}
