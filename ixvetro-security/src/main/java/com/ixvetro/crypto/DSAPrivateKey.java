package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CertificateException;
import com.ixvetro.utils.CryptoRuntimeException;
import com.ixvetro.utils.VersionMismatchException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * <p>
 * A java abstraction layer for the values in a DSA private key. The key
 * contains the value itself, as well as an additional set of
 * <code>DSAParameters</code> containing the values of p, q, and g used to
 * create the key.
 * </p>
 *
 */
public class DSAPrivateKey implements ParameterizedCipher, ASN1Element, Externalizable
{
  /**
   * The algorithm ID used here.  Defaults to DSA.oidDsa.
   * The value of this id is sent as the algorithm ID in an encoded private
   * value.
   *
   * @see com.ixvetro.crypto.DSA#oidDsa
   */
  private ASN1ObjectIdentifier algorithm = DSA.oidDsa;

  /**
   * The DSA key parameters.
   */
  public DSAParameters params;

  /**
   * The private value x.
   */
  public BigInteger value;

  /**
   * A cache for the encoded format of this private key.  The contents are
   * flushed when the algorithm identifier is updated or the key is cleared.
   */
  private ASN1Sequence encodedCache;

  /**
   * Create a DSAPrivateKey object which has an unspecified contents.
   */
  public DSAPrivateKey ()
  {
  }

  /**
   * Create a DSAPrivateKey with a known integer value and DSA
   * parameters.
   *
   * @param x the private integer value
   * @param p the DSA parameters
   */
  public DSAPrivateKey (BigInteger x, DSAParameters p)
  {
    value = x;
    params = p;
  }

  /**
   * Initialize the value.
   *
   * @param algId type of key to use (should be DSA)
   * @param initWithKey the encoded private value, or a sequence holding
   *        p, q, g and x, after the version 0 when it has five elements
   * @exception AlgorithmException if the parameters are invalid in any way
   * @exception CertificateException if the contents are invalid
   */
  public void init (AlgorithmIdentifier algId, ASN1Element initWithKey)
    throws AlgorithmException, CertificateException
  {
    // set the algorithm
    algorithm = algId.oid;
    encodedCache = null;

    // get the DSA parameters (might be null)
    try
    {
      ASN1Element param = algId.parameters;

      if (param instanceof DSAParameters)
        params = (DSAParameters)param;
      else
        params = new DSAParameters ((ASN1Sequence)algId.parameters);
    }
    catch (ClassCastException ex)
    {
      params = null;
    }
    // parameters were absent
    catch (IOException ex)
    {
      params = null;
    }

    // without parameters, a CDSA-style sequence holds p, q, g and x
    if (  !algorithm.equals (StandardAlgorithmIds.dsaLegacyIdentifier.oid)
      &&  (  !algorithm.equals (StandardAlgorithmIds.dsaWithSha1Identifier.oid)
          || ((ASN1Sequence)initWithKey).size () != 5)
      ||  params != null)
    {
      // it is a standard value
      if (params == null)
      {
        throw new AlgorithmException ("DSA parameters missing.");
      }

      try
      {
        value = ((ASN1Integer)initWithKey).value;
      }
      catch (ClassCastException ex)
      {
        throw new CertificateException ("Contents invalid.");
      }
    }
    else
    {
      // it is a cdsa-style value
      ASN1Sequence contents = (ASN1Sequence)initWithKey;
      // a five-element sequence starts with the version 0
      int first = contents.size () == 5 ? 1 : 0;

      try
      {
        params = new DSAParameters (
                     ((ASN1Integer)contents.getElement(first)).value,
                     ((ASN1Integer)contents.getElement(first + 1)).value,
                     ((ASN1Integer)contents.getElement(first + 2)).value
                                   );
        value = ((ASN1Integer)contents.getElement(first + 3)).value;
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
        throw new AlgorithmException ("CDSA contents invalid.");
      }
      catch (ClassCastException ex)
      {
        throw new AlgorithmException ("CDSA contents invalid.");
      }
    }

    initWithKey = null;
  }

  /**
   * Returns a constructed version of the DSA identifier and parameters.
   *
   * @return the algorithm identifier
   */
  public AlgorithmIdentifier getAlgorithmId ()
  {
    return new AlgorithmIdentifier (
                                     algorithm,
                                     params);
  }

  /**
   * Returns a constructed version of the private value used in the
   * encoded format of this private key.
   *
   * @return the encoded private value
   */
  public ASN1Element getParameters ()
  {
    return new ASN1Integer (value);
  }

  /**
   * Reads an encoding of a private key in the following order:
   * <PRE>
   *   SEQUENCE
   *     INTEGER version (0)
   *     algorithm identifier
   *     private value (OCTET STRING wrapping the encoding, or a SEQUENCE)
   *     optional extra attributes
   * </PRE>
   *
   * @param in a stream containing the encoding to read
   * @exception IOException if there is a problem decoding the stream
   */
  public void readFromStream (InputStream in)
    throws IOException
  {
    ConstructedInputStream s = new SequenceInput (in);
    ASN1Integer version = new ASN1Integer (s);

    // check the version of the ASN.1 object
    if (version.hasValue (0) == false)
    {
      throw new VersionMismatchException (version.value, 0);
    }

    // set up the algorithm identifier and key
    AlgorithmIdentifier algId = new AlgorithmIdentifier (s);

    // extract the encoded key
    ASN1Element val = ASN1Codec.readObject (s);
    ASN1Element paramVal = null;

    // the value is either wrapped in an octet string or given directly
    if (val instanceof ASN1OctetString)
      paramVal = ASN1Codec.readObject (
                           new ByteArrayInputStream (
                        ((ASN1OctetString)val).bytes));
    else if (val instanceof ASN1Sequence)
      paramVal = val;
    else
      throw new IOException ("Invalid private key contents");

    // check for extra attributes
    if (s.hasMoreElements () == true)
      new ASN1Constructed (s);

    // finish the sequence
    s.close();

    try
    {
      init (algId, paramVal);
    }
    catch (AlgorithmException ex)
    {
      // rethrow the exception as an IO exception
      throw new IOException (ex.toString ());
    }
  }

  /**
   * Return the name of this key.
   *
   * @return DSA
   */
  public String getAlgorithmName ()
  {
    return "DSA";
  }

  /**
   * <p>
   * A <code>String</code> representation of this DSA private key, consisting
   * of x and the DSA parameters.
   * </p>
   *
   * @return the string version
   */
  public String toString ()
  {
    return "x = " + value + ", params = {" + params + "}";
  }

  /*****************************************************************************
   * Set the algorithm ID to use for encoding.
   *
   * @param oid algorithm ID to use for encoding
   ****************************************************************************/
  public void setAlgorithm (ASN1ObjectIdentifier oid)
  {
    algorithm = oid;
    encodedCache = null;
  }

  /**
   * <p>
   * Clear the contents of this key.
   * </p>
   */
  public void clear ()
  {
    params = null;
    value = null;
    encodedCache = null;
  }

  /**
   * <p>
   * Finalizer for this object.
   * </p>
   */
  public void finalize()
  {
    clear ();
  }

  public Object clone ()
  {
    DSAPrivateKey inst = new DSAPrivateKey ();

    try
    {
      if (algorithm != null)
        inst.algorithm = new ASN1ObjectIdentifier (
                                              ByteUtil.toInputStream (algorithm));
    }
    catch (IOException ex)
    {
      throw new CryptoRuntimeException ("Error writing algorithm identifier to stream");
    }

    try
    {
            if ( encodedCache != null )
              inst.encodedCache = new ASN1Sequence (
                                      ByteUtil.toInputStream (encodedCache));
    }
    catch (IOException ex)
    {
      throw new CryptoRuntimeException ("Error writing key contents to stream");
    }

    try
    {
      if (params != null)
        inst.params = new DSAParameters (
                                 ByteUtil.toInputStream (params));
    }
    catch (IOException ex)
    {
      throw new CryptoRuntimeException ("Error writing key DSA parameters to stream");
    }

    if (value!= null)
      inst.value = new BigInteger (value.toByteArray ());

    return inst;
  }

  /**
   * <p>
   * Encodes this key to a stream. This element is encoded in the following
   * order:
   * </p>
   * 
   * <pre>
   *   SEQUENCE
   *      INTEGER version (0)
   *      SEQUENCE
   *         algorithm object identifier
   *         DSA parameters
   *      OCTET STRING
   *         encoded INTEGER x
   * </pre>
   * 
   * @param out the stream to write to
   * @exception IOException if writing the contents fails
   */
  public void encodeTo (OutputStream out) throws IOException
  {
    ASN1Sequence extended = toAsn1Sequence ();
    extended.encodeTo (out);
  }

  /**
   * Internal method to build the ASN.1 sequence for storage.
   *
   * @return an ASN.1 sequence representing this key
   */
  public ASN1Sequence toAsn1Sequence ()
  {
    if (encodedCache != null)
      return encodedCache;

    ASN1Sequence seq = new ASN1Sequence ();

    // version
    seq.addElement (new ASN1Integer(0L));

    // algorithm and parameters
    ASN1Sequence algSeq = new ASN1Sequence ();
    algSeq.addElement (algorithm);
    algSeq.addElement (params);

    seq.addElement (algSeq);

    // value
    ASN1Integer re5 = new ASN1Integer (value);
    ASN1OctetString re5Origination = new ASN1OctetString (
                                         ByteUtil.toBytes (re5));
    seq.addElement (re5Origination);

    encodedCache = seq;
    return seq;
  }

  /* Length of the encoded form of this key
   */
  public int getEncodedLength ()
  {
    return toAsn1Sequence ().getEncodedLength ();
  }

  public void writeExternal (ObjectOutput out) throws IOException
  {
    out.writeObject (ByteUtil.toBytes (this));
  }

  public void readExternal (ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    byte[] tmpBuf = null;

    try
    {
      tmpBuf = (byte[])in.readObject ();
    }
    catch (ClassCastException ex)
    {
      throw new CertificateException (ex);
    }

    ByteArrayInputStream bis = new ByteArrayInputStream (tmpBuf);
    readFromStream (bis);
  }
}
