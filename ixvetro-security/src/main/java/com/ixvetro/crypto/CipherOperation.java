/*
 * Two-value tag, 0 for encrypt and 1 for decrypt, that CipherEngine uses to remember direction;
 * the private constructor allows no other instances, so the two are compared by identity.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.IntHolder;

final class CipherOperation extends IntHolder {

   static final CipherOperation ENCRYPT = new CipherOperation(0);
   static final CipherOperation DECRYPT = new CipherOperation(1);

   private CipherOperation(int flags) {super(flags);}

   public String toString() {
      switch (value) {
         case 0 :
            return "ENCRYPTION";
         case 1 :
            return "DECRYPTION";
         default :
            return "UNKNOWN OPERATION";
      }
   }
}
