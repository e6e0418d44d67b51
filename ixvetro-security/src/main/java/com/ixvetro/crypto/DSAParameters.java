package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents the DSA related parameters in an
 * X.509 SubjectPublicKeyInfo.
 */
public class DSAParameters
  implements ASN1Element
{
  /**
   * the p parameter of the DSA key pair.
   */
  public BigInteger p;

  /**
   * the qparameter of the DSA key pair.
   */
  public BigInteger q;

  /**
   * the g parameter of the DSA key pair.
   */
  public BigInteger g;

  /**
   * the seed used with the counter as a seed for the DSA
   * key pair.
   */
  private byte[] seed;

  /**
   * the counter used when regenerating the DSA key pair.
   */
  private int counter;

  /**
   * The ASN sequence that has the encoded DSA parameters.
   */
  private ASN1Sequence encodedCache;


  /**
   * Constructs an empty object.
   *
   * <p>
   * This object cannot be used until the correct fields are set.
   */
  public DSAParameters()
  {
    super();
  }
  
  /**
   * Constructor for creating a DSAParameters key pair when the p, q and g parameters are known.
   * @param p The prime.
   * @param q The prime.
   * @param g The generator.
   */
  public DSAParameters(BigInteger p, BigInteger q, BigInteger g) {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  /**
   * Package-private constructor that also records the seed and counter. toString prints them only
   * when seed is set.
   */
  DSAParameters(BigInteger p, BigInteger q, BigInteger g,
                byte[] seed, int counter) {
    this.p = p;
    this.q = q;
    this.g = g;
    this.seed = seed;
    this.counter = counter;
  }

  /**
   * Constructs an object from the encoded parameters read from the
   * supplied stream.
   *
   * @param	in	An input stream
   *
   * @exception	java.io.IOException
   *			The parameters cannot be decoded
   *			correctly.
   */
  public DSAParameters(InputStream in)
    throws IOException
  {
    super();
    decode(in);
  }

  /**
   * The given sequence becomes the cache, so the same sequence is encoded again later.
   */
  public DSAParameters(ASN1Sequence ds) throws IOException
  {
    super();
    decodeSequence(ds);
  }

  public void decode(InputStream in)
    throws IOException
  {
    ASN1Sequence  ds = new ASN1Sequence(in);

    decodeSequence(ds);
  }

  public void decodeSequence(ASN1Sequence in)
    throws IOException
  {
    // The cache is set before the fields are checked, so a failed decode leaves the malformed
    // sequence cached.
    this.encodedCache = in;
    this.seed = null;

    try {
      // The first three elements must be integers p, q and g in that order; further elements are
      // ignored.
      this.p = ((ASN1Integer) in.getElement(0)).value;
      this.q = ((ASN1Integer) in.getElement(1)).value;
      this.g = ((ASN1Integer) in.getElement(2)).value;
    }
    catch (ClassCastException cce) {
      throw new ASN1Exception(cce.toString());
    } catch (IndexOutOfBoundsException iobe) {
      throw new ASN1Exception(iobe.toString());
    }
  }

  public void encodeTo(OutputStream out)
    throws IOException
  {
    ASN1Sequence s = toSequence();
    s.encodeTo(out);
  }

  public ASN1Sequence toSequence()
  {
    ASN1Sequence retVal = null;

    // Once cached, the encoding does not follow later changes to the public p, q and g fields.
    if (this.encodedCache != null) {
      return this.encodedCache;
    }
    retVal = new ASN1Sequence();
    retVal.addElement(new ASN1Integer(this.p));
    retVal.addElement(new ASN1Integer(this.q));
    retVal.addElement(new ASN1Integer(this.g));
    this.encodedCache = retVal;

    return retVal;
  }

  public int getEncodedLength()
  {
    ASN1Sequence s = toSequence();

    return s.getEncodedLength();
  }

  public String toString()
  {
    String retVal = "p = " + this.p
      + ", q = " + this.q
      + ", g = " + this.g;

    if (this.seed != null) {
      retVal = retVal
        + ",\nseed = " + ByteUtil.toHex(this.seed)
        + ", counter = " + this.counter;
    }

    return retVal;
  }
}
