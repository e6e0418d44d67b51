/*
 * Checked exception whose two constructors pass an optional message to Exception.
 */
package com.ixvetro.crypto;

public class CryptoArgumentException extends Exception {
  public CryptoArgumentException() {
    super();
  }

  public CryptoArgumentException(String msg) {
    super(msg);
  }
}
