/*
 * Maps a numeric ciphersuite id to a key-exchange type, a server certificate type, two key
 * material lengths and a pair of SSLCipher objects, one for writing and one for reading, built
 * with identical settings. The constructors store the connection state first and then run
 * configure. The switch in configure fills every field for a known id and throws a
 * ProtocolAlertException for any other id. Any AlgorithmException from SSLCipher.create is
 * rewrapped into the same kind of exception. The ciphers leave create without keys, since
 * SSLCipher installs keys only in initWrite and initRead, and reset wipes both ciphers and zeroes
 * the id.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmException;
import com.ixvetro.crypto.StandardAlgorithmIds;

import java.io.IOException;

/**
 * This class encapsulates the read and write <code>SSLCipher</code>, and
 * the needed characteristics of an SSL ciphersuite.
 *
 * @see com.ixvetro.SSL.SSLCipher
 */

public final class CipherSuite {
    /**
     * This is the SSL ciphersuite identifier.
     */

    public short  cipherSuiteId;


    /**
     * This is the cipher algorithm.
     */

    public SSLCipher writeCipher;
    /**
     * Kept apart from writeCipher because each SSLCipher holds one direction's engine, key, last
     * payload and last MAC. If one instance were shared, initRead would re-init the engine with
     * the read key over the write key.
     */
    public SSLCipher readCipher;

    /**
     * This is the key material length for domestic use. For
     * exportable keys, this is the length of the key shipped 
     * in the background, the actual key material length being <code>expKeyMaterialLength</code>.
     */

    public int keyMaterialLength;



    /**
     * This is the key material length, as employed after a handshake for
     * exportable keys.
     */
    public int expKeyMaterialLength;


    /**
     * This is the type of asymmetric cryptography support required.
     */

    public int keyExchangeType;
    
    /**
     * This tells the caller what type of server certificate is required by
     * this ciphersuite.
     */

    public int serverCertType;

    /**
     * Handed to every SSLCipher.create call in configure, so it has to be assigned before
     * configure runs.
     */
    private ConnectionState context;

    /**
     * Construct the NULL ciphersuite for SSLv3.
     */

    public CipherSuite (ConnectionState c) throws IOException {
	// Delegates with id 0 and version 3.0, the form SSLConnection's constructor uses for both of
	// its suites.
	this (0, new ProtocolVersion(3, 0), c);
    }

    /**
     * The version is passed through to every SSLCipher and SSLMac, so TLS 1.0 and older versions
     * can get different cipher and MAC classes. An unknown id throws before the constructor
     * returns, so a finished object has every field set.
     */
    public CipherSuite (int cipherId, ProtocolVersion version,
			ConnectionState c)
	throws IOException {
	// This must come before configure, because the switch reads context when creating the ciphers;
	// assigning it afterwards would leave null inside each SSLCipher.
	context = c;
	configure (cipherId, version);
    }

    private void configure (int cipherId, ProtocolVersion version) 
	throws IOException {
	// The cast keeps the low 16 bits, so an int outside short range wraps. For example, 65281
	// becomes 65281 - 65536 = -255 and takes the case -255 branch, and 65536 becomes 0, the null
	// suite.
	cipherSuiteId = (short) cipherId;

	// The try spans every create call, so a cipher or MAC implementation that cannot be built
	// turns into a protocol alert in the catch below.
	try {
	// Each branch sets all four int fields and both ciphers before break, and a new id has to do
	// the same, since toString indexes lookup arrays with keyExchangeType and serverCertType.
	switch (cipherSuiteId) {
	// A null algorithm makes SSLCipher.init install a NullCipher. MAC type 0 has size 0 in
	// SSLMac.macSizes, so unprotect strips no MAC bytes.
	case 0:
		keyExchangeType = 0;
		serverCertType = 0;
		keyMaterialLength = 0;
		expKeyMaterialLength = 0;
		writeCipher = SSLCipher.create (
			null, true, 64, 0, 0, version, context);
		readCipher = SSLCipher.create (
			null, true, 64, 0, 0, version, context);
		break;

	// The algorithm is null but the MAC type is 1, which SSLMac.toString labels MD5 and
	// SSLMac.macSizes sizes at 16 bytes. Both key lengths are 0 while the records still carry a
	// MAC.
	case 1:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 0;
		expKeyMaterialLength = 0;
    		writeCipher = SSLCipher.create (
			null, true, 64, 0, 1, version, context);
    		readCipher = SSLCipher.create (
			null, true, 64, 0, 1, version, context);
	    	break;

	// Same as case 1 except for MAC type 2, which has a 20-byte size in SSLMac.macSizes.
	case 2:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 0;
		expKeyMaterialLength = 0;
    		writeCipher = SSLCipher.create (
			null, true, 64, 0, 2, version, context);
    		readCipher = SSLCipher.create (
			null, true, 64, 0, 2, version, context);
	    	break;

	// Exportable stream setting with 5 bytes of key material and 16 after expansion. The IV size
	// is 0, so setIv leaves the algorithm identifier unparameterized.
	case 3:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 5;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 64, 
			0, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 64, 
			0, 1, version, context);
		break;

	// Non-exportable form of case 3. keySize is 0 because it describes only the exportable case,
	// and both lengths are 16.
	case 4:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 1, version, context);
		break;

	// Differs from case 4 only in MAC type 2, so each record carries 20 MAC bytes instead of 16.
	case 5:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 2, version, context);
		break;

	// With ivSize 8 and the rc2 identifier, setIv replaces the algorithm with an
	// RC2AlgorithmIdentifier holding the IV rather than a ParameterizedAlgID.
	case 6:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 5;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.rc2CbcIdentifier, true, 64, 8, 
			1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.rc2CbcIdentifier, true, 64, 8, 
			1, version, context);
		break;

	// ivSize 8 with a non-rc2 identifier, so setIv wraps the identifier and the IV in a
	// ParameterizedAlgID. The key material grows from 5 to 8 bytes.
	case 8:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 5;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
		break;

	// Non-exportable counterpart of case 8, with both lengths at 8 and keySize 0.
	case 9:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 8;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
		break;

	// 24 bytes of key material in both lengths, with an 8-byte IV and MAC type 2.
	case 10:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 24;
		expKeyMaterialLength = 24;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
		break;

	// Key exchange type 2 and server cert type 3 print as DH and DSA in toString; the cipher
	// settings repeat case 8.
	case 17:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 5;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
		break;

	// DH with DSA, using the cipher settings of case 9.
	case 18:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 8;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
		break;

	// DH with DSA, using the cipher settings of case 10.
	case 19:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 24;
		expKeyMaterialLength = 24;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
		break;

	// DH key exchange with server cert type 1 (RSA) instead of DSA; the ciphers match case 17.
	case 20:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 5;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
		break;

	case 21:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 8;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
		break;

	case 22:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 24;
		expKeyMaterialLength = 24;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
		break;

	// Server cert type 0 prints as ANON; the cipher settings repeat case 3.
	case 23:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 5;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 64, 0, 
			1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 64, 0, 
			1, version, context);
		break;

	// DH with ANON, using the cipher settings of case 4.
	case 24:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 1, version, context);
		break;

	case 25:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 5;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			64, 8, 2, version, context);
		break;

	case 26:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 8;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, false, 
			0, 8, 2, version, context);
		break;
	
	case 27:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 24;
		expKeyMaterialLength = 24;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.desEdeCbcIdentifier, false, 
			0, 8, 2, version, context);
		break;

	// Block algorithm with a 16-byte IV. If the engine reports a block size of 16 and the MAC is
	// 20 bytes, a 10-byte payload gives 10 + 20 + 1 = 31. padAndEncrypt then adds 16 - 31 % 16 = 1
	// padding byte, reaching 32.
	case 47:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	// Same ciphers as case 47, with DH key exchange and a DSA server certificate.
	case 50:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	case 51:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	case 52:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes128CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	// 32 bytes of key material for the 256-bit identifier, still with a 16-byte IV and MAC type 2.
	case 53:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 32;
		expKeyMaterialLength = 32;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	case 56:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 32;
		expKeyMaterialLength = 32;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	case 57:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 32;
		expKeyMaterialLength = 32;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	case 58:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 32;
		expKeyMaterialLength = 32;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.aes256CbcIdentifier, 
			false, 
			0, 16, 2, version, context);
		break;

	// Exportable with keySize 128 instead of 64, and 8 bytes of key material in both lengths.
	case 98:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 8;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			128, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			128, 8, 2, version, context);
		break;

	case 99:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 8;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			128, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.sha1WithRsaIdentifier, true, 
			128, 8, 2, version, context);
		break;

	// Exportable stream setting with 7 bytes of key material, 8 after expansion, keySize 128 and
	// MAC type 2.
	case 100:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 7;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 128, 0, 
			2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 128, 0, 
			2, version, context);
		break;

	case 101:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 7;
		expKeyMaterialLength = 8;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 128, 
			0, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, true, 128, 
			0, 2, version, context);
		break;

	// Non-exportable stream cipher with MAC type 2, the same cipher settings as case 5 but with DH
	// and DSA.
	case 102:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.arcfourIdentifier, false, 
			0, 0, 2, version, context);
		break;

	// Negative ids are reached only through the short cast, for example 65281. These branches use
	// ivSize 8, so setIv attaches the IV through a ParameterizedAlgID; this one uses MAC type 1.
	case -255:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
		break;

	// Same as case -255 with MAC type 2.
	case -254:
		serverCertType = 1;
		keyExchangeType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
		break;

	// The -253 to -248 cases repeat the -255 and -254 pair for DH key exchange with DSA, RSA and
	// ANON server cert types.
	case -253:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
		break;

	case -252:
		keyExchangeType = 2;
		serverCertType = 3;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
		break;

	case -251:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
		break;

	case -250:
		keyExchangeType = 2;
		serverCertType = 1;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
		break;

	case -249:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 1, version, context);
		break;

	case -248:
		keyExchangeType = 2;
		serverCertType = 0;
		keyMaterialLength = 16;
		expKeyMaterialLength = 16;
    		writeCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
    		readCipher = SSLCipher.create (
			StandardAlgorithmIds.blowfishEcbIdentifier, false,
			0, 8, 2, version, context);
		break;


	// Any id without a case, such as 7 or 11, ends here. The exception carries an internalError
	// alert under the TLS1 key and a handshakeFailure alert added under the SSL3 key.
	default:
		/* Unknown */
		ProtocolAlertException e =
		    new ProtocolAlertException(
			"Ciphersuite unknown",
			"TLS1", new Alert(AlertLevel.fatal, 
					  AlertDescription.internalError));
		e.setAlert("SSL3", new Alert(AlertLevel.fatal, 
					     AlertDescription.handshakeFailure));
		throw e;
}; // switch (cipherSuiteId)
} catch (AlgorithmException e) {
	// Uses the same alert pair as the default branch and keeps the AlgorithmException text as the
	// message, so the failing algorithm name survives.
	ProtocolAlertException e1 =
	    new ProtocolAlertException(
		e.toString(),
		"TLS1", new Alert(AlertLevel.fatal, 
				  AlertDescription.internalError));
	e1.setAlert("SSL3", new Alert(AlertLevel.fatal, 
				      AlertDescription.handshakeFailure));
	throw e1;
}
    }


    

    /**
     * This converts this Ciphersuite to a string.
     */

    public String toString() {
	// The arrays match the values configure assigns: keyExchangeType 0 to 2 and serverCertType 0,
	// 1 or 3. Any other value set through the public fields makes the indexing throw
	// ArrayIndexOutOfBoundsException.
	String[] keyExchangeTypeString = {"NULL", "RSA", "DH"};
	String[] serverCertTypeString = {"ANON", "RSA", "DH", "DSA"};
	// Integer.toString on the short keeps its sign, so id -255 prints as 0x-ff rather than 0xff01.
	return "cipherSuite = 0x" + 
	    Integer.toString(cipherSuiteId, 16) +
	    ", writeCipher = " + writeCipher + 
	    ", readCipher = " + readCipher + 
	    ", keyMaterial = " + keyMaterialLength + 
	    ", expKeyMaterial = " + expKeyMaterialLength + 
	    ", keyExchange = " + 
	    keyExchangeTypeString[keyExchangeType] + 
	    ", serverCertType = " + 
	    serverCertTypeString[serverCertType];
    }

    /**
     * Wipes both ciphers' engines, MAC state and last buffers and zeroes the id. The key lengths,
     * the types and the cipher references stay, so toString after reset shows the old types under
     * id 0.
     */
    public void reset () {
	cipherSuiteId = 0;
	// configure always sets both ciphers, so these checks only matter if the public fields were
	// reassigned to null.
	if (writeCipher != null)
	    writeCipher.clear();
	if (readCipher != null)
	    readCipher.clear();
    }
}
