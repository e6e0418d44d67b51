/*
 * Keeps an algorithm identifier's parameters two ways: as the ASN.1 element held by the superclass
 * and as raw octet-string bytes in parameterBytes. The constructors and readFrom keep the two in
 * step: byte input is wrapped into an octet string, and element input is unwrapped by
 * buildEncoding.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;

import java.io.IOException;
import java.io.InputStream;

/**
  * An algorithm identifier whose parameters are an octet string.
  */
public class ParameterizedAlgID extends AlgorithmIdentifier
{
  public byte[] parameterBytes; 
  
  public ParameterizedAlgID (ASN1ObjectIdentifier algoid,ASN1Element params) throws AlgorithmException
    {
    super(algoid,params);
    buildEncoding();
    }
  public ParameterizedAlgID(ASN1ObjectIdentifier algoid,byte[] params)
    {
		super(algoid,encodeParams(params));
	    // The given array is stored without copying, so later changes by the caller show here.
	    parameterBytes=params;
    }
  public ParameterizedAlgID(AlgorithmIdentifier oid,byte[] params)
    {
		this(oid.oid,params);
    }
  private void buildEncoding() throws AlgorithmException
    {
		try {
		ASN1Element params=super.parameters;
			// Absent or ASN.1 NULL parameters give null bytes; any other non-octet-string type
			// fails the cast and becomes an AlgorithmException.
			if (params==null || params instanceof ASN1Null) parameterBytes=null;
		else  parameterBytes=((ASN1OctetString)params).bytes;
		} catch (ClassCastException ee) { throw new AlgorithmException(ee.toString()); }
    }
  private static ASN1Element encodeParams(byte[] o) {
		if (o==null) return(null);
		return(new ASN1OctetString(o));
  	}
  public Object clone()
    {
    byte[] b=null;
	int[] ids;
    ASN1ObjectIdentifier oid2=null;
    ASN1ObjectIdentifier i=super.oid;
    // The bytes and the identifier's id array are copied, so the clone shares neither array with
    // this object.
    if (parameterBytes!=null) b=(byte[])parameterBytes.clone();
	if (i!=null) {
		ids=(int[])i.ids.clone();
		oid2=new ASN1ObjectIdentifier(ids);
		}
	return(new ParameterizedAlgID(oid2,b));
	}
  public void readFrom( final InputStream s ) throws IOException
    {
    // Parsing replaces the superclass parameters, so parameterBytes is rebuilt from them, and a
    // wrong parameter type is reported as an IOException.
    super.readFrom(s);
	try {
		buildEncoding();
	} catch (AlgorithmException ee) { throw new IOException(ee.toString());}
    }

}
