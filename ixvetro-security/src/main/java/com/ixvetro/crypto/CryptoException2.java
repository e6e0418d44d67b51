package com.ixvetro.crypto;

/**
 * A base class for exceptions that occur in the crypto framework.
 */

public class CryptoException2 extends
    Exception {

      /**
       * A checked exception, so callers must catch or declare it and its subclasses.
       */
      public CryptoException2() { }

      public CryptoException2( String s ) {
         super( s );
      }

}
