package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an AlgorithmIdentifier for the RC2 block cipher.
 */
public class RC2AlgorithmIdentifier extends AlgorithmIdentifier {
    /** Maps each effective key bit count below 256 to its RC2 parameter version. */
    private static final byte[] PITABLE = {
	(byte) -67, (byte) 86, (byte) -22, (byte) -14, (byte) -94, (byte) -15, (byte) -84, (byte) 42,
	(byte) -80, (byte) -109, (byte) -47, (byte) -100, (byte) 27, (byte) 51, (byte) -3, (byte) -48,
	(byte) 48, (byte) 4, (byte) -74, (byte) -36, (byte) 125, (byte) -33, (byte) 50, (byte) 75,
	(byte) -9, (byte) -53, (byte) 69, (byte) -101, (byte) 49, (byte) -69, (byte) 33, (byte) 90,
	(byte) 65, (byte) -97, (byte) -31, (byte) -39, (byte) 74, (byte) 77, (byte) -98, (byte) -38,
	(byte) -96, (byte) 104, (byte) 44, (byte) -61, (byte) 39, (byte) 95, (byte) -128, (byte) 54,
	(byte) 62, (byte) -18, (byte) -5, (byte) -107, (byte) 26, (byte) -2, (byte) -50, (byte) -88,
	(byte) 52, (byte) -87, (byte) 19, (byte) -16, (byte) -90, (byte) 63, (byte) -40, (byte) 12,
	(byte) 120, (byte) 36, (byte) -81, (byte) 35, (byte) 82, (byte) -63, (byte) 103, (byte) 23,
	(byte) -11, (byte) 102, (byte) -112, (byte) -25, (byte) -24, (byte) 7, (byte) -72, (byte) 96,
	(byte) 72, (byte) -26, (byte) 30, (byte) 83, (byte) -13, (byte) -110, (byte) -92, (byte) 114,
	(byte) -116, (byte) 8, (byte) 21, (byte) 110, (byte) -122, (byte) 0, (byte) -124, (byte) -6,
	(byte) -12, (byte) 127, (byte) -118, (byte) 66, (byte) 25, (byte) -10, (byte) -37, (byte) -51,
	(byte) 20, (byte) -115, (byte) 80, (byte) 18, (byte) -70, (byte) 60, (byte) 6, (byte) 78,
	(byte) -20, (byte) -77, (byte) 53, (byte) 17, (byte) -95, (byte) -120, (byte) -114, (byte) 43,
	(byte) -108, (byte) -103, (byte) -73, (byte) 113, (byte) 116, (byte) -45, (byte) -28, (byte) -65,
	(byte) 58, (byte) -34, (byte) -106, (byte) 14, (byte) -68, (byte) 10, (byte) -19, (byte) 119,
	(byte) -4, (byte) 55, (byte) 107, (byte) 3, (byte) 121, (byte) -119, (byte) 98, (byte) -58,
	(byte) -41, (byte) -64, (byte) -46, (byte) 124, (byte) 106, (byte) -117, (byte) 34, (byte) -93,
	(byte) 91, (byte) 5, (byte) 93, (byte) 2, (byte) 117, (byte) -43, (byte) 97, (byte) -29,
	(byte) 24, (byte) -113, (byte) 85, (byte) 81, (byte) -83, (byte) 31, (byte) 11, (byte) 94,
	(byte) -123, (byte) -27, (byte) -62, (byte) 87, (byte) 99, (byte) -54, (byte) 61, (byte) 108,
	(byte) -76, (byte) -59, (byte) -52, (byte) 112, (byte) -78, (byte) -111, (byte) 89, (byte) 13,
	(byte) 71, (byte) 32, (byte) -56, (byte) 79, (byte) 88, (byte) -32, (byte) 1, (byte) -30,
	(byte) 22, (byte) 56, (byte) -60, (byte) 111, (byte) 59, (byte) 15, (byte) 101, (byte) 70,
	(byte) -66, (byte) 126, (byte) 45, (byte) 123, (byte) -126, (byte) -7, (byte) 64, (byte) -75,
	(byte) 29, (byte) 115, (byte) -8, (byte) -21, (byte) 38, (byte) -57, (byte) -121, (byte) -105,
	(byte) 37, (byte) 84, (byte) -79, (byte) 40, (byte) -86, (byte) -104, (byte) -99, (byte) -91,
	(byte) 100, (byte) 109, (byte) 122, (byte) -44, (byte) 16, (byte) -127, (byte) 68, (byte) -17,
	(byte) 73, (byte) -42, (byte) -82, (byte) 46, (byte) -35, (byte) 118, (byte) 92, (byte) 47,
	(byte) -89, (byte) 28, (byte) -55, (byte) 9, (byte) 105, (byte) -102, (byte) -125, (byte) -49,
	(byte) 41, (byte) 57, (byte) -71, (byte) -23, (byte) 76, (byte) -1, (byte) 67, (byte) -85
    };

    /** RC2 OID */
    private static final ASN1ObjectIdentifier RC2_OID =
	((AlgorithmIdentifier)StandardAlgorithmIds.
	 md5Identifier).oid; 

    /** RC2's initialization vector */
    public byte[] iv;
    /** RC2's effective key bits. */
    public int effectiveKeyBits;

    /** Creates an RC2 AlgorithmIdentifier from a supplied ASN1Element.
     *
     * @param oid  The identifier.
     * @param parameters  The parameters.
     *
     * @throws AlgorithmException  The OID did not match the expected value, or 
     *     the parameters were using an unrecognized parameter format.
     */
    public RC2AlgorithmIdentifier(ASN1ObjectIdentifier oid,
				  ASN1Element parameters)
	throws AlgorithmException
    {
	// The parsed identifier always carries RC2_OID, whatever OID the caller passed; the check
	// below rejects any other OID only after the superclass has stored the parameters.
	super(RC2_OID, parameters);

	// Comparison uses the OID's equals, so a distinct but equal OID instance is accepted.
	if (!oid.equals(RC2_OID))
	    throw new AlgorithmException("Unacceptable OID for " +
					 "RC2ALgorithmIdentifier: " +
					 oid.toString());

	// Fills iv and effectiveKeyBits from the stored parameters; without it both fields keep their
	// defaults of null and 0.
	buildEncoding();
    }
    
    /** Creates an RC2 AlgorithmIdentifier from a supplied initialization vector and
     *  number of effective key bits.
     * 
     * @param iv The initialization vector.
     * @param effectiveKeyBits The effective key bits.
     */
    public RC2AlgorithmIdentifier(byte[] iv, int effectiveKeyBits)
    {
	// The parameters are encoded before the fields are set, so an out-of-range effectiveKeyBits
	// throws IllegalArgumentException from the superclass call and no object is built.
	super(RC2_OID, encodeParameters(iv, effectiveKeyBits));
	// The array is stored as given, not copied, so later changes by the caller show through iv.
	this.iv = iv;
	this.effectiveKeyBits = effectiveKeyBits;
    }

    /**
     * Constructs the object representation from the parameters. 
     * @throws AlgorithmException If the ASN1 encoding can't be handled.
     */
    private void buildEncoding()
	throws AlgorithmException
    {
	// A null or ASN1Null parameter means no IV and no stated key bits; both map to
	// effectiveKeyBits 0.
	ASN1Element p = (ASN1Element) super.parameters;

	if (p == null || p instanceof ASN1Null) {
	    this.effectiveKeyBits = 0;
	    this.iv = null;
	} else if (p instanceof ASN1OctetString) {
	    this.effectiveKeyBits = 0;
	    // A bare octet string is taken as the IV alone, and effectiveKeyBits stays 0.
	    this.iv = ((ASN1OctetString) p).bytes;
	} else if (p instanceof ASN1Sequence) {
	    try {
		ASN1Sequence s = (ASN1Sequence) p;
		// Element 0 must be an ASN1Integer; any other type raises ClassCastException, which is
		// reported below as AlgorithmException.
		int version = ((ASN1Integer) s.getElement(0)).getIntValue();

		// Values from 256 to 1024 are taken directly as the key bit count. The value 256 matches
		// this branch first, so the table lookup never sees it.
		if (version >= 256 && version <= 1024) {
		    this.effectiveKeyBits = version;
		} else if (version >= 0 && version <= 256) {
		    // Below 256, the version is an entry of PITABLE, and the index where it is found is
		    // the key bit count. This is the reverse of encodeParameters, which writes
		    // PITABLE[bits].
		    int i = 0;

		    for (i = 0; i < PITABLE.length && (PITABLE[i] & 0xff) != version;
			 i++);

		    // If no table entry matches, the version cannot be mapped, so it is rejected.
		    if (i < PITABLE.length) {
			this.effectiveKeyBits = i;
		    } else {
			throw new AlgorithmException("Unknown RC2 parameter" +
						     " version: " + version);
		    }
		} else {
		    throw new AlgorithmException("Unknown RC2 parameter " +
						 "version: " + version);
		}
                //we've read in the keybits parameter, now read in the IV.
		if (s.getElement(1) instanceof ASN1OctetString) {
		    this.iv = ((ASN1OctetString) s.getElement(1)).bytes;
		} else if (s.getElement(1) instanceof ASN1Null
			   || s.getElement(1) == null) {
		    this.iv = null;
		}
	    } catch (ClassCastException cce) {
		// Malformed structures are reported as AlgorithmException so that callers see one checked
		// exception type.
		throw new AlgorithmException(cce.toString());
	    } catch (ArrayIndexOutOfBoundsException aioobe) {
		throw new AlgorithmException(aioobe.toString());
	    }
	}
    }

    /**
     * Encodes the IV and effective key bits as the RC2 parameters.
     * @param iv The initialization vector, or null.
     * @param effectiveKeyBits The effective key bits.
     * @return The encoded parameters.
     * @throws IllegalArgumentException If the effective key bits are out of range.
     */
    private static ASN1Element encodeParameters(byte[] iv,
						int effectiveKeyBits)
    {
	// At 0 or 32 bits the key size is left out of the encoding, so decoding these forms yields
	// effectiveKeyBits 0, never 32.
	if (effectiveKeyBits == 32 || effectiveKeyBits == 0) {
	    if (iv == null) {
		return new ASN1Null();
	    } else {
		return new ASN1OctetString(iv);
	    }
	} else {
	    ASN1Sequence retVal = new ASN1Sequence();

	    if (effectiveKeyBits >= 0 && effectiveKeyBits < 256) {
		// Below 256, the table entry is stored instead of the bit count, masked to 0..255. For
		// example, 40 is stored as the unsigned value of PITABLE[40].
		retVal.addElement(new ASN1Integer(PITABLE[effectiveKeyBits] & 0xff));
	    } else if (effectiveKeyBits >= 256 && effectiveKeyBits <= 1024) {
		// From 256 to 1024, the bit count is stored as is. Anything outside 0..1024 is rejected.
		retVal.addElement(new ASN1Integer(effectiveKeyBits));
	    } else {
		throw new IllegalArgumentException("Invalid RC2 effective " +
						   "key length: " +
						   effectiveKeyBits);
	    }
	    // A missing IV is encoded as ASN1Null, so the sequence always has two elements.
	    if (iv == null) {
		retVal.addElement(new ASN1Null());
	    } else {
		retVal.addElement(new ASN1OctetString(iv));
	    }
	    return retVal;
	}
    }

    /**
     * The copy is rebuilt from iv and effectiveKeyBits alone. A parsed instance whose key bits
     * were 32 comes out as 0 and is re-encoded in the short form.
     */
    @Override
    public Object clone() {
	byte[] newIv = null;

	if (this.iv != null) {
	    newIv = (byte[]) this.iv.clone();
	}
	// The IV array is copied, so the clone shares no mutable state with this object.
	return new RC2AlgorithmIdentifier(newIv, this.effectiveKeyBits);
    }

    /**
     * Overrides the default implementation in AlgorithmIdentifier, parsing the parameters 
     * to those specific to RC2.
     * @param in An input stream.
     * @throws IOException If the stream cannot be read.
     */
    public void readFrom(InputStream in) throws IOException {
	// The base class reads the OID and parameters first, and buildEncoding then refreshes iv and
	// effectiveKeyBits from them.
	super.readFrom(in);
	try {
	    buildEncoding();
	} catch (AlgorithmException e) {
	    // The checked AlgorithmException is wrapped because readFrom may throw only IOException.
	    throw new IOException(e.toString());
	}

    }

}
