package com.ixvetro.crypto;

import com.ixvetro.utils.IntHolder;

/**
 * The padding applied by a BlockCipher; the instances are held in CipherState.
 */
public final class PaddingMode extends IntHolder {

   /**
    * The constructor is package-private, so only classes in this package create instances.
    */
   PaddingMode(int flags) {super(flags);}
}
