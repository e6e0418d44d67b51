package com.ixvetro.crypto;

import com.ixvetro.utils.AttributeRegistry;

/**
 * The base of the message digests and MACs. The result of the last finish is held in digest.
 * Instances are created by getInstance, which looks up the implementing class in the attribute
 * registry.
 */
public abstract class DigestBase
                     implements Cloneable {

   /** The result of the last finish. */
   public byte[] digest;
   /** True once finish has run and no data has been added since. */
   protected boolean finished;
   /** The identifier this instance was created for. */
   protected AlgorithmIdentifier algorithmId;
   /** Encoded parameters, cached by subclasses that carry them. */
   protected AlgorithmIdentifier cachedParameters;

   /**
    * The running state of a digest, which can be saved and restored.
    */
   public abstract class DigestState
                     implements Cloneable {

      public abstract void reset();

      public abstract Object clone();

      public abstract void copyTo(DigestState other);
   }

   /**
    * Only a class registered under "messageDigest" for the identifier's OID is used, and it needs
    * an accessible no-argument constructor.
    */
   static public DigestBase getInstance(AlgorithmIdentifier alg)
         throws AlgorithmException {
      Class clazz = AttributeRegistry.getInstance()
         .getAttributeClass(alg.oid, "messageDigest");
      if (clazz == null) {
         throw new AlgorithmException("No class found for " + alg.oid);
      }
      DigestBase db;
      try {
         db = (DigestBase)clazz.newInstance();
      }
      catch (IllegalAccessException ex) {
         throw new AlgorithmException("Unable to instantiate " + clazz + ":" +
               ex.toString());
      }
      catch (InstantiationException ex) {
         throw new AlgorithmException("Unable to instantiate " + clazz + ":" +
               ex.toString());
      }
      catch (ClassCastException ex) {
         // Reached when the registered class does not extend DigestBase.
         throw new AlgorithmException("Class does not implement a digest.");
      }
      // Subclass constructors run before this, so the identifier is not yet known inside them.
      db.setAlgorithm(alg);
      return db;
   }

   public abstract void reset();

   public abstract void update(byte b);

   public abstract void finish();

   public abstract int getDigestLength();

   public abstract int getBlockSize();

   public abstract String getAlgorithmName();

   public abstract AlgorithmIdentifier getAlgorithmId();

   protected abstract DigestState getState();

   protected abstract void setState(DigestState state);

   public abstract Object clone();

   /**
    * Sets the identifier this instance was created for; getInstance calls it.
    */
   public void setAlgorithm(AlgorithmIdentifier alg)
         throws AlgorithmException {
   }

   public void updateRange(byte[] buf, int offset, int length) {
      // A length of zero adds nothing. A range past the end throws ArrayIndexOutOfBoundsException
      // after the earlier bytes in the range were already added.
      for (int i = offset; i < offset + length; i++) {
         update(buf[i]);
      }
   }

   public void update(byte[] buf) {
      updateRange(buf, 0, buf.length);
   }

   /** Adds the characters of the string, one byte each. */
   public void updateString(String s) {
      for (int i = 0; i < s.length(); i++) {
         update((byte)s.charAt(i));
      }
   }

   /** Adds the value as 2 bytes, big-endian. */
   public void updateShort(short v) {
      // For example 0x1234 adds 0x12 and then 0x34.
      update((byte)(v >> 8));
      update((byte)v);
   }

   /** Adds the value as 4 bytes, big-endian. */
   public void updateInt(int v) {
      update((byte)(v >> 24));
      update((byte)(v >> 16));
      update((byte)(v >> 8));
      update((byte)v);
   }

   /** Adds the value as 8 bytes, big-endian. */
   public void updateLong(long v) {
      // The high word goes first. For example, 1L << 32 adds 00 00 00 01 00 00 00 00.
      updateInt((int)(v >> 32));
      updateInt((int)v);
   }

   /** Finishes the computation and returns a copy of the digest. */
   public byte[] computeDigest() {
      finish();
      // A copy is returned, so changing it does not alter the digest field.
      return (byte[]) digest.clone();
   }

   /** Digests the given data from a fresh start and returns a copy of the result. */
   public byte[] digest(byte[] data) {
      // Any data added before this call is discarded.
      reset();
      update(data);
      return computeDigest();
   }
}
