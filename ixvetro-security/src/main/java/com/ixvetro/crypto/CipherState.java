package com.ixvetro.crypto;

import com.ixvetro.utils.IntHolder;

/**
 * The padding modes of a BlockCipher and the points its setup passes through.
 */
public final class CipherState extends IntHolder {

   /**
    * BlockCipher compares padding modes by identity, so these instances must be used.
    */
   public static final PaddingMode NO_PADDING = new PaddingMode(0);
   public static final PaddingMode PKCS5_PADDING = new PaddingMode(1);

   /**
    * Setup points recorded in BlockCipher.state, visible only within this package.
    */
   static final CipherState INITIALIZED = new CipherState(0);
   static final CipherState PARAMS_SET = new CipherState(1);
   static final CipherState IV_SET = new CipherState(2);
   static final CipherState READY = new CipherState(3);

   private CipherState(int flags) {super(flags);}
}
