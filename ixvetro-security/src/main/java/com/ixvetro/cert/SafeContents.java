package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1Constructed;
import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Exception;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Primitive;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ConstructedInputStream;
import com.ixvetro.ASN1.SequenceInput;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PBEParameters;
import com.ixvetro.crypto.RandomSource;
import java.io.ByteArrayInputStream;
import com.ixvetro.utils.ByteUtil;
import com.ixvetro.utils.CertificateException;
import com.ixvetro.utils.CryptoRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A collection of {@link com.ixvetro.cert.PkcsBag PkcsBag}s,
 * encrypted if specified,
 * using password-based encryption.
 * @see com.ixvetro.cert.PFX
 */
public class SafeContents implements ASN1Element {
    /**
     * The password encryption mode to use;  -2 means the contents
     * are not encrypted.
     */
    private int mode = -2;


    /**
     * Set by parse for encrypted content. buildEncoding replaces it with new parameters on every
     * rebuild, and toString prints it when present.
     */
    private PBEParameters pbe;


    /**
     * getName falls back to this parent's password, so it must be non-null whenever name is null.
     */
    private PFX pfx;

    /**
     * A vector of {@link com.ixvetro.cert.PkcsBag PkcsBag}s.
     */
    public Vector bags;


    /**
     * The password for this <code>SafeContent</code>.
     * By default, the password is the same as that for the
     * {@link com.ixvetro.cert.PFX PFX}.  If non-null,
     * the name overrides the 
     * PFX's password.
     */
    private String name;


    /**
     * Cleared by parse, addBag and setMode. Changes made directly to the public bags vector, or
     * inside a bag, do not clear it.
     */
    private ASN1Sequence cachedEncoding;


    /**
     * Create a new SafeContents and assign this <code>PFX</code> as
     * its parent.
     */
    public SafeContents(PFX pfx) {
        this.pfx = pfx;
        this.bags = new Vector();
    }


    /**
     * Create a new SafeContents and assign this <code>PFX</code> as
     * its parent.
     * @param pfx the parent <code>PFX</code>
     * @param mode the password encryption mode to use for encoding this
     * object.
     */
    public SafeContents(PFX pfx, int mode) {
        this(pfx);
        this.setMode(mode);
    }


    /**
     * Create a new SafeContents, assign this <code>PFX</code> as
     * its parent, and parse the SafeContents from an ASN.1 sequence.
     * @see #parse
     */
    public SafeContents(PFX pfx, ASN1Sequence source) throws IOException {
        this(pfx);
        parse(source);
    }


    /**
     * Parses this SafeContents from an ASN.1 sequence.
     */
    public void parse(ASN1Sequence source) throws IOException {
        try {
            ASN1ObjectIdentifier contentType = (ASN1ObjectIdentifier) 
                source.getElement(0);
            ASN1Constructed textual_content = (ASN1Constructed) 
                source.getElement(1);
            byte[] content = null;

            // In this branch the content is read unencrypted. mode -2 records that, so re-encoding
            // writes it the same way.
            if (contentType.matches(ASN1Codec.pkcs1Oid, 7, 1)) {
                mode = -2;
                byte[] derEncoding = ((ASN1OctetString)
                    textual_content.getElement(0)).bytes;
                content = derEncoding;
            } else if (contentType.matches(ASN1Codec.pkcs1Oid, 7, 6)) {
                ASN1Sequence ed = (ASN1Sequence) 
                    textual_content.getElement(0);
                // Element 0 at both levels is skipped. The inner sequence holds the algorithm at
                // index 1 and the content at index 2, matching what buildEncoding writes.
                ed = (ASN1Sequence) ed.getElement(1);
                ASN1Sequence encryptedAlgo = (ASN1Sequence) ed.getElement(1);

                // Parse Algo
                pbe = new PBEParameters();
                pbe.decodeFrom(encryptedAlgo);
                mode = pbe.mode;

                // Parse content
                ASN1Element textualContent = ed.getElement(2);
                byte[] encrypted = null;
                // The ciphertext can be a single primitive, retagged to 4 (OCTET STRING) so its
                // bytes can be read. It can also be a constructed value whose OCTET STRING pieces
                // are joined in order.
                if (textualContent instanceof ASN1Primitive) {
                    ASN1Primitive tc = (ASN1Primitive) textualContent;
                    ASN1Element encryptedEnc = tc.retag(4);
                    encrypted = ((ASN1OctetString) encryptedEnc).bytes;

                } else if (textualContent instanceof ASN1Constructed) {
                    ASN1Constructed tc = (ASN1Constructed) textualContent;
                    Vector v = tc.elements;
                    // For example, pieces of 3 and 5 bytes give size 8 and are copied at offsets 0
                    // and 3.
                    byte[][] bb = new byte[v.size()][0];
                    int size = 0;
                    for (int i = 0; i < bb.length; i++) {
                        bb[i] = ((ASN1OctetString) v.elementAt(i)).bytes;
                        size += bb[i].length;
                    }

                    encrypted = new byte[size];
                    int ix = 0;
                    for (int i = 0; i < bb.length; i++) {
                        System.arraycopy(bb[i], 0, encrypted, ix, bb[i].length);
                        ix += bb[i].length;
                    }
                } else {
                    throw new CertificateException("Cound not read encrypted " + 
                        "content.");
                }

                // Decrypt
                pbe.password = getName();
                content = pbe.decrypt(encrypted);
            } else {
                throw new IOException("Unrecognized ContentType " + 
                    contentType);
            }

            ConstructedInputStream sfs = new SequenceInput(
                new ByteArrayInputStream(content));
            // Parsed bags are appended to any already in the vector, because parse does not empty
            // it first.
            while (sfs.hasMoreElements()) {
                addBag(PkcsBag.parseBag(this, new ASN1Sequence(sfs)));
            }
            sfs.close();
        } catch (ClassCastException ex) {
            // Casting and index failures from malformed input are reported as ASN1Exception, and
            // so are decrypt failures.
            throw new ASN1Exception(ex.toString());
        } catch (IndexOutOfBoundsException ex) {
            throw new ASN1Exception(ex.toString());
        } catch (CipherException ex) {
            throw new ASN1Exception(ex.toString());
        }
        // Cleared here as well, so a parse that added no bags still drops the old encoding. On an
        // exception this line is not reached.
        cachedEncoding = null;
    }


    /**
     * Encodes this object in DER format.  The encoding
     * is cached.
     */
    public void encodeTo(OutputStream out) throws IOException {
        buildEncoding().encodeTo(out);
    }


    private ASN1Sequence buildEncoding() {
        if (cachedEncoding != null) {
            return cachedEncoding;
        }

        ASN1Sequence seq = new ASN1Sequence();
        // The bags are encoded once, and the same bytes are used in both modes.
        byte[] encoding = ByteUtil.toBytes(new ASN1Sequence(bags));

        if (mode == -2) {
            seq.addElement(new ASN1ObjectIdentifier(
                ASN1Codec.pkcs1Oid, 7, 1));
            seq.addElement(new ASN1Constructed(new ASN1OctetString(encoding), 0));
        } else {
            // Every rebuild draws new parameters from RandomSource, so the ciphertext can differ
            // between rebuilds. The cache keeps encodeTo and getEncodedLength in agreement.
            pbe = new PBEParameters(getName(), mode, 
                RandomSource.getInstance());
            byte[] cipherText;
            try {
                cipherText = pbe.encrypt(encoding);
            } catch (CipherException ex) {
                // The exception is unchecked because getEncodedLength also calls this method and
                // declares no IOException.
                throw new CryptoRuntimeException(ex.toString());
            }
            seq.addElement(new ASN1ObjectIdentifier(
                ASN1Codec.pkcs1Oid, 7, 6));
            ASN1Sequence c = new ASN1Sequence();
            // parse reads this version integer only by position.
            c.addElement(new ASN1Integer(0L));

            // Encrypted data
            ASN1Sequence ed = new ASN1Sequence();
            ed.addElement(new ASN1ObjectIdentifier(
                ASN1Codec.pkcs1Oid, 7, 1));
            ed.addElement(pbe.toAsn1Object());
            // The ciphertext is written as a primitive [0], a form that parse reads back through
            // retag(4).
            ed.addElement(new ASN1Primitive(new ASN1OctetString(cipherText), 0));
            c.addElement(ed);
            seq.addElement(new ASN1Constructed(c, 0));
        }

        cachedEncoding = seq;
        return seq;
    }


    /**
     * Returns the length of this SafeContents in DER format.
     */
    public int getEncodedLength() {
        return buildEncoding().getEncodedLength();
    }


    /**
     * The password of this SafeContents, or that of the parent PFX
     * if none is set.
     */
    public String getName() {
        // Throws NullPointerException when name is null and pfx is null.
        return ((name != null) ? this.name : this.pfx.password); 
    }


    /**
     * Add a PkcsBag to this SafeContents.  Invalidates any cached
     * representation and flags the SafeContents for re-encoding.
     */
    public void addBag(PkcsBag aBag) {
        bags.addElement(aBag); 
        cachedEncoding = null;
    }


    /**
     * The encryption mode to use.
     */
    public void setMode(int newMode) {
        mode = newMode;
        cachedEncoding = null;
    }


    /**
     * A human-readable representation of this SafeContents.
     */
    public String toString() {
        String result = ((pbe != null) ? "pkcs5 = {" + pbe + "}" : 
            ("mode = " + PBEParameters.getModeName(mode)));
        Enumeration e = bags.elements();
        while (e.hasMoreElements()) {
            result += (", {" + (PkcsBag) e.nextElement() + "}");
        }
        return result;
    }

}
