/*
 * Holds an ordered list of certificates plus an optional private key, and sends or parses it as
 * handshake message type 11. A chain comes either from a PKCS#12 key pair or from the wire. From a
 * key pair, unordered safes are sorted leaf to root by orderChain. From the wire, read consumes a
 * 24-bit total length followed by certificates that each carry a 24-bit length prefix.
 * getEncodedLength counts the 3-byte outer prefix, and encodeTo subtracts it before writing.
 * matchesPinnedHashes compares the last certificate's fingerprint against the hashes given when
 * the chain was parsed.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.CertChain;
import com.ixvetro.cert.PFX;
import com.ixvetro.cert.DistinguishedName;
import com.ixvetro.cert.Certificate;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.CipherConfig;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CertificateException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class CertificateChain extends HandshakeMessage implements Cloneable, Serializable
{
    /**
     * Certificate objects, index 0 first; getFirstCertificate and getLastCertificate read the two
     * ends of this vector.
     */
    public Vector certificates;
	public ParameterizedCipher privateKey;
    /**
     * Fingerprints that matchesPinnedHashes accepts; when null, matchesAny returns false.
     */
    private byte[][] pinnedHashes;
    public String alias;
    private ConnectionState provider;

    public CertificateChain()
    {
        certificates = new Vector();
    }
    
    /** construct a cert chain directly from a PKCS#12 key pair */
    public CertificateChain(CertChain cs) throws IOException {
    	// Takes the certificate list and private key from the key pair as they are; a missing key
    	// fails at once, and only a null certificate list falls back to ordering the safes vector.
    	certificates = ((CertChain)cs).certificates;
    	privateKey = ((CertChain)cs).getPrivateKey();
    	if(privateKey == null) throw new IOException("Private key not found in PKCS#12 key pair.");
      	if(certificates == null){
    		Vector safes = ((PFX)cs).safes;
    		if(safes == null || safes.size() == 0){
    			throw new IOException("Certificate chain not found in PKCS#12 key pair.");
    		}
    		 // orderChain replaces certificates with the ordered list, which is empty when the
    		 // safes held no certificates, hence the second check.
    		 orderChain(safes);
    	     if(certificates == null || certificates.size() == 0){
     			throw new IOException("Certificate chain not found in PKCS#12 key pair.");
     		}
    	}
    }
    
    /**
     * Parses a certificate message from in immediately; pinnedHashes is kept by reference for
     * later fingerprint checks.
     */
    CertificateChain(byte [][] pinnedHashes, String alias,
    	ConnectionState provider, InputStream in) throws IOException
    {
        this();
        this.pinnedHashes = pinnedHashes;
        this.alias = alias;
        this.provider = provider;
        read(in);
    }
    /**
     * Matches the case 11 branch of HandshakeMessage.createMessage.
     */
    public int getType() { return 11; }
    public void encodeTo(OutputStream o) throws IOException
    {
        // Worked example: certificates of 100 and 200 bytes give getEncodedLength 3+103+203 = 309,
        // so the list length written is 306.
        ByteUtil.writeInt24(getEncodedLength() - 3, o);
        int len = certificates.size();
        for (int i = 0; i < len; i++)
        {
            Certificate c = (Certificate) certificates.elementAt(i);
            ByteUtil.writeInt24(c.getEncodedLength(), o);
            c.encodeTo(o);
        }
    }

    public void read(InputStream in) throws IOException
    {
        // remaining is the list length, and read counts the bytes consumed after it. With entries
        // of 100 and 200 bytes, remaining is 306: after the first prefix read is 3 and clen 100
        // fits in 303, so read becomes 103; after the second prefix read is 106 and clen 200 fits
        // in exactly 200, so read becomes 306 and the loop ends.
        int remaining = ByteUtil.readInt24(in);
        int read = 0;
        while (remaining - read > 0)
        {
            // Fewer than 3 bytes left cannot hold another length prefix.
            if (remaining - read < 3)
            {
                throw new AlertException("Certificate list length mismatch");
            }
            int clen = ByteUtil.readInt24(in);
            read += 3;
            // Checked before allocating, so a length larger than what the list has left is
            // rejected without reading it.
            if (clen < 0 || clen > remaining - read)
            {
                throw new AlertException("Certificate length exceeds certificate list length");
            }
            read += clen;
            byte[] encoded = new byte[clen];
            Certificate cert;
            ByteArrayInputStream certIn;
            try
            {
                // readFully blocks until all clen bytes arrive or throws at end of stream; the
                // certificate is then parsed from its own buffer, so it cannot read past its
                // entry.
                new DataInputStream(in).readFully(encoded);
                certIn = new ByteArrayInputStream(encoded);
                cert = new Certificate(certIn);
            }
            catch (IOException cx)
            {
                throw new AlertException(cx.toString());
            }
            // Bytes left in the buffer mean the certificate's encoding was shorter than its
            // declared length.
            if (certIn.available() != 0)
            {
                throw new AlertException("Certificate length mismatch");
            }
            certificates.addElement(cert);
        }
    }

    /**
     * Starts at 3 for the list length and adds 3 plus the certificate size for each entry.
     */
    public int getEncodedLength()
    {
        int payloadLen = 3;
        int len = certificates.size();
        for (int i = 0; i < len; i++)
        {
            Certificate c = (Certificate) certificates.elementAt(i);
            int len2 = c.getEncodedLength();
            payloadLen += 3 + len2;
        }
        return payloadLen;
    }

    public String toString()
    {
        int chainLen = certificates.size();
        StringBuffer sb = new StringBuffer(chainLen
        	+ " certificate(s)" + (chainLen > 0 ? ":\n" : ""));
        for (int i = 0; i < chainLen; i++)
        {
            Certificate c = (Certificate) certificates.elementAt(i);
            // Each entry is shown as the hex of its encoding followed by its string form.
            sb.append(ByteUtil.toHex(ByteUtil.toBytes(c)) + "\n");
            sb.append("  " + c + "\n");
        }
        return sb.toString();
    }

    /**
     * Uses the first element, so an empty chain throws ArrayIndexOutOfBoundsException from
     * Vector.elementAt.
     */
    public CipherConfig getPublicKey()
    {
        return getFirstCertificate().getPublicKey();
    }
    public Certificate getFirstCertificate()
    {
        return (Certificate) certificates.elementAt(0);
    }
    public Certificate getLastCertificate()
    {
        // On an empty chain the index is -1, which makes elementAt throw.
        return (Certificate) certificates.elementAt(certificates.size() - 1);
    }
    /**
     * Compares only the last certificate's fingerprint, which for a chain built by orderChain is
     * the root end; returns true on the first equal entry.
     */
    public boolean matchesAny(byte[][] hashes)
    {
    	if (hashes == null) return false;
        byte[] fp = getLastCertificate().getFingerprint();
        for (int i = 0; i < hashes.length; i++)
        {
            if (ByteUtil.areEqual(fp, hashes[i]))
            {
                return true;
            }
        }
        return false;
    }

    public boolean matchesPinnedHashes()
    {
        return matchesAny(pinnedHashes);
    }
    
    public Object clone()
    {
        try
        {
            // The copy shares the private key with this chain and gets its own outer array of
            // pinned hashes, but the inner byte arrays are still shared; provider is left null.
            CertificateChain o = new CertificateChain();
			o.privateKey = privateKey;
            // the certificate vector is shared with this chain
            o.certificates = certificates;
            if (pinnedHashes != null)
            {
                o.pinnedHashes = (byte[][]) pinnedHashes.clone();
            }
            if (alias != null)
            {
                o.alias = new String(alias);
            }
            return o;
        }
        catch (Throwable t)
        {
            throw t;
        }
    }

    // orders the chain from leaf to root; if the chain cannot be
    // ordered an error is reported
    private void orderChain(Vector certs) throws CertificateException
    {
        // certsBySubject is keyed by each non-self-signed certificate's issuer name, and
        // certsByIssuer by its holder name; a repeated key in either table is rejected.
        // Self-signed certificates go straight into ordered instead.
        Hashtable certsByIssuer = new Hashtable();
        Hashtable certsBySubject = new Hashtable();
        int totalCerts = 0;
        Vector ordered = new Vector();
        Hashtable present = new Hashtable();
        // first build a table of all certs by issuer and subject
        // we assume here that there is only one cert with given subject
        // but that is checked

        int len = certs.size();
        for (int i = 0; i < len; i++)
        {
        	Certificate c = (Certificate)certs.elementAt(i);
        	if(c.getIssuer().equals(c.getHolderName())){
        		ordered.addElement(c);
        		present.put(c, c);
        	}
        	else{
        		if (certsBySubject.put(c.getIssuer(), c) != null)
        		{
        			throw new CertificateException("Multiple certificates with same issuer");
        		}
        		if (certsByIssuer.put(c.getHolderName(), c) != null)
        		{
        			throw new CertificateException("Multiple certificates with same subject");
        		}
        	}
        	totalCerts++;
        }
        
        // without a self-signed cert, start from any cert
        if (ordered.size() == 0 && certsBySubject.size() > 0){
            // Hashtable enumeration order is unspecified, so the starting certificate is an
            // arbitrary non-self-signed one; the two walks below extend from it in both
            // directions.
            Certificate c = (Certificate) certsBySubject.get((DistinguishedName)certsBySubject.keys().nextElement());
            if(c != null){
              ordered.addElement(c);
              present.put(c, c);
            }
        }
        else if(ordered.size() > 1)
        	throw new CertificateException("Certificate chain contains more than 1 self-signed cert");
        
        // now start from self signed or first cert and add
        if(ordered.size() == 1){
          Certificate chain = (Certificate)ordered.elementAt(0);
          // look up and down
          Certificate c = (Certificate) certsByIssuer.get(chain.getIssuer());
          // Finds the certificate whose issuer is this one's holder name, which is the next one
          // toward the leaf and is inserted at the front.
          Certificate end = (Certificate) certsBySubject.get(chain.getHolderName());
          while (c != null)
          {
            // present records every placed certificate, so meeting one again means the links loop.
            if (present.put(c, c) != null)
            {
              throw new CertificateException(
                	"Certificate chain contains a cycle");
            } 
            ordered.addElement(c);
            
            c = (Certificate) certsByIssuer.get(c.getIssuer());
          }
          while (end != null){
        	if (present.put(end, end) != null)
        	{
        	  throw new CertificateException(
        		"Certificate chain contains a cycle");
        	} 
        	ordered.insertElementAt(end, 0);
          	
        	end = (Certificate) certsBySubject.get(end.getHolderName());
          }
          // A count mismatch means some certificates are not linked to the starting one, for
          // example two separate chains.
          if(ordered.size() != totalCerts)
        	  throw new CertificateException("Certificate chain cannot be ordered");
        }
        
        // The list is empty here only when certs had no elements.
        certificates = ordered;
    }
}
