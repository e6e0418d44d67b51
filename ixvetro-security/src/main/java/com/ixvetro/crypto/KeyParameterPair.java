/*
 * Pairs a CipherConfig with a ParameterizedCipher; the constructor stores both references
 * unchanged.
 */
package com.ixvetro.crypto;

public class KeyParameterPair {
  public CipherConfig algorithmSpec;
  public ParameterizedCipher keySpec;
  
  public KeyParameterPair(CipherConfig algorithmSpec, ParameterizedCipher keySpec) {
    this.algorithmSpec = algorithmSpec;
    this.keySpec = keySpec;
  }
}
