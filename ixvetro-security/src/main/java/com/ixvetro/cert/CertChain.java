package com.ixvetro.cert;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.DigestBase;
import com.ixvetro.crypto.ParameterizedCipher;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.StandardAlgorithmIds;
import com.ixvetro.utils.CertificateException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An X.509 certificate chain, represented as a PKCS #12 PFX,
 * optionally together with the private key of the leaf certificate.
 * Applications which require finer control over
 * the contents of the PKCS#12 PFX should use the more generic
 * {@link
 * com.ixvetro.cert.PFX PFX} class.
 */
public class CertChain extends PFX {
    /**
     * The certificates in the certificate chain, if any.
     */
    public Vector certificates = null;


    /**
     * Create an empty certificate chain.
     */
    public CertChain() { }


    /**
     * Create a certificate chain containing a private key and a
     * certificate or certificate chain.  This constructor  <i>does
     * not</i> order the chain.
     * @param key the private key for the leaf certificate
     * @param cert the certificate or certificate chain.  The leaf
     * certificate should be the first certificate in the vector.
     * @param pbeMode a {@link com.ixvetro.crypto.PBEParameters PBEParameters}
     * mode to use for encrypting the bag containing the certificate
     * chain.  The bag is <i>not</i> encrypted if -2 is passed.
     * @param friendlyName the friendly name of the key.
     */
    public CertChain(PrivateKeyPKCS8 key, Vector cert, int pbeMode,
        String friendlyName)
    {
        // The same lkid bytes go on both the key bag and the leaf's cert bag, so the two bags
        // carry identical localKeyId values.
        byte[] lkid = null;
        if (cert != null && cert.size() > 0) {
            Certificate leaf = (Certificate) cert.elementAt(0);
            DigestBase sha1 = null;
            try {
                sha1 = DigestBase.getInstance(
                    StandardAlgorithmIds.hmacSha256Identifier);
            } catch (AlgorithmException ex) {
                // A failure to get the digest is rethrown as unchecked, because this constructor
                // declares no exceptions.
                throw new RuntimeException("SHA1 class not found. " +
                    ex.toString());
            }
            // Computed only when a leaf exists. With no certificates the key bag gets no local key
            // ID.
            lkid = sha1.digest(leaf.getDerBytes());
        }

        // The key gets a safe of its own, and that safe is added before the certificate safe.
        if (key != null) {
            // -2: the safe holding the key bag is not encrypted
            SafeContents safe = new SafeContents(this, -2);
            PkcsBag bag = new ShroudedKeyBag(safe, key);
            if (lkid != null) {
                bag.localKeyId = lkid;
            }
            if (friendlyName != null) {
                bag.friendlyName = friendlyName;
            }
            safe.addBag(bag);
            addSafe(safe);
        }

        if (cert != null && cert.size() > 0) {
            // Bags are added from the last certificate down to the second, then the leaf.
            // buildChain orders by names, so it does not depend on this bag order.
            SafeContents safe = new SafeContents(this, pbeMode);
            for (int i = cert.size() - 1; i > 0; i--) {
                CertBag bag = new CertBag(safe, (Certificate)
                    cert.elementAt(i));
                safe.addBag(bag);
            }
            Certificate leaf = (Certificate) cert.elementAt(0);
            PkcsBag bag = new CertBag(safe, leaf);
            if (lkid != null) {
                bag.localKeyId = lkid;
            }
            if (friendlyName != null) {
                bag.friendlyName = friendlyName;
            }
            safe.addBag(bag);
            addSafe(safe);
        }
    }


    /**
     * Create a certificate chain containing a private key and a
     * certificate or certificate chain.  This constructor  <i>does
     * not</i> order the chain.
     * @param password the password for the chain.  See
     * {@link com.ixvetro.cert.PFX#setPassword setPassword}.
     * @param key the private key for the leaf certificate
     * @param cert the certificate or certificate chain.  The leaf
     * certificate should be the first certificate in the vector.
     * @param pbeMode a {@link com.ixvetro.crypto.PBEParameters PBEParameters}
     * mode to use for encrypting the bag containing the certificate
     * chain.  The bag is <i>not</i> encrypted if -2 is passed.
     * @param friendlyName the friendly name of the key.
     */
    public CertChain(String password, PrivateKeyPKCS8 key, Vector cert,
        int pbeMode, String friendlyName)
    {
        this(key, cert, pbeMode, friendlyName);
        setPassword(password);
    }


    /**
     * Read a CertChain from a stream.
     * @param password the password to decrypt the chain
     * @param inputStream the stream to read from.
     */
    public CertChain(String password, InputStream inputStream) throws IOException
    {
        // Reads the PFX and then orders its certificates. A set that cannot be ordered fails here.
        super(password, inputStream);
        buildChain();
    }


    /**
     * Read a CertChain from a stream.
     * @param inputStream the stream to read from.
     */
    public void load(InputStream inputStream) throws IOException {
        super.load(inputStream);
        // The old chain is cleared first, because buildChain returns at once while certificates is
        // non-null.
        certificates = null;
        buildChain();
    }


    /**
     * Look for the ShroudedKeyBag, which contains the leaf 
     * certificate's private key.
     */
    private ShroudedKeyBag findKeyBag() {
        // Returns the first ShroudedKeyBag in safe order, then bag order. Any later key bags are
        // not looked at.
        Vector s = super.safes;
        int ssize = s.size();
        for (int ss = 0; ss < ssize; ss++) {
            Vector v = ((SafeContents) s.elementAt(ss)).bags;
            int vsize = v.size();
            for (int i = 0; i < vsize; i++) {
                PkcsBag bag = (PkcsBag) v.elementAt(i);
                if (bag instanceof ShroudedKeyBag) {
                    return (ShroudedKeyBag) bag;
                }
            }
        }
        return null;
    }


    /**
     * Get the private key for the leaf certificate.
     * @return the private key, or <code>null</code> if none exists
     */
    public ParameterizedCipher getPrivateKey() {
        ShroudedKeyBag b = findKeyBag();
        if (b != null) {
            return b.getPrivateKey();
        }
        return null;
    }


    /**
     * Get the leaf certificate.
     * @return the leaf certificate, or <code>null</code> if the chain
     * is empty.
     */
    public Certificate getLeafCertificate() {
        // The chain is built on first use. A CertificateException becomes a RuntimeException
        // because this method declares none.
        if (certificates == null) {
            try {
                buildChain();
            } catch (CertificateException ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        Vector c = certificates;
        if (c.size() == 0) {
            return null;
        }
        return ((Certificate) c.firstElement());
    }

        
    /**
     * Builds the certificate chain.
     * @exception com.ixvetro.utils.CertificateException the certificates
     * do not form a single ordered chain.
     */
    private void buildChain() throws CertificateException {
        // Once built, the result is kept until load resets certificates.
        if (certificates != null) {
            return;
        }

        // forward maps an issuer name to the cert that issuer signed (its child). reverse maps a
        // subject name to its cert. Self-signed certs go into neither. Each name may appear once
        // per table, so the certificates can form only one line with no branches.
        Hashtable forward = new Hashtable();
        Hashtable reverse = new Hashtable();
        // Counts every cert bag, self-signed or not. The walk must reach all of them.
        int expected = 0;

        // Sorted, partial chain
        Vector cs = new Vector();
        Hashtable inChain = new Hashtable();

        Vector s = super.safes;
        int ssize = s.size();
        for (int ss = 0; ss < ssize; ss++) {
            Vector v = ((SafeContents) s.elementAt(ss)).bags;
            int vsize = v.size();
            for (int i = 0; i < vsize; i++) {
                PkcsBag bag = (PkcsBag) v.elementAt(i);
                if (bag instanceof CertBag) {
                    Certificate cer = ((CertBag) bag).certificate;
                    // "Self-signed" here means only that the issuer name equals the subject name;
                    // no signature is checked.
                    if (cer.getIssuer().equals(cer.getHolderName())) {
                        cs.addElement(cer);
                        inChain.put(cer, cer);
                    } else {
                        Object old = forward.put(cer.getIssuer(), cer);
                        if (old != null) {
                            throw new CertificateException("Multiple certificates " + 
                                "with same issuer");
                        }
                        old = reverse.put(cer.getHolderName(), cer);
                        if (old != null) {
                            throw new CertificateException("Multiple certificates " + 
                                "with same subject");
                        }
                    }
                    expected++;
                }
            }
        }

        // With no self-signed cert, the walk starts from whichever cert the table enumerates first
        // and extends in both directions.
        if (cs.size() == 0 && forward.size() > 0) {
            // No self-signed certificate: start from any certificate.
            DistinguishedName name = (DistinguishedName)
                forward.keys().nextElement();
            Certificate cert = (Certificate) forward.get(name);
            if (cert != null) {
                cs.addElement(cert);
                inChain.put(cert, cert);
            }
        } else if (cs.size() > 1) {
            // More than one self-signed cert would mean more than one root.
            throw new CertificateException("Certificate chain contains more " + 
                "than 1 self-signed cert");
        }

        // With no cert bags at all, cs stays empty and certificates becomes an empty Vector.
        if (cs.size() == 1) {
            Certificate c = (Certificate) cs.elementAt(0);
            Certificate upward = (Certificate) reverse.get(c.getIssuer());
            Certificate downward = (Certificate) forward.get(c.getHolderName());

            // Walks toward the root: reverse gives the cert whose subject is the current issuer,
            // and it is appended at the end.
            while (upward != null) {
                // put returns the earlier entry when a cert comes up a second time. That marks a
                // cycle and stops an endless walk.
                if (inChain.put(upward, upward) != null) {
                    throw new CertificateException("Certificate chain " + 
                        "contains a cycle");
                }
                cs.addElement(upward);
                upward = (Certificate) reverse.get(upward.getIssuer());
            }

            // Walks toward the leaf: forward gives the cert issued by the current subject, and it
            // is inserted at index 0. The leaf ends up first and the root last.
            while (downward != null) {
                if (inChain.put(downward, downward) != null) {
                    throw new CertificateException("Certificate chain " + 
                        "contains a cycle");
                }
                cs.insertElementAt(downward, 0);
                downward = (Certificate) forward.get(downward.getHolderName());
            }

            // For example, 3 cert bags where one is unrelated to the other two give expected 3 but
            // a walk of 2, which is rejected.
            if (cs.size() != expected) {
                throw new CertificateException("Certificate chain " + 
                    "cannot be ordered");
            }
        }
        certificates = cs;

    }

}
