/*
 * Keeps per-registry tables that map an ASN.1 object identifier to a Hashtable of named
 * attributes, mostly implementation classes, plus a two-way map between short names and OIDs. When
 * no parent is set, getAttributes creates the table for an unseen OID and hands it to
 * populateDefaults, which compares the OID against a fixed list and calls one add* helper. Each
 * helper adds only keys that are still absent and loads its class through loadClass, caching the
 * Class in a static field shared by every registry. getAttributeString and getAttributeClass read
 * a key, defer to the parent when one is set and the key is missing, and otherwise re-run the
 * defaults before answering null. getInstance lazily builds one shared registry with seven short
 * names already registered.
 */
package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1Codec;
import com.ixvetro.ASN1.ASN1ObjectIdentifier;
import com.ixvetro.cert.X509Oids;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.util.Hashtable;

/**
 * Map OIDs to their associated classes and parameters.<br>
 *
 * Default mappings for an OID are filled in the first time its
 * attributes are requested. Common keys include:
 * <dl>
 * <dt><code>attributeTypeName</code>
 * <dd> A name for the attribute type, as given to registerOid; it is
 * only looked up in this registry.
 * <dt><code>messageDigest</code>
 * <dd> A message digest implementation, such as MD5.
 * <dt><code>cipher</code>
 * <dd> A cipher implementation.
 * <dt><code>useCipher</code>
 * <dd> The cipher implementation to use with keys of the algorithm.
 * <dt><code>signature</code>
 * <dd> A signature implementation.
 * <dt><code>extension</code>
 * <dd> An X.509 extension implementation, such as key identifiers or
 * CRL distribution points.
 * </dl>
 */
public class AttributeRegistry
{
    /**
     * Shared default registry.
     */
    private static AttributeRegistry instance = null;

    /**
     * Maps each OID to its attribute Hashtable; getAttributes hands out the stored table itself,
     * so entries a caller puts into it are seen by every later lookup on this registry.
     */
    private Hashtable attributesByOid = new Hashtable();
    /**
     * Keys are names upper-cased by registerOid, so the default "Email" is found here under
     * "EMAIL"; values are the OIDs.
     */
    private Hashtable oidsByName = new Hashtable();
    /**
     * Reverse of oidsByName, keyed by OID and holding the name exactly as passed to registerOid,
     * not upper-cased; getAttributeString answers "attributeTypeName" only from here.
     */
    private Hashtable namesByOid = new Hashtable();

    /**
     * Rudimentary dynamic parenting support ...
     */
    protected AttributeRegistry parent = null;

    /**
     * Identifiers that map to the Cryptoki implementations.
     */
    public static final AlgorithmIdentifier primaryOid
	= new AlgorithmIdentifier (
	    new ASN1ObjectIdentifier (ASN1Codec.ibmOid, 2, 1));
    /**
     * Matched together with primaryOid in populateDefaults, so both get the Cki classes from
     * addCryptokiDefaults; they are built from the same base with the trailing values 2, 1 and 2,
     * 2.
     */
    public static final AlgorithmIdentifier secondaryOid
	= new AlgorithmIdentifier (
	    new ASN1ObjectIdentifier (ASN1Codec.ibmOid, 2, 2));

    /**
     * Monitor for getInstance, so concurrent first calls build at most one shared registry.
     */
    private static final Object lock = new Object ();

    /*
     * Crypto, certificate implementations.
     */
    static Class rsaPrivateKeyClass;
    /**
     * Like rsaPrivateKeyClass, this is filled only by addRsaDefaults under the "publicKey" key.
     */
    static Class rsaPublicKeyClass;
    /**
     * Backs both "cipher" and "useCipher" in addRsaDefaults, so both keys end up holding the same
     * Class.
     */
    static Class rsaPkcs1Class;
    /**
     * Used under "useSignature" for the RSA key OID and under "signature" for the OIDs sent to
     * addRsaSignatureDefault; whichever helper runs first loads it.
     */
    static Class rsaMdSignatureClass;
    static Class rsaKeyPairGeneratorClass;

    /**
     * Like the RSA fields above and every Class field below, these cache the result of loadClass:
     * each add* helper uses the field when it is non-null and otherwise loads the named class and
     * stores it, so one load serves all registries and all OIDs that share the helper. A failed
     * load leaves the field null, so the next call tries again.
     */
    static Class dsaPrivateKeyClass;
    static Class dsaPublicKeyClass;
    /**
     * Shared by addDsaDefaults ("useSignature") and addDsaSignatureDefault ("signature").
     */
    static Class dsaClass;
    static Class dsaKeyPairGeneratorClass;

    static Class diffieHellmanClass;
    /**
     * Set by addSymmetricKeyGenerator, which every symmetric cipher helper calls after storing its
     * cipher.
     */
    static Class symmetricKeyGeneratorClass;

    /**
     * Symmetric cipher caches, each stored under the "cipher" key by its helper.
     */
    static Class blowfishClass;
    static Class rc2Class;
    static Class arcfourClass;
    static Class desEdeClass;
    static Class desClass;
    static Class aesClass;

    /**
     * Digest and MAC caches, each stored under the "messageDigest" key by its helper.
     */
    static Class md2Class;
    static Class md5Class;
    static Class shaClass;
    static Class hmacClass;
    static Class passwordBasedMacClass;
	
    /**
     * Filled by addCryptokiDefaults; cryptokiRsaPkcs1Class backs both the "useCipher" and "cipher"
     * keys.
     */
    static Class cryptokiPrivateKeyClass;
    static Class cryptokiPublicKeyClass;
    static Class cryptokiSignatureClass;
    static Class cryptokiRsaPkcs1Class;

    /**
     * One cache per X.509 extension OID handled in populateDefaults, each stored under the
     * "extension" key.
     */
    static Class subjectKeyIdExtensionClass;
    static Class keyUsageExtensionClass;
    static Class subjectAltNameExtensionClass;
    static Class issuerAltNameExtensionClass;
    static Class basicConstraintsExtensionClass;
    static Class crlNumberExtensionClass;
    static Class crlReasonExtensionClass;
    static Class crlHoldInstructionExtensionClass;
    static Class crlInvalidityDateExtensionClass;
    static Class deltaCrlIndicatorExtensionClass;
    static Class issuingDistPointExtensionClass;
    static Class crlCertificateIssuerExtensionClass;
    static Class nameConstraintsExtensionClass;
    static Class certificatePoliciesExtensionClass;
    static Class authorityKeyIdExtensionClass;
    static Class policyConstraintsExtensionClass;
    static Class extKeyUsageExtensionClass;
    static Class crlDistPointExtensionClass;
    static Class authorityInfoAccessExtensionClass;
    static Class netscapeCertTypeExtensionClass;


    /**
     * Returns the shared registry, creating it on first use.
     */
    public static AttributeRegistry getInstance()
    {
        // The null check must sit inside the lock; otherwise two first callers could both see null
        // and each build a registry, one replacing the other.
        synchronized (lock) {
            if (instance == null)
                instance = createInstance();
        }
        // Once set, instance is never reassigned, so this read after leaving the lock returns the
        // registry this or an earlier call created.
        return instance;
    }

    /**
     * Create a registry with the default name to OID mappings.
     */
    private static AttributeRegistry createInstance()
    {
        // A fresh registry has no parent, so getAttributes on it creates and fills tables locally.
        AttributeRegistry	ar = new AttributeRegistry ();

        // Only names are registered here; no attribute table exists until an OID is first
        // requested.
        ar.registerDefaultNames ();	
        return ar;
    }


    /**
     * Return the attributes table for the specified OID.
     * This may implicitly make the default attribute mappings
     * appear, if they aren't present explicitly.
     */
    public Hashtable getAttributes (ASN1ObjectIdentifier oid)
    {
        Hashtable ht;
	
        // getAttributes fills defaults only when it creates the table; keys missing later are
        // refilled by getAttributeString and getAttributeClass, not here.
        ht = (Hashtable) attributesByOid.get (oid);
        // With a parent, a missing OID is resolved through the parent chain and nothing is stored
        // locally, so the table returned belongs to the first ancestor that has it, or to the top
        // registry without a parent, which creates it.
        if (ht == null && parent != null)
            ht = parent.getAttributes (oid);
        else if (ht == null && parent == null) {
            // Stored before populateDefaults runs, so the helpers fill the same table that later
            // calls find.
            ht = new Hashtable ();
            attributesByOid.put (oid, ht);
            // For an OID that matches no identifier in populateDefaults the table stays empty but
            // is kept, so the next getAttributes call returns it without matching again.
            populateDefaults (oid, ht);
            ht = (Hashtable) attributesByOid.get (oid);
        }
        // The caller gets the live table, so puts on it change what this registry, or the ancestor
        // that owns it, returns afterwards.
        return ht;
    }
    

    /**
     * Returns the value associated with an attribute as a string;
     * a class value yields its class name.
     */
    public String getAttributeString (
	ASN1ObjectIdentifier oid,
	String key
    ) {
	Hashtable ht;
	Object value;
	
	// attributeTypeName skips defaults and the parent: it is the name registered with registerOid, and
	// nothing is created for an unseen OID.
	if (key.equals ("attributeTypeName"))
	    return (String) namesByOid.get (oid);
	
	// Goes through getAttributes so an unseen OID gets its defaults before the key is read; with a
	// parent set the table may be the parent's.
	ht = getAttributes (oid);
	// A null table is answered with null rather than failing on ht.get.
	if (ht == null)
	    return null;
	
	value = ht.get (key);
        // A missing key on a registry with a parent is asked of the parent by key, so the parent
        // runs the same steps, including its own defaults.
        if (value == null && parent != null)
            return parent.getAttributeString (oid, key);
        else if (value == null && parent == null) {
	    // With no parent, populateDefaults runs again on the existing table; its helpers add only
	    // absent keys, so a default removed from the table comes back, e.g. removing "cipher" from
	    // the RSA table and asking for it restores the RSApkcs1 class name, while a key no default
	    // covers stays null.
	    populateDefaults (oid, ht);
	    value = ht.get (key);
	}
	
	if (value == null)
	    return null;
	
	// Values put as strings are returned as written, without checking that such a class exists.
	if (value instanceof String)
	    return (String) value;
	
	// Any other value is taken to be a Class, e.g. "com.ixvetro.crypto.RSAPrivateKey" for the RSA
	// "privateKey" entry; a value of another type throws ClassCastException.
	return ((Class)value).getName ();
    }
    
    
    /**
     * Returns the class value associated with an attribute, which
     * is assumed to have been set up properly (as a class or a
     * string!).
     */
    public Class getAttributeClass (
        ASN1ObjectIdentifier oid,
        String key
    ) {
        // Unlike getAttributeString, "attributeTypeName" gets no special case here and is read
        // from the attribute table like any other key.
        Hashtable ht = getAttributes (oid);
        if (ht == null)
            return null;
        
        Object value = ht.get (key);
        // Same fallback as getAttributeString: with a parent, a missing key is asked of the
        // parent.
        if (value == null && parent != null)
            return parent.getAttributeClass (oid, key);
        else if (value == null && parent == null) {
            // Refills only absent default keys, so a class the caller put under a key is never
            // replaced.
            populateDefaults (oid, ht);
            value = ht.get (key);
        }

        if (value == null)
            return null;

        // A string value is resolved with Class.forName on every call; the loaded Class is not
        // stored back into the table.
        if (value instanceof String) {
            try {
                return Class.forName ((String)value);
            } catch (ClassNotFoundException e) {
                // A missing class becomes an unchecked RuntimeException carrying only the
                // exception's text, whereas loadClass raises NoClassDefFoundError.
                throw new RuntimeException (e.toString ());
            }
        }
    
        // Any other non-null value is cast to Class; a value of another type throws
        // ClassCastException.
        return (Class)value;
    }
    

    /**
     * Maps names to OIDs and OIDs to names.
     */
    public ASN1ObjectIdentifier registerOid (
	String name,
	ASN1ObjectIdentifier oid
    ) {
	// The reverse entry keeps the caller's spelling; registering a second name for the same OID
	// replaces it here, while the old name still maps to the OID in oidsByName.
	namesByOid.put (oid, name);
	// Returns the OID the upper-cased name mapped to before, or null if it is new; e.g.
	// registering "cn" after the default "CN" returns X509Oids.commonName, while namesByOid still
	// gives "CN" for that OID. name must be non-null, as toUpperCase is called on it.
	return (ASN1ObjectIdentifier) oidsByName.put (
	    name.toUpperCase (), oid);
    }
    
    
    /**
     * Registers seven short names for X509Oids attributes; "Email" is the one mixed-case name, so
     * it is found by name as "EMAIL" while namesByOid keeps "Email".
     */
    private void registerDefaultNames ()
    {
	registerOid ("CN", X509Oids.commonName);
	registerOid ("L", X509Oids.localityName);
	registerOid ("ST", X509Oids.stateOrProvinceName);
	registerOid ("O", X509Oids.organizationName);
	registerOid ("OU", X509Oids.organizationalUnitName);
	registerOid ("C", X509Oids.countryName);
	registerOid ("Email", X509Oids.emailAddress);
    }
    

    /**
     * Chooses one helper by testing the OID against fixed identifiers in order; the first match
     * wins and an OID matching none leaves the table unchanged. Helpers add nothing for keys
     * already present, so calling this again on the same table only restores defaults that were
     * removed.
     */
    private void populateDefaults (
	ASN1ObjectIdentifier oid,
	Hashtable ht
    ) {
	// Key-algorithm identifiers get the full set of key, cipher, signature and generator classes,
	// while the combined signature identifiers in the next branches get only a "signature" entry.
	if (oid.equals (StandardAlgorithmIds.rsaIdentifier.oid))
	    addRsaDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.md2WithRsaIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.md5WithRsaIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.aesGcmIdentifier.oid))
	    addRsaSignatureDefault (ht);

	else if (oid.equals (StandardAlgorithmIds.dsaIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.dsaLegacyIdentifier.oid))
	    addDsaDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.dsaWithSha1Identifier.oid)
	    || oid.equals (StandardAlgorithmIds.dsaWithSha1LegacyIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.dsaWithShaIdentifier.oid))
	    addDsaSignatureDefault (ht);

	else if (oid.equals (StandardAlgorithmIds.dhIdentifier.oid))
	    addDiffieHellmanDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.blowfishEcbIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.blowfishCbcIdentifier.oid))
	    addBlowfishDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.rc2CbcIdentifier.oid))
	    addRc2Defaults (ht);

	else if (oid.equals (StandardAlgorithmIds.arcfourIdentifier.oid))
	    addArcfourDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.desEdeIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.desEdeCbcIdentifier.oid))
	    addDesEdeDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.sha1Identifier.oid)
	    || oid.equals (StandardAlgorithmIds.sha1WithRsaIdentifier.oid))
	    addDesDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.aes128EcbIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.aes128CbcIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.aes192EcbIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.aes192CbcIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.aes256EcbIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.aes256CbcIdentifier.oid))
	    addAesDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.md2Identifier.oid))
	    addMd2Defaults (ht);

	else if (oid.equals (StandardAlgorithmIds.hmacSha1Identifier.oid))
	    addMd5Defaults (ht);

	else if (oid.equals (StandardAlgorithmIds.hmacSha256Identifier.oid)
	    || oid.equals (StandardAlgorithmIds.shaIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.sha1LegacyIdentifier.oid))
	    addShaDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.ecPublicIdentifier.oid)
	    || oid.equals (StandardAlgorithmIds.ecPrivateIdentifier.oid))
	    addHmacDefaults (ht);

	else if (oid.equals (StandardAlgorithmIds.passwordBasedMacIdentifier.oid))
	    addPasswordBasedMacDefaults (ht);

	else if (oid.equals (primaryOid.oid)
	    || oid.equals (secondaryOid.oid))
	    addCryptokiDefaults (ht);

	else if (oid.equals (X509Oids.subjectKeyIdentifier))
	    addSubjectKeyIdExtension (ht);
	else if (oid.equals (X509Oids.keyUsage))
	    addKeyUsageExtension (ht);
	else if (oid.equals (X509Oids.subjectAltName))
	    addSubjectAltNameExtension (ht);
	else if (oid.equals (X509Oids.issuerAltName))
	    addIssuerAltNameExtension (ht);
	else if (oid.equals (X509Oids.basicConstraints))
	    addBasicConstraintsExtension (ht);
	else if (oid.equals (X509Oids.cRLNumber))
	    addCrlNumberExtension (ht);
	else if (oid.equals (X509Oids.reasonCode))
	    addCrlReasonExtension (ht);
	else if (oid.equals (X509Oids.holdInstructionCode))
	    addCrlHoldInstructionExtension (ht);
	else if (oid.equals (X509Oids.invalidityDate))
	    addCrlInvalidityDateExtension (ht);
	else if (oid.equals (X509Oids.deltaCRLIndicator))
	    addDeltaCrlIndicatorExtension (ht);
	else if (oid.equals (X509Oids.issuingDistributionPoint))
	    addIssuingDistPointExtension (ht);
	else if (oid.equals (X509Oids.certificateIssuer))
	    addCrlCertificateIssuerExtension (ht);
	else if (oid.equals (X509Oids.nameConstraints))
	    addNameConstraintsExtension (ht);
	else if (oid.equals (X509Oids.certificatePolicies))
	    addCertificatePoliciesExtension (ht);
	else if (oid.equals (X509Oids.authorityKeyIdentifier))
	    addAuthorityKeyIdExtension (ht);
	else if (oid.equals (X509Oids.policyConstraints))
	    addPolicyConstraintsExtension (ht);
	else if (oid.equals (X509Oids.extKeyUsage))
	    addExtKeyUsageExtension (ht);
	else if (oid.equals (X509Oids.cRLDistributionPoints))
	    addCrlDistPointExtension (ht);
	else if (oid.equals (X509Oids.authorityInfoAccess))
	    addAuthorityInfoAccessExtension (ht);
	else if (oid.equals (X509Oids.pkixNameForm))
	    addNetscapeCertTypeExtension (ht);
    }
    

    /**
     * Fills six keys, privateKey, publicKey, cipher, useCipher, useSignature and keyPairGenerator,
     * each group in its own try block so a class that fails to load leaves only its own keys
     * absent and the rest are still filled.
     */
    private void addRsaDefaults (Hashtable ht)
    {
	// Any Throwable, including the NoClassDefFoundError from loadClass, is swallowed; the key
	// stays unset and the cache field stays null, so the load is retried on a later call.
	try {
	    if (ht.containsKey ("privateKey") == false)
		ht.put ("privateKey", rsaPrivateKeyClass != null
		    ? rsaPrivateKeyClass
		    : (rsaPrivateKeyClass = loadClass (
			"com.ixvetro.crypto.RSAPrivateKey")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("publicKey") == false)
		ht.put ("publicKey", rsaPublicKeyClass != null
		    ? rsaPublicKeyClass
		    : (rsaPublicKeyClass = loadClass (
			"com.ixvetro.crypto.RSAPublicKey")));
	} catch (Throwable t) {
	}
	
	// "cipher" and "useCipher" share one try block: if RSApkcs1 fails to load here, neither key is
	// set.
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", rsaPkcs1Class != null
		    ? rsaPkcs1Class
		    : (rsaPkcs1Class = loadClass (
			"com.ixvetro.crypto.RSApkcs1")));
	    // Normally reuses rsaPkcs1Class just cached above; if "cipher" was already present, this
	    // may be the first load of RSApkcs1.
	    if (ht.containsKey ("useCipher") == false)
		ht.put ("useCipher", rsaPkcs1Class != null
		    ? rsaPkcs1Class
		    : (rsaPkcs1Class = loadClass (
			"com.ixvetro.crypto.RSApkcs1")));
	} catch (Throwable t) {
	}
	
	// The RSA key OID gets the signature class under "useSignature"; the signature OIDs get the
	// same cached class under "signature" through addRsaSignatureDefault.
	try {
	    if (ht.containsKey ("useSignature") == false)
		ht.put ("useSignature", rsaMdSignatureClass != null
		    ? rsaMdSignatureClass
		    : (rsaMdSignatureClass = loadClass (
			"com.ixvetro.crypto.RSAMDSignature")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("keyPairGenerator") == false)
		ht.put ("keyPairGenerator", rsaKeyPairGeneratorClass != null
		    ? rsaKeyPairGeneratorClass
		    : (rsaKeyPairGeneratorClass = loadClass (
			"com.ixvetro.crypto.RSAKeyPairGenerator")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Adds only the "signature" key, sharing rsaMdSignatureClass with addRsaDefaults.
     */
    private void addRsaSignatureDefault (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("signature") == false)
		ht.put ("signature", rsaMdSignatureClass != null
		    ? rsaMdSignatureClass
		    : (rsaMdSignatureClass = loadClass (
			"com.ixvetro.crypto.RSAMDSignature")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Like addRsaDefaults without the cipher keys: privateKey, publicKey, useSignature and
     * keyPairGenerator, each loaded in its own try block.
     */
    private void addDsaDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("privateKey") == false)
		ht.put ("privateKey", dsaPrivateKeyClass != null
		    ? dsaPrivateKeyClass
		    : (dsaPrivateKeyClass = loadClass (
			"com.ixvetro.crypto.DSAPrivateKey")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("publicKey") == false)
		ht.put ("publicKey", dsaPublicKeyClass != null
		    ? dsaPublicKeyClass
		    : (dsaPublicKeyClass = loadClass (
			"com.ixvetro.crypto.DSAPublicKey")));
	} catch (Throwable t) {
	}
	
	// The DSA class serves as the signature class for both key and signature OIDs through the
	// shared dsaClass cache.
	try {
	    if (ht.containsKey ("useSignature") == false)
		ht.put ("useSignature", dsaClass != null
		    ? dsaClass
		    : (dsaClass = loadClass (
			"com.ixvetro.crypto.DSA")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("keyPairGenerator") == false)
		ht.put ("keyPairGenerator", dsaKeyPairGeneratorClass != null
		    ? dsaKeyPairGeneratorClass
		    : (dsaKeyPairGeneratorClass = loadClass (
			"com.ixvetro.crypto.DSAKeyPairGenerator")));
	} catch (Throwable t) {
	}
    }
    

    private void addDsaSignatureDefault (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("signature") == false)
		ht.put ("signature", dsaClass != null
		    ? dsaClass
		    : (dsaClass = loadClass (
			"com.ixvetro.crypto.DSA")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Adds a single "cipher" entry and no key generator.
     */
    private void addDiffieHellmanDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", diffieHellmanClass != null
		    ? diffieHellmanClass
		    : (diffieHellmanClass = loadClass (
			"com.ixvetro.crypto.DiffieHellman")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Shared by every symmetric cipher helper, which calls it after its own try block, so a cipher
     * class that fails to load still leaves "symmetricKeyGenerator" set.
     */
    private void addSymmetricKeyGenerator (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("symmetricKeyGenerator") == false)
		ht.put ("symmetricKeyGenerator",
		    symmetricKeyGeneratorClass != null
		    ? symmetricKeyGeneratorClass
	            : (symmetricKeyGeneratorClass = loadClass (
			"com.ixvetro.crypto.SymmetricKeyGenerator")));
	} catch (Throwable t) {
	}
    }
    

    private void addBlowfishDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", blowfishClass != null
		    ? blowfishClass
		    : (blowfishClass = loadClass (
			"com.ixvetro.crypto.Blowfish")));
	} catch (Throwable t) {
	}
	
	// Outside the try block above, so its result does not depend on whether the Blowfish class
	// loaded.
	addSymmetricKeyGenerator (ht);
    }
    

    private void addRc2Defaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", rc2Class != null
		    ? rc2Class
		    : (rc2Class = loadClass (
			"com.ixvetro.crypto.RC2")));
	} catch (Throwable t) {
	}
	
	addSymmetricKeyGenerator (ht);
    }
    

    private void addArcfourDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", arcfourClass != null
		    ? arcfourClass
		    : (arcfourClass = loadClass (
			"com.ixvetro.crypto.Arcfour")));
	} catch (Throwable t) {
	}
	
	addSymmetricKeyGenerator (ht);
    }
    

    /**
     * Both DES-EDE identifiers matched in populateDefaults share this helper and its cached class.
     */
    private void addDesEdeDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", desEdeClass != null
		    ? desEdeClass
		    : (desEdeClass = loadClass (
			"com.ixvetro.crypto.DES_EDE")));
	} catch (Throwable t) {
	}
	
	addSymmetricKeyGenerator (ht);
    }
    

    private void addDesDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", desClass != null
		    ? desClass
		    : (desClass = loadClass (
			"com.ixvetro.crypto.DES")));
	} catch (Throwable t) {
	}
	
	addSymmetricKeyGenerator (ht);
    }
    

    /**
     * One helper serves all six AES identifiers matched in populateDefaults, so they share one
     * cached class.
     */
    private void addAesDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", aesClass != null
		    ? aesClass
		    : (aesClass = loadClass (
			"com.ixvetro.crypto.AES")));
	} catch (Throwable t) {
	}
	
	addSymmetricKeyGenerator (ht);
    }
    

    /**
     * Like the other digest and MAC helpers, sets only "messageDigest" and adds no key generator.
     */
    private void addMd2Defaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("messageDigest") == false)
		ht.put ("messageDigest", md2Class != null
		    ? md2Class
		    : (md2Class = loadClass (
			"com.ixvetro.crypto.MD2")));
	} catch (Throwable t) {
	}
    }
    

    private void addMd5Defaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("messageDigest") == false)
		ht.put ("messageDigest", md5Class != null
		    ? md5Class
		    : (md5Class = loadClass (
			"com.ixvetro.crypto.MD5")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Reached from three identifiers in populateDefaults, which then share the cached shaClass.
     */
    private void addShaDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("messageDigest") == false)
		ht.put ("messageDigest", shaClass != null
		    ? shaClass
		    : (shaClass = loadClass (
			"com.ixvetro.crypto.SHA")));
	} catch (Throwable t) {
	}
    }
    

    private void addHmacDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("messageDigest") == false)
		ht.put ("messageDigest", hmacClass != null
		    ? hmacClass
		    : (hmacClass = loadClass (
			"com.ixvetro.crypto.HMAC")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * The password-based MAC class goes under "messageDigest", the same key the digest helpers
     * use, so callers reading that key for this OID get it.
     */
    private void addPasswordBasedMacDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("messageDigest") == false)
		ht.put ("messageDigest", passwordBasedMacClass != null
		    ? passwordBasedMacClass
		    : (passwordBasedMacClass = loadClass (
			"com.ixvetro.crypto.PasswordBasedMAC")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Fills the same keys as addRsaDefaults except keyPairGenerator, using the classes from the
     * cryptoki subpackage for both primaryOid and secondaryOid.
     */
    private void addCryptokiDefaults (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("privateKey") == false)
		ht.put ("privateKey", cryptokiPrivateKeyClass != null
		    ? cryptokiPrivateKeyClass
		    : (cryptokiPrivateKeyClass = loadClass (
			"com.ixvetro.crypto.cryptoki.CkiPrivateKey")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("publicKey") == false)
		ht.put ("publicKey", cryptokiPublicKeyClass != null
		    ? cryptokiPublicKeyClass
		    : (cryptokiPublicKeyClass = loadClass (
			"com.ixvetro.crypto.cryptoki.CkiPublicKey")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("useSignature") == false)
		ht.put ("useSignature", cryptokiSignatureClass != null
		    ? cryptokiSignatureClass
		    : (cryptokiSignatureClass = loadClass (
			"com.ixvetro.crypto.cryptoki.CkiSignature")));
	} catch (Throwable t) {
	}
	
	// "useCipher" is filled first and caches CkiRSApkcs1, so the "cipher" block below normally
	// reuses it.
	try {
	    if (ht.containsKey ("useCipher") == false)
		ht.put ("useCipher", cryptokiRsaPkcs1Class != null
		    ? cryptokiRsaPkcs1Class
		    : (cryptokiRsaPkcs1Class = loadClass (
			"com.ixvetro.crypto.cryptoki.CkiRSApkcs1")));
	} catch (Throwable t) {
	}
	
	try {
	    if (ht.containsKey ("cipher") == false)
		ht.put ("cipher", cryptokiRsaPkcs1Class != null
		    ? cryptokiRsaPkcs1Class
		    : (cryptokiRsaPkcs1Class = loadClass (
			"com.ixvetro.crypto.cryptoki.CkiRSApkcs1")));
	} catch (Throwable t) {
	}
    }
    

    /**
     * Each extension helper sets only the "extension" key for its OID, loading from the
     * cert.extension package through its own cache field; the helpers below differ only in the
     * class.
     */
    private void addSubjectKeyIdExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", subjectKeyIdExtensionClass != null
		    ? subjectKeyIdExtensionClass
		    : (subjectKeyIdExtensionClass = loadClass (
			"com.ixvetro.cert.extension.SubjectKeyIDExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addKeyUsageExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", keyUsageExtensionClass != null
		    ? keyUsageExtensionClass
		    : (keyUsageExtensionClass = loadClass (
			"com.ixvetro.cert.extension.KeyUsageExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addSubjectAltNameExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", subjectAltNameExtensionClass != null
		    ? subjectAltNameExtensionClass
		    : (subjectAltNameExtensionClass = loadClass (
			"com.ixvetro.cert.extension.SubjectAltNameExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addIssuerAltNameExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", issuerAltNameExtensionClass != null
		    ? issuerAltNameExtensionClass
		    : (issuerAltNameExtensionClass = loadClass (
			"com.ixvetro.cert.extension.IssuerAltNameExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addBasicConstraintsExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", basicConstraintsExtensionClass != null
		    ? basicConstraintsExtensionClass
		    : (basicConstraintsExtensionClass = loadClass (
			"com.ixvetro.cert.extension.BasicConstraintsExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCrlNumberExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", crlNumberExtensionClass != null
		    ? crlNumberExtensionClass
		    : (crlNumberExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CRLNumberExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCrlReasonExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", crlReasonExtensionClass != null
		    ? crlReasonExtensionClass
		    : (crlReasonExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CRLReasonExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCrlHoldInstructionExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", crlHoldInstructionExtensionClass != null
		    ? crlHoldInstructionExtensionClass
		    : (crlHoldInstructionExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CRLHoldInstructionExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCrlInvalidityDateExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", crlInvalidityDateExtensionClass != null
		    ? crlInvalidityDateExtensionClass
		    : (crlInvalidityDateExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CRLInvalidityDateExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addDeltaCrlIndicatorExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", deltaCrlIndicatorExtensionClass != null
		    ? deltaCrlIndicatorExtensionClass
		    : (deltaCrlIndicatorExtensionClass = loadClass (
			"com.ixvetro.cert.extension.DeltaCRLIndicatorExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addIssuingDistPointExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", issuingDistPointExtensionClass != null
		    ? issuingDistPointExtensionClass
		    : (issuingDistPointExtensionClass = loadClass (
			"com.ixvetro.cert.extension.IssuingDistPointExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCrlCertificateIssuerExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", crlCertificateIssuerExtensionClass != null
		    ? crlCertificateIssuerExtensionClass
		    : (crlCertificateIssuerExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CRLCertificateIssuerExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addNameConstraintsExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", nameConstraintsExtensionClass != null
		    ? nameConstraintsExtensionClass
		    : (nameConstraintsExtensionClass = loadClass (
			"com.ixvetro.cert.extension.NameConstraintsExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCertificatePoliciesExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", certificatePoliciesExtensionClass != null
		    ? certificatePoliciesExtensionClass
		    : (certificatePoliciesExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CertificatePoliciesExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addAuthorityKeyIdExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", authorityKeyIdExtensionClass != null
		    ? authorityKeyIdExtensionClass
		    : (authorityKeyIdExtensionClass = loadClass (
			"com.ixvetro.cert.extension.AuthorityKeyIDExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addPolicyConstraintsExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", policyConstraintsExtensionClass != null
		    ? policyConstraintsExtensionClass
		    : (policyConstraintsExtensionClass = loadClass (
			"com.ixvetro.cert.extension.PolicyConstraintsExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addExtKeyUsageExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", extKeyUsageExtensionClass != null
		    ? extKeyUsageExtensionClass
		    : (extKeyUsageExtensionClass = loadClass (
			"com.ixvetro.cert.extension.ExtKeyUsageExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addCrlDistPointExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", crlDistPointExtensionClass != null
		    ? crlDistPointExtensionClass
		    : (crlDistPointExtensionClass = loadClass (
			"com.ixvetro.cert.extension.CRLDistPointExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addAuthorityInfoAccessExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", authorityInfoAccessExtensionClass != null
		    ? authorityInfoAccessExtensionClass
		    : (authorityInfoAccessExtensionClass = loadClass (
			"com.ixvetro.cert.extension.AuthorityInfoAccessExtension")));
	} catch (Throwable t) {
	}
    }
    

    private void addNetscapeCertTypeExtension (Hashtable ht)
    {
	try {
	    if (ht.containsKey ("extension") == false)
		ht.put ("extension", netscapeCertTypeExtensionClass != null
		    ? netscapeCertTypeExtensionClass
		    : (netscapeCertTypeExtensionClass = loadClass (
			"com.ixvetro.cert.extension.NetscapeCertTypeExtension")));
	} catch (Throwable t) {
	}
    }


    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, which the add* helpers
     * catch as Throwable; other errors from Class.forName, such as ExceptionInInitializerError,
     * pass through unchanged.
     */
    static Class loadClass (String className)
    {
	try {
	    // The one-argument Class.forName loads through the loader of AttributeRegistry and
	    // initializes the class on first load.
	    return Class.forName (className);
	} catch (ClassNotFoundException e) {
	    // Only the message is kept; the original exception is not attached as a cause.
	    throw new NoClassDefFoundError (e.getMessage ());
	}
    }
}
