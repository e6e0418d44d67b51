/*
 * Generates RSA key pairs with the fixed public exponent 65537. initialize records the modulus
 * size and random source. generateKeyPair draws primes until they form a full-size usable modulus,
 * then derives the private exponent and CRT values.
 */
package com.ixvetro.crypto;

import com.ixvetro.math.PrimeChecker;

import java.math.BigInteger;

/**
RSAPrivateKeys generated
have privateExponent chosen such that d * e = 1 (modulo phi(n)).
**/
public class RSAKeyPairGenerator extends KeyPairGenerator {
	private int keySize;
	public RSAKeyPairGenerator() {}
	/**
	 * Only validates the OID; it stores nothing.
	 */
	public void init(AlgorithmIdentifier id) 
	throws AlgorithmException {
		if (!id.oid.equals(StandardAlgorithmIds.rsaIdentifier.oid))
			throw new AlgorithmException("Unknown RSA key algorithm identifier");
	}
	// AlgorithmParams are RandomSource
	public void initialize(int modulusBitSize, RandomSource params) {
		keySize = modulusBitSize;
		this.params = params;
	}
	public KeyParameterPair generateKeyPair() {	
		KeyParameterPair pair = null;
		BigInteger bigI1 = BigInteger.valueOf(1);
		BigInteger publicExp = BigInteger.valueOf(65537);
		// Falls back to the shared RandomSource instance and keeps it for later calls.
		if (params == null) {
			this.params = RandomSource.getInstance();
		}
		BigInteger p, q, n, phi_n, d;
		// Retries on equal primes, a short modulus, n sharing a factor with phi(n), or 65537
		// dividing phi(n). Since 65537 is prime, the last check guarantees that modInverse below
		// succeeds.
		do {
			// q gets the bits p lacks, so 2048 gives two 1024-bit primes and 1025 gives 512 and
			// 513; a product can still be one bit short, hence the length retry.
			p = PrimeChecker.generatePrime(keySize/2, params);
			int primelen = keySize - p.bitLength();
			q = PrimeChecker.generatePrime(primelen, params);
			n = p.multiply(q);
			// n = p * q
			phi_n = (p.subtract(bigI1)).multiply(q.subtract(bigI1));
		} while (	
		   (p.compareTo(q) == 0)
		|| n.bitLength() < keySize
		|| n.gcd(phi_n).compareTo(bigI1) != 0
		|| phi_n.remainder(publicExp).signum() == 0
		);
		if (p.compareTo(q) > 0) { // switch so p < q.
			BigInteger t = p;
			p = q;
			q = t;
		}
		d = publicExp.modInverse(phi_n);
		// d * e = 1 (mod phi_n);
		BigInteger private_component1 = d.remainder(p.subtract(bigI1));
		BigInteger private_component2 = d.remainder(q.subtract(bigI1));
		// After the swap p is the smaller prime, so the coefficient is q inverted modulo p.
		BigInteger crt_coefficient = q.modInverse(p);	
		RSAPublicKey publicKey = 
		new RSAPublicKey(n, publicExp);
		RSAPrivateKey privateKey =
		new RSAPrivateKey(n, d, publicExp, p, q,
			private_component1, private_component2,
			crt_coefficient);
		pair = new KeyParameterPair(publicKey, privateKey);
		return pair;
	}
}
