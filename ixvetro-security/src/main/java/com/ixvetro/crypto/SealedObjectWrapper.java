package com.ixvetro.crypto;

import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteArrayOutput;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wraps an object in encrypted form using a password based scheme.
 *
 * <p>
 * Before saving the wrapped object, the object must be sealed by calling
 * {@link #seal} with a correctly initialized {@link PBEParameters} object.
 *
 * <p>
 * After retrieving the bytes that represent the sealed object, the
 * wrapper is used to unseal the object.  First initialize the wrapper
 * with the same algorithm and password, then fill in the contents
 * (i.e. bytes) of the wrapper, and finally call {@link #unseal} to get
 * the original object.  The wrapper can throw several exceptions at
 * this point.
 *
 * @see java.io.Serializable
 */

public class SealedObjectWrapper implements Serializable {

  /**
   * The PBEParameters used to encrypt / decrypt.
   */
  protected PBEParameters cipher;

  /**
   * The wrapped contents.
   */
  protected byte[] encryptedData;

  /**
   * The transient object to wrap.
   */
  protected transient Serializable object;

  /**
   * Creates an empty wrapper.
   *
   * <p>
   * The wrapper must be initialized before <code>encryptedData</code>
   * is filled in.
   */
  public SealedObjectWrapper() {
    // cipher stays null until it is set, and seal or unseal would then fail.
    super();
  }

  /**
   * Creates a wrapper.
   *
   * @param	p	The PBEParameters that will be used to encrypt or
   *			decrypt the object.
   */
  public SealedObjectWrapper(PBEParameters p) {
    super();
    // The parameters are stored by reference and shared with the caller.
    this.cipher = p;
  }

  /**
   * Creates a wrapper.
   *
   * @param	mode	The cipher mode.
   *
   * @param	random	The source of randomness.
   */
  public SealedObjectWrapper(int mode, RandomSource random) {
    // A new PBEParameters is built from the mode and random source.
    this(new PBEParameters(mode, random));
  }

  /**
   * Creates a wrapper.
   *
   * @param	object	The object to wrap.
   *
   * @param	mode	The cipher mode.
   *
   * @param	random	The source of randomness.
   */
  public SealedObjectWrapper(Serializable object, int mode, RandomSource random) {
    this(mode, random);
    this.object = object;
  }

  /**
   * Sets the algorithm name in use.
   *
   * @param algorithmName  The name of the algorithm to use.
   */
  public void setAlgorithmName(String algorithmName) {
    // Despite the method name, the value is stored as the cipher's password.
    this.cipher.password = algorithmName;
  }

  /**
   * Seal the object into the encryptedData byte array.  The reference to
   * the original object is cleared.
   *
   * @exception	java.io.IOException
   *			The object cannot be sealed correctly.
   */
  public void seal() throws IOException {
    // The object is serialized with Java serialization and the bytes are then encrypted.
    ByteArrayOutput wrapper = new ByteArrayOutput();
    ObjectOutputStream obj_out = new ObjectOutputStream(wrapper);
    obj_out.writeObject(this.object);
    // Closing flushes the stream, so all serialized bytes are in the buffer before encryption.
    obj_out.close();
    try {
      this.encryptedData = this.cipher.encrypt(wrapper.toByteArray());
    } catch (CipherException e) {
      // CipherException is wrapped because seal declares only IOException.
      throw new IOException(e.toString());
    }
    // The plain object is dropped only after successful encryption, so on failure it is kept.
    this.object = null;
  }

  /**
   * Unseal the encryptedData.  The original bytes will not be
   * overwritten.
   *
   * @exception CipherException A problem with the encryption cipher.
   * @exception IOException A problem reading the object from the stream.
   * @exception ClassNotFoundException The class of the sealed object
   *     cannot be found.
   *
   * @return A java.io.Serializable object, which is the object that was 
   *     unsealed.
   */
  public Object unseal()
    throws CipherException, IOException, ClassNotFoundException {
    // Decrypts a copy; encryptedData itself is not modified.
    byte[] unwrapped_bytes = this.cipher.decrypt(this.encryptedData);
    ObjectInputStream obj_in
      = new ObjectInputStream(new ByteArrayInputStream(unwrapped_bytes));
    // Deserializes whatever class the decrypted bytes name.
    return obj_in.readObject();
  }
}
