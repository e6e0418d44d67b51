package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;

/**
 * A key object that holds encoded key bytes and an optional algorithm identifier.
 */

public class EncodedKey
    implements KeyObject {
      public byte[] keyData;
      private String format;
      private AlgorithmIdentifier algId;

	  /**
Create an encoded key object with a copy of the given key data and the given algorithm identifier.
* @param data The key data
* @param algId The algorithm identifier for the key data, may be null.
	  */
    public EncodedKey(byte[] data, AlgorithmIdentifier algId) {
          // data must not be null. It is copied, so later changes by the caller do not reach this
          // key.
          setKeyData(data);
          this.algId = algId;
    }

	  /**
Create an encoded key object with a copy of the given key data and no algorithm identifier.
* @param data The key data
	  */
    public EncodedKey(byte[] data) {
          this(data, (AlgorithmIdentifier) null);
    }

	  /**
Create an empty encoded key object.
	  */
    public EncodedKey() {
          // An empty key has a zero-length array, never null.
          this(new byte[0]);
    }

    /**
     * Get the algorithm name for this EncodedKey
     *
     * @return the algorithm name, may be null
     */
    public String getAlgorithmName() {
        return format;
    }

    /**
     * Set the key data to a copy of the given bytes.
     *
     * @param der The key data itself
     */
    public void setKeyData(byte [] der) {
        // The array is replaced, not filled, so any array handed out earlier keeps the old bytes.
        keyData = new byte[der.length];
        System.arraycopy(der, 0, keyData, 0, der.length);
    }

    /**
     * Test for equivalence of EncodedKey objects by comparing their key data.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EncodedKey keyData = (EncodedKey) o;
        // Only key data is compared; the algorithm identifier and name are ignored.
        if (! ByteUtil.areEqual(keyData.keyData, this.keyData)) return false;
        return true;
    }

    /**
     * Clear the contents of the key data array.  This method
     * is called when the object is finalized.
     */
    public void clear() {
        // Overwrites the key bytes with zeros in place, so they stay allocated but hold no key.
        ByteUtil.fill(keyData, (byte) 0);
    }

    /**
     * Clear this object
     */
    public void finalize() {
        // Runs only if and when the collector finalizes this object.
        clear();
    }

    /**
     * Return a hex string representation of the key data.
     */
    public String toString() {
        return ByteUtil.toHex(keyData);
    }

    /**
     * Create a copy of this object which has identical data.
     *
     * @return the cloned object with different memory
     */
    public Object clone() {
        EncodedKey ekd = new EncodedKey();
        try {
            // The identifier is copied by encoding it to bytes and parsing them back. A write
            // failure becomes an unchecked CryptoRuntimeException.
            if (this.algId != null) ekd.algId = new AlgorithmIdentifier(ByteUtil.toInputStream(this.algId));
        } catch (IOException ioe0) {
            throw new CryptoRuntimeException("Error writing algorithm identifier to stream");
        }
        // Cloning the array gives the copy its own memory, so clearing one does not clear the
        // other.
        if (keyData != null) ekd.keyData = (byte []) keyData.clone();
        if (format != null) ekd.format = new String(format);
        return ekd;
    }

}
