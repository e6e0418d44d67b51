/*
 * Checked exception with optional message, forwarded unchanged to the Exception constructors.
 */
package com.ixvetro.crypto;

public class CryptoStateException extends Exception {
  public CryptoStateException() {
    super();
  }
  
  public CryptoStateException(String msg) {
    super(msg);
  }
}
