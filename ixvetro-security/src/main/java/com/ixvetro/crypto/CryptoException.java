package com.ixvetro.crypto;

/**
 * Package-private checked exception for the crypto package.
 */
class CryptoException extends Exception {
  /**
   * Same no-message and message forms as Exception.
   */
  CryptoException() {
    super();
  }
  CryptoException(String s) {
    super(s);
  }
}
