/*
 * Checks the certificate classes against material made with the openssl command line in a
 * temporary directory. Parsed fields are compared with openssl's own printout, and signatures and
 * validity are checked across the CA, leaf, expired, revoked and self-signed DSA certificates.
 * Certificates and CRLs signed here are given back to openssl to verify. Openssl.makeCa runs once
 * for the class and ca and leaf are loaded from its output, while other files are read per test.
 * An issuer is linked with setIssuerCertificate, and a CRL with setIssuerCrl, before
 * verifyIssuerSignature or isValid is asked.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.extension.AuthorityInfoAccessExtension;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLDistPointExtension;
import com.ixvetro.cert.extension.CRLReasonExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.utils.ByteUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/** X.509 certificates, CRLs and the certificate store against data made by openssl. */
class CertificateTest {
    @TempDir
    static Path dir;
    /**
     * Loaded once and shared; tests that need an issuer link set it on these same objects.
     */
    static Certificate ca, leaf;

    @BeforeAll
    static void makeCa() throws Exception {
        Openssl.makeCa(dir);
        ca = Openssl.cert(dir, "ca.pem");
        leaf = Openssl.cert(dir, "leaf.pem");
    }

    /** The hex after "X509v3 <name>:" in openssl's -ext output, colons removed. */
    private static String extHex(String cert, String ext) throws Exception {
        // openssl prints a heading line, then the value; what follows the first newline is kept,
        // with spaces, colons and any keyid label stripped and letters lowercased, so AB:CD
        // becomes abcd.
        String out = Openssl.run(dir, "x509", "-in", cert, "-noout", "-ext", ext);
        return out.substring(out.indexOf('\n') + 1).replaceAll("[\\s:]|keyid", "").toLowerCase();
    }

    @Test
    void parsesRsaAndDsaCertificates() throws Exception {
        assertEquals("leaf.localhost", ((ASN1String) leaf.getHolderName().getValue(X509Oids.commonName)).value);
        assertEquals("Test CA", ((ASN1String) leaf.getIssuer().getValue(X509Oids.commonName)).value);
        // The leaf's issuer name equals the CA's subject name, the link that chain building
        // depends on.
        assertEquals(ca.getHolderName(), leaf.getIssuer());
        assertTrue(leaf.getIssuer().toString().contains("CN=Test CA"), leaf.getIssuer().toString());
        // Serial 0x1000, that is 4096.
        assertEquals(new BigInteger("1000", 16), leaf.getSerialNumber());
        // Exactly 365 days of milliseconds, 31,536,000,000, between the two validity dates.
        assertEquals(365L * 24 * 3600 * 1000, leaf.getNotAfter().getTime() - leaf.getNotBefore().getTime());
        // openssl prints Modulus= then uppercase hex, while BigInteger.toString(16) gives
        // lowercase, hence toUpperCase.
        String modulus = Openssl.run(dir, "x509", "-in", "leaf.pem", "-noout", "-modulus").trim();
        assertEquals(modulus.substring(modulus.indexOf('=') + 1),
            ((RSAPublicKey) leaf.getPublicKey()).modulus.toString(16).toUpperCase());

        assertFalse(((BasicConstraintsExtension) leaf.getExtension(X509Oids.basicConstraints)).getCa());
        assertTrue(((BasicConstraintsExtension) ca.getExtension(X509Oids.basicConstraints)).getCa());
        KeyUsageExtension ku = (KeyUsageExtension) leaf.getExtension(X509Oids.keyUsage);
        // Bit numbers follow the X.509 KeyUsage list: 0 digitalSignature and 2 keyEncipherment are
        // set, 5 keyCertSign is not.
        assertTrue(ku.isUsageSet(0) && ku.isUsageSet(2) && !ku.isUsageSet(5));
        assertEquals(extHex("leaf.pem", "subjectKeyIdentifier"), ByteUtil.toHex(
            ((SubjectKeyIDExtension) leaf.getExtension(X509Oids.subjectKeyIdentifier)).getKeyID()).toLowerCase());
        AuthorityKeyIDExtension aki = (AuthorityKeyIDExtension) leaf.getExtension(X509Oids.authorityKeyIdentifier);
        // The leaf's authority key id must equal the CA's subject key id, and its issuer serial
        // the CA's serial.
        assertEquals(extHex("ca.pem", "subjectKeyIdentifier"), ByteUtil.toHex(aki.getKeyIdentifier()).toLowerCase());
        assertEquals(ca.getSerialNumber(), aki.getAuthorityCertSerialNumber());
        CRLDistPointExtension dp = (CRLDistPointExtension) leaf.getExtension(X509Oids.cRLDistributionPoints);
        assertEquals(1, dp.getDistributionPoints().size());
        assertTrue(dp.toString().contains("http://localhost/ca.crl"), dp.toString());
        AuthorityInfoAccess aia = ((AuthorityInfoAccessExtension) leaf.getExtension(X509Oids.authorityInfoAccess))
            .getAuthorityInfoAccess();
        assertEquals(2, aia.size());
        assertTrue(aia.toString().contains("http://localhost/ocsp") && aia.toString().contains("http://localhost/ca.crt"));
        Vector policies = ((CertificatePoliciesExtension) leaf.getExtension(X509Oids.certificatePolicies)).getPolicies();
        assertEquals(1, policies.size());
        assertTrue(policies.elementAt(0).toString().contains("1.2.3.4"));

        Certificate dsa = Openssl.cert(dir, "dsa.pem");
        assertInstanceOf(DSAPublicKey.class, dsa.getPublicKey());
        // The OID for DSA signatures with SHA-1.
        assertEquals("1.2.840.10040.4.3", dsa.getSigAlgOid());
        // Self-signed, so it is its own issuer and its signature is checked with its own key.
        dsa.setIssuerCertificate(dsa);
        assertTrue(dsa.verifyIssuerSignature());
        // getDerBytes must match openssl's DER byte for byte.
        assertArrayEquals(Openssl.der(dir.resolve("dsa.pem")), dsa.getDerBytes());
    }

    @Test
    void verifiesChainAndRejectsChangedOrExpiredLeaf() throws Exception {
        leaf.setIssuerCertificate(ca);
        assertTrue(leaf.verifyIssuerSignature());
        assertTrue(leaf.isValid());

        byte[] der = Openssl.der(dir.resolve("leaf.pem"));
        // Flipping the low bit of the last byte changes the signature value that ends the
        // encoding, so the signature no longer verifies and validity fails with it.
        der[der.length - 1] ^= 1;
        Certificate changed = new Certificate(der);
        changed.setIssuerCertificate(ca);
        assertFalse(changed.verifyIssuerSignature());
        assertFalse(changed.isValid());

        // The signature still verifies, so the false from isValid comes from the validity dates.
        Certificate old = Openssl.cert(dir, "old.pem");
        old.setIssuerCertificate(ca);
        assertTrue(old.verifyIssuerSignature());
        assertFalse(old.isValid());

        // An issuer whose key usage, critical or not, leaves out certificate signing is refused.
        Openssl.run(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "weak.key", "-out", "weak.pem",
            "-subj", "/CN=Weak CA", "-sha1", "-days", "30", "-config", "ca.cnf", "-extensions", "v3_weak_ca");
        // The same request as the leaf, reissued by the weak CA with serial 5.
        Openssl.run(dir, "x509", "-req", "-in", "leaf.csr", "-CA", "weak.pem", "-CAkey", "weak.key",
            "-set_serial", "5", "-sha1", "-days", "30", "-out", "weak-leaf.pem");
        Certificate weakLeaf = Openssl.cert(dir, "weak-leaf.pem");
        weakLeaf.setIssuerCertificate(Openssl.cert(dir, "weak.pem"));
        // The signature is good, so isValid fails on the issuer's key usage.
        assertTrue(weakLeaf.verifyIssuerSignature());
        assertFalse(weakLeaf.isValid());
    }

    @Test
    void crlRevokesCertificate() throws Exception {
        // crl.pem is turned into DER first, and the CRL is parsed from a stream.
        CertRevocationList crl = new CertRevocationList(
            new java.io.ByteArrayInputStream(Openssl.der(dir.resolve("crl.pem"))));
        assertEquals(ca.getHolderName(), crl.issuer);
        // Serial 0x1002 (4098), the serial of bad.pem, as the isValid checks below show.
        BigInteger bad = new BigInteger("1002", 16);
        assertTrue(crl.isRevoked(bad));
        assertFalse(crl.isRevoked(leaf.getSerialNumber()));
        // The revoked entry's first extension carries the reason code.
        CRLReasonExtension reason = (CRLReasonExtension) crl.findRevoked(bad).getExtensions().elementAt(0);
        assertEquals("KEY COMPROMISE", reason.getReasonCode().toString());

        Certificate revoked = Openssl.cert(dir, "bad.pem");
        revoked.setIssuerCertificate(ca);
        // Without a CRL the revoked certificate still passes; only after setIssuerCrl does isValid
        // see the revocation.
        assertTrue(revoked.isValid());
        revoked.setIssuerCrl(crl);
        assertFalse(revoked.isValid());
    }

    @Test
    void signsCertificateAndCrlThatOpensslReads() throws Exception {
        Certificate made = new Certificate();
        made.setIssuerCertificate(ca);
        // 77 is 0x4D, the serial openssl prints below.
        made.setSerialNumber(BigInteger.valueOf(77));
        long now = System.currentTimeMillis();
        // Valid from a minute ago to a day ahead, so openssl verify accepts the dates.
        made.setValidity(new java.util.Date(now - 60000), new java.util.Date(now + 86400000L));
        // Subject and key come from the leaf, so openssl shows the leaf's CN.
        made.setHolder(leaf.getHolderName(), leaf.getPublicKey());
        made.setSigningKey(Openssl.key(dir, "ca.key"));
        made.sign();
        java.nio.file.Files.write(dir.resolve("made.der"), made.getDerBytes());
        String text = Openssl.run(dir, "x509", "-inform", "DER", "-in", "made.der", "-noout", "-serial", "-subject");
        assertTrue(text.contains("serial=4D") && text.contains("CN = leaf.localhost"), text);
        Openssl.run(dir, "x509", "-inform", "DER", "-in", "made.der", "-out", "made.pem");
        // openssl checks the signature made with ca.key against ca.pem.
        assertTrue(Openssl.run(dir, "verify", "-CAfile", "ca.pem", "made.pem").contains("made.pem: OK"));

        // An empty CRL: only issuer and signing key are set, and no entries are added.
        CertRevocationList crl = new CertRevocationList();
        crl.issuer = ca.getHolderName();
        crl.setSigningKey(Openssl.key(dir, "ca.key"));
        java.nio.file.Files.write(dir.resolve("made.crl"), ByteUtil.toBytes(crl));
        String crlText = Openssl.run(dir, "crl", "-inform", "DER", "-in", "made.crl", "-CAfile", "ca.pem", "-noout", "-issuer");
        // With -CAfile openssl checks the CRL signature and prints verify OK.
        assertTrue(crlText.contains("verify OK") && crlText.contains("CN = Test CA"), crlText);
    }

    @Test
    void storeFindsTrustedChainOnly() throws Exception {
        Vector anchors = new Vector();
        anchors.addElement(ca);
        Vector certs = new Vector();
        certs.addElement(Openssl.cert(dir, "leaf.pem"));
        certs.addElement(Openssl.cert(dir, "old.pem"));
        // Only ca is an anchor; leaf and old are the candidates the lookup may chain to it.
        CertLookup lookup = new CertificateStore(anchors).build(null, certs);
        // leaf is among the candidates and chains to ca.
        assertEquals(leaf, lookup.lookup(new IssuerAndSerial(leaf)));
        // bad.pem was never given to the builder, so it is not found.
        assertNull(lookup.lookup(new IssuerAndSerial(Openssl.cert(dir, "bad.pem"))));
        // expired on the way to the anchor
        assertNull(lookup.lookup(new IssuerAndSerial(Openssl.cert(dir, "old.pem"))));

        // the same chain without its anchor is not trusted
        Vector dsa = new Vector();
        dsa.addElement(Openssl.cert(dir, "dsa.pem"));
        // dsa is the only anchor here, and it did not issue leaf.
        assertNull(new CertificateStore(dsa).build(null, certs).lookup(new IssuerAndSerial(leaf)));
    }
}
