package com.ixvetro.utils;

/**
 * Runtime exception that can wrap another exception's description.
 *
 */
public class CryptoRuntimeException extends RuntimeException {
  /**
   * Same constructor forms as RuntimeException.
   */
  public CryptoRuntimeException(){
    super();
  }
  public CryptoRuntimeException(String message){
    super(message);
  }
  public CryptoRuntimeException(Exception e){
    // Only the wrapped exception's toString text is kept; its cause and stack trace are not.
    this(e.toString());
  }
}
