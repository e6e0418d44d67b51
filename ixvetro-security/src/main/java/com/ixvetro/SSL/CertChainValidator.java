/*
 * Checks a certificate chain one entry at a time, linking each certificate to the next as its
 * issuer. Afterwards, if the instance requires a trusted root, it also asks the chain to match its
 * pinned hashes. Rejections come back as integer codes instead of exceptions, and with
 * debugEnabled set each rejection also writes a line to log and dumps the stack.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.Certificate;
import com.ixvetro.crypto.CryptoStateException;

import java.io.OutputStream;
import java.io.PrintWriter;

public class CertChainValidator
{
    public boolean debugEnabled;
    /**
     * Fixed by the constructor; when true, validateChain rejects a chain whose
     * matchesPinnedHashes() is false even if every certificate passed.
     */
    private boolean requireTrustedRoot;
    protected PrintWriter log;

    public CertChainValidator ()
    {
        this (true);
    }

    public CertChainValidator (boolean trustedRoot)
    {
        requireTrustedRoot = trustedRoot;
        log = new PrintWriter (System.out, true);
        debugEnabled = false;
    }

    // returns 0 if the chain is accepted, 4 if a certificate is not currently valid, 1 otherwise
    public int validateChain (CertificateChain chain)
    {
        // For a chain of three, certificate 0 is checked with 1 as issuer, 1 with 2, and 2 only
        // for current validity; an empty chain skips the loop and is decided by the pinned-hash
        // test alone.
        for (int i = 0; i < chain.certificates.size(); i++)
            {
                Certificate certificate = (Certificate)chain.certificates.elementAt (i);
                try {
                    // if not last in list, see if issuer's cert is there
                    if (i != chain.certificates.size() - 1) {
                        certificate.setIssuerCertificate
                            ((Certificate)
                             chain.certificates.elementAt (i + 1));
                        if (certificate.isValid() == false) {
			    // The time check runs only after isValid fails, so an expired certificate yields 4
			    // while any other failure yields 1.
			    if (!certificate.isCurrentlyValid()) {
				return 4;
			    }
                            if (debugEnabled) {
                                log.println ("Bad certificate:");
                                Thread.dumpStack();
                            }
                            return 1;
                        }
                    } else {
                        // if last in the list, see if it is current
			if (!certificate.isCurrentlyValid()) {
			    return 4;
			}
                    }
                } catch (CryptoStateException e) {
                    if (debugEnabled) {
                        log.println ("Bad certificate:");
                        Thread.dumpStack();
                    }
                    return 1;
                }
            }
        if (requireTrustedRoot && chain.matchesPinnedHashes() == false)
            {
                if (debugEnabled) 
                    {
                        log.println ("Bad certificate:");
                        Thread.dumpStack();
                    }
                return 1;
            }
        return 0;
    }
    
    void setLogStream (OutputStream os)
    {
        // A null stream falls back to standard output, so log is never left null.
        if (os == null) {
            log = new java.io.PrintWriter (System.out, true);
        }
        else {
            log = new java.io.PrintWriter (os, true);
        }
    }
}
