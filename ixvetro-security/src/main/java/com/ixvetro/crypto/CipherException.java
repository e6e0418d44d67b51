package com.ixvetro.crypto;

/**
 * An exception thrown when a cipher operation fails.
 */

public class CipherException extends CryptoException2 {

      /**
       * With this constructor, getMessage() returns null.
       */
      public CipherException() { }

      public CipherException( String s ) {
         super( s );
      }

}
