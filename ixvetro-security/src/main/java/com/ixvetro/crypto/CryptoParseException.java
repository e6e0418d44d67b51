/*
 * Checked exception; both constructors hand the optional message straight to Exception.
 */
package com.ixvetro.crypto;

public class CryptoParseException extends Exception {
  public CryptoParseException() {
    super();
  }

  public CryptoParseException(String msg) {
    super(msg);
  }
}
