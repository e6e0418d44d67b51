/*
 * Contract for a key object that is also an ASN.1 element, initialised from an algorithm
 * identifier and a configuration element, which it can report back.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.utils.CertificateException;


public interface CipherConfig
      extends KeyObject, ASN1Element {

    void init(AlgorithmIdentifier alg, ASN1Element config)
       throws AlgorithmException, CertificateException;

    public AlgorithmIdentifier getAlgorithmId(); 

    public ASN1Element getParameters(); 

}
