package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;

/**
 * Object identifiers used in X.509 certificates and
 * related data structures
 */
public interface X509Oids {
    /**
     * Interface fields are implicitly public, static and final, so any class implementing X509Oids
     * sees these names unqualified. All the X.500 attribute OIDs below are this arc followed by
     * one final number.
     */
    final static int baseArc[] = ASN1Codec.x500AttributeOid;
    
    /**
     * RDN component id numbers
     */
    final static ASN1ObjectIdentifier commonName =
	new ASN1ObjectIdentifier (baseArc, 3);

    /**
     * The declaration order does not follow the numbers. For example, localityName ends in 7 and
     * countryName, declared later, ends in 6.
     */
    final static ASN1ObjectIdentifier localityName =
	new ASN1ObjectIdentifier (baseArc, 7);

    final static ASN1ObjectIdentifier stateOrProvinceName =
	new ASN1ObjectIdentifier (baseArc, 8);

    final static ASN1ObjectIdentifier organizationName =
	new ASN1ObjectIdentifier (baseArc, 10);

    final static ASN1ObjectIdentifier organizationalUnitName =
	new ASN1ObjectIdentifier (baseArc, 11);

    final static ASN1ObjectIdentifier countryName =
	new ASN1ObjectIdentifier (baseArc, 6);

    /**
     * emailAddress and extensionRequest hang off ASN1Codec.pkcs1Oid, not baseArc. Two arcs are
     * appended: 9 and then 1 or 14.
     */
    final static ASN1ObjectIdentifier emailAddress =
	new ASN1ObjectIdentifier (ASN1Codec.pkcs1Oid, 9, 1);

    final static ASN1ObjectIdentifier extensionRequest =
	new ASN1ObjectIdentifier (ASN1Codec.pkcs1Oid, 9, 14);

    // DN attributes (name, surname, given names, etc.)
    final static ASN1ObjectIdentifier name =
	new ASN1ObjectIdentifier (baseArc, 41);
    final static ASN1ObjectIdentifier surname = 
	new ASN1ObjectIdentifier (baseArc, 4);
    final static ASN1ObjectIdentifier givenName =
	new ASN1ObjectIdentifier (baseArc, 42);
    final static ASN1ObjectIdentifier initials =
	new ASN1ObjectIdentifier (baseArc, 43);
    final static ASN1ObjectIdentifier generationQualifier =
	new ASN1ObjectIdentifier (baseArc, 44);
    final static ASN1ObjectIdentifier title =
	new ASN1ObjectIdentifier (baseArc, 12);

    /**
     * ID Number assigned to the dnQualifier attribute
     */
    final static ASN1ObjectIdentifier dnQualifier =
	new ASN1ObjectIdentifier (baseArc, 46);

    final static ASN1ObjectIdentifier serialNumber =
	new ASN1ObjectIdentifier (baseArc, 5);

    /**
     * ID number assigned to domain names
     */
    final static ASN1ObjectIdentifier domainComponent =
	new ASN1ObjectIdentifier ("0.9.2342.19200300.100.1.25");

    /**
     * X.509 Private Internet Extension PKIX OID base arc
     * OID = 1.3.6.1.5.5.7
     */
    final static ASN1ObjectIdentifier pkix =
	new ASN1ObjectIdentifier("1.3.6.1.5.5.7");
    
    /**
     * This is pkix plus 1, giving 1.3.6.1.5.5.7.1. authorityInfoAccess is built under it.
     */
    final static ASN1ObjectIdentifier pkixPe =
	new ASN1ObjectIdentifier(pkix, 1);

    /**
     * This is pkix plus 2, giving 1.3.6.1.5.5.7.2. The policy qualifier OIDs fall under this
     * arc.
     */
    final static ASN1ObjectIdentifier pkixQt =
	new ASN1ObjectIdentifier(pkix, 2);

    /**
     * This is pkix plus 3, giving 1.3.6.1.5.5.7.3. All the pkixPolicy* constants are built under
     * it.
     */
    final static ASN1ObjectIdentifier pkixKp =
	new ASN1ObjectIdentifier(pkix, 3);
    
    /**
     * OID = 1.3.6.1.5.5.7.48
     */
    final static ASN1ObjectIdentifier pkixAd =
	new ASN1ObjectIdentifier(pkix, 48);
    
    /**
     * OID = 1.3.6.1.5.5.7.48.1
     */
    final static ASN1ObjectIdentifier pkixAd1 =
	new ASN1ObjectIdentifier(pkixAd, 1);
    
    /**
     * OID = 1.3.6.1.5.5.7.48.2
     */
    final static ASN1ObjectIdentifier pkixAd2 =
	new ASN1ObjectIdentifier(pkixAd, 2);
    

    /**
     * X.509 Certificate Extension Identifier Arc
     * OID = 2.5.29
     */
    final static ASN1ObjectIdentifier idCe =
	new ASN1ObjectIdentifier ("2.5.29");

    /**
     * OBJECT IDENTIFIER field identifier for the subject key
     * identifier certificate extension
     * OID = 2.5.29.14
     */
    final static ASN1ObjectIdentifier subjectKeyIdentifier =
	new ASN1ObjectIdentifier (idCe, 14);

    /**
     * OBJECT IDENTIFIER field identifier for the key usage
     * certificate extension
     * OID = 2.5.29.15
     */
    final static ASN1ObjectIdentifier keyUsage = 
	new ASN1ObjectIdentifier (idCe, 15);

    /**
     * OID for the objects that identifies the subject alternative
     * name certificate extension
     * OID = 2.5.29.17
     */
    final static ASN1ObjectIdentifier subjectAltName =
	new ASN1ObjectIdentifier (idCe, 17);

    final static ASN1ObjectIdentifier issuerAltName =
	new ASN1ObjectIdentifier (idCe, 18);

    /**
     * OID for the objects that identifies the basic constraints
     * certificate extension
     * OID = 2.5.29.19
     */
    final static ASN1ObjectIdentifier basicConstraints =
	new ASN1ObjectIdentifier (idCe, 19);

    final static ASN1ObjectIdentifier cRLNumber =
	new ASN1ObjectIdentifier (idCe, 20);

    final static ASN1ObjectIdentifier reasonCode =
	new ASN1ObjectIdentifier (idCe, 21);

    final static ASN1ObjectIdentifier holdInstructionCode =
	new ASN1ObjectIdentifier (idCe, 23);

    final static ASN1ObjectIdentifier invalidityDate =
	new ASN1ObjectIdentifier (idCe, 24);

    final static ASN1ObjectIdentifier deltaCRLIndicator =
	new ASN1ObjectIdentifier (idCe, 27);

    final static ASN1ObjectIdentifier issuingDistributionPoint =
	new ASN1ObjectIdentifier (idCe, 28);

    final static ASN1ObjectIdentifier certificateIssuer = 
	new ASN1ObjectIdentifier (idCe, 29);

    final static ASN1ObjectIdentifier nameConstraints =
	new ASN1ObjectIdentifier (idCe, 30);

    /**
     * OID for the CRL Distribution Points object
     * OID = 2.5.29.31
     */
    final static ASN1ObjectIdentifier cRLDistributionPoints =
	new ASN1ObjectIdentifier (idCe, 31);

    /**
     * This is 2.5.29.32. It is also the parent of anyPolicy, 2.5.29.32.0.
     */
    final static ASN1ObjectIdentifier certificatePolicies =
	new ASN1ObjectIdentifier (idCe, 32);

    final static ASN1ObjectIdentifier authorityKeyIdentifier =
	new ASN1ObjectIdentifier (idCe, 35);

    final static ASN1ObjectIdentifier policyConstraints =
	new ASN1ObjectIdentifier (idCe, 36);

    /**
     * OID for the Extended Key Usage X.509 object
     * OID = 2.5.29.37
     */
    final static ASN1ObjectIdentifier extKeyUsage =
	new ASN1ObjectIdentifier (idCe, 37);


    /**
     * This is pkixPe plus 1, giving 1.3.6.1.5.5.7.1.1. It lies outside the 2.5.29 arc used by the
     * other extension OIDs here.
     */
    final static ASN1ObjectIdentifier authorityInfoAccess =
	new ASN1ObjectIdentifier (pkixPe, 1);

    final static ASN1ObjectIdentifier holdInstructionOid =
	new ASN1ObjectIdentifier ("1.2.840.10040.2");

    /**
     * This is 1.2.840.10040.2.1. The three hold instructions differ only in their last arc (1, 2,
     * 3).
     */
    final static ASN1ObjectIdentifier holdInstructionNone =
	new ASN1ObjectIdentifier (holdInstructionOid, 1);

    final static ASN1ObjectIdentifier holdInstructionCallIssuer =
	new ASN1ObjectIdentifier (holdInstructionOid, 2);

    final static ASN1ObjectIdentifier holdInstructionReject =
	new ASN1ObjectIdentifier (holdInstructionOid, 3);

    /**
     * Any policy -- used in certificate policies
     * OID = 2.5.29.32.0
     */
    final static ASN1ObjectIdentifier anyPolicy =
	new ASN1ObjectIdentifier (certificatePolicies, 0);

    /**
     * This resolves to 1.3.6.1.5.5.7.48.1, and caIssuersAccessMethod to 1.3.6.1.5.5.7.48.2. They
     * are the same OIDs as pkixAd1 and pkixAd2, so they key AuthorityInfoAccess entries the
     * same way.
     */
    final static ASN1ObjectIdentifier ocspAccessMethod =
	new ASN1ObjectIdentifier (pkixAd, 1);

    final static ASN1ObjectIdentifier caIssuersAccessMethod =
	new ASN1ObjectIdentifier (pkixAd, 2);

    /**
     * idCeAttribute is ASN1Codec.netscapeOid plus 1. pkixNameForm below is that arc plus 1.1.
     */
    final static ASN1ObjectIdentifier idCeAttribute =
	new ASN1ObjectIdentifier (ASN1Codec.netscapeOid, 1);

    final static  ASN1ObjectIdentifier pkixNameForm =
	new ASN1ObjectIdentifier (idCeAttribute, 1);


    /**
     * These are pkixKp plus 1, 2, 3, 4 and 8, for example 1.3.6.1.5.5.7.3.1 for
     * pkixPolicyIdentifier.
     */
    final static ASN1ObjectIdentifier pkixPolicyIdentifier =
	new ASN1ObjectIdentifier (pkixKp, 1);
    final static ASN1ObjectIdentifier pkixPolicyMapping =
	new ASN1ObjectIdentifier (pkixKp, 2);
    final static ASN1ObjectIdentifier pkixPolicyQualifier =
	new ASN1ObjectIdentifier (pkixKp, 3);
    final static ASN1ObjectIdentifier pkixPolicyExtension =
	new ASN1ObjectIdentifier (pkixKp, 4);
    final static ASN1ObjectIdentifier pkixPolicyAttribute =
	new ASN1ObjectIdentifier (pkixKp, 8);

    /**
     * pkixOther is this arc plus 1, giving 2.23.42.7.1.
     */
    final static ASN1ObjectIdentifier pkixInternetOid = new ASN1ObjectIdentifier ("2.23.42.7");
    final static ASN1ObjectIdentifier pkixOther = new ASN1ObjectIdentifier (pkixInternetOid, 1);

}
