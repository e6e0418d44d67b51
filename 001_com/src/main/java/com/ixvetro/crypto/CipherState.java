package com.ixvetro.crypto;

import com.ixvetro.utils.IntHolder;

/**
 * The padding modes of a BlockCipher and the points its setup passes through.
 */
public final class CipherState extends IntHolder {

   public static final PaddingMode NO_PADDING = new PaddingMode(0);
   public static final PaddingMode PKCS5_PADDING = new PaddingMode(1);

   static final CipherState INITIALIZED = new CipherState(0);
   static final CipherState PARAMS_SET = new CipherState(1);
   static final CipherState IV_SET = new CipherState(2);
   static final CipherState READY = new CipherState(3);

   private CipherState(int flags) {super(flags);}

   public String toString() {
      switch (value) {
         case 0 :
            return "INITIALIZED";
         case 1 :
            return "PARAMS SET";
         case 2 :
            return "IV SET";
         case 3 :
            return "READY";
         default :
            return "UNKNOWN STATE";
      }
   }
}
