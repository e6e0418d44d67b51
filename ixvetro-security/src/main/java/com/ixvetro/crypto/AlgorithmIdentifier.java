/*
 * Pairs an ASN.1 object identifier with optional parameters, and reads and writes the pair as an
 * ASN.1 SEQUENCE. Decoding goes from readFrom or the sequence constructor to decodeFrom, which
 * takes oid from element 0 and parameters from element 1 when there is one. Encoding goes through
 * buildEncoding, which builds the sequence once and caches it in encodedForm until the next
 * decode. Equality and hashing treat absent parameters and an ASN1Null as the same, and compare
 * any other parameters by their encoded bytes.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AlgorithmIdentifier
   implements ASN1Element, Cloneable {

   public
   ASN1ObjectIdentifier oid;
   public
   ASN1Element parameters;
   /**
    * Cached encoding built by buildEncoding and reset to null by decodeFrom. Assigning the public
    * oid or parameters fields does not reset it, so set them before the first encodeTo or
    * getEncodedLength.
    */
   private ASN1Sequence encodedForm;

   public AlgorithmIdentifier(ASN1ObjectIdentifier algorithmId, ASN1Element parameters) {
      this.oid = algorithmId;
      this.parameters = parameters;
   }

   /**
    * With usesNullParams true, the parameters are an explicit ASN1Null, which buildEncoding writes
    * as a second element; with false, the encoded sequence holds only the OID.
    */
   public AlgorithmIdentifier(ASN1ObjectIdentifier algorithmId, boolean usesNullParams) {
      this.oid = algorithmId;
      if (usesNullParams) {
         this.parameters = new ASN1Null();
      }
      else {
         parameters = null;
      }
   }

   /**
    * Defaults to explicit NULL parameters.
    */
   public AlgorithmIdentifier(ASN1ObjectIdentifier algorithmId) {
      this(algorithmId, true);
   }


   public AlgorithmIdentifier(InputStream dataMgr)
      throws IOException {
      readFrom(dataMgr);
   }

   public AlgorithmIdentifier(ASN1Sequence source)
      throws ASN1Exception {
      decodeFrom(source);
   }

   /**
    * Leaves every field null; clone fills them in.
    */
   protected AlgorithmIdentifier() {
   }


   /**
    * Absent and NULL parameters match each other, so an identifier built with usesNullParams false
    * equals one built with true for the same OID. Any other parameters are equal only when their
    * encodings are equal byte for byte.
    */
   public boolean equals(Object o) {
      if ((o == null) || (!(o instanceof AlgorithmIdentifier)))
         return false;
      AlgorithmIdentifier se = (AlgorithmIdentifier)o;
      if (!oid.equals(se.oid))
         return false;
      if (
         (parameters != null) && ((!(parameters instanceof ASN1Null)))
            ) {
         if (
            (se.parameters == null) || ((se.parameters instanceof ASN1Null))
               ) {
            return false;
         }
         byte[] e1 = ByteUtil.toBytes(parameters);
         byte[] e2 = ByteUtil.toBytes(se.parameters);
         return ByteUtil.areEqual(e1, e2);
      }
      else {
         return (se.parameters == null) || (se.parameters instanceof ASN1Null);
      }
   }

   /**
    * Adds the parameters' hash only when they are neither null nor ASN1Null, which mirrors equals,
    * so equal identifiers hash alike.
    */
   public int hashCode() {
      return oid.hashCode()
         +(((parameters != null) && ((!(parameters instanceof ASN1Null)))) ? ByteUtil
               .hashElement(parameters)
               : 0);
   }

   public String toString() {
      StringBuffer dataMgr = new StringBuffer();
      dataMgr.append("{ oid = ");
      dataMgr.append(oid.getDotted());
      dataMgr.append(", parameters = ");
      dataMgr.append(parameters);
      dataMgr.append(" }");
      return dataMgr.toString();
   }

   /**
    * Copies the OID's integer array, and re-creates the parameters and cached encoding by writing
    * each to a stream and parsing the result. An IOException during that round trip becomes a
    * CryptoRuntimeException.
    */
   public Object clone() {
      AlgorithmIdentifier rv = new AlgorithmIdentifier();
      if (oid != null) {
         int[] id = (int[])oid.ids.clone();
         rv.oid = new ASN1ObjectIdentifier(id);
      }
      try {
         if (parameters != null) {
            rv.parameters = ASN1Codec
               .readObject(ByteUtil.toInputStream(parameters));
         }
      }
      catch (IOException ex) {
         throw new CryptoRuntimeException("Error writing algorithm identifier parameters to stream: "
               + ex.getMessage());
      }
      try {
         if (encodedForm != null) {
            rv.encodedForm = new ASN1Sequence(ByteUtil.toInputStream(encodedForm));
         }
         return rv;
      }
      catch (IOException ex) {
         throw new CryptoRuntimeException("Error writing algorithm identifier contents to stream: "
               + ex.getMessage());
      }
   }


   public void readFrom(InputStream dataMgr)
      throws IOException {
      decodeFrom(new ASN1Sequence(dataMgr));
   }

   private void decodeFrom(ASN1Sequence source)
      throws ASN1Exception {
      try {
         // A first element that is not an OID raises ClassCastException; the catches below turn
         // that and ArrayIndexOutOfBoundsException into ASN1Exception.
         oid = (ASN1ObjectIdentifier)source.getElement(0);
         // A one-element sequence means the parameters were omitted; any elements after the second
         // are ignored.
         if (source.size() == 1) {
            parameters = null;
         }
         else {
            parameters = source.getElement(1);
         }
         // Drops the cached encoding so the next encode is built from the newly decoded fields.
         encodedForm = null;
      }
      catch (ClassCastException ex) {
         throw new ASN1Exception(ex.toString());
      }
      catch (ArrayIndexOutOfBoundsException ex) {
         throw new ASN1Exception(ex.toString());
      }
   }

   public void encodeTo(OutputStream dataMgr)
      throws IOException {
      buildEncoding().encodeTo(dataMgr);
   }

   public int getEncodedLength() {
      return buildEncoding().getEncodedLength();
   }

   /**
    * Builds the SEQUENCE of oid, plus parameters when they are non-null, on the first call only,
    * then returns the cached object on later calls.
    */
   private ASN1Sequence buildEncoding() {
      if (encodedForm == null) {
         ASN1Sequence seq = new ASN1Sequence();
         seq.addElement(oid);
         if (parameters != null) {
            seq.addElement(parameters);
         }
         encodedForm = seq;
      }
      return encodedForm;
   }

}
