package com.ixvetro.crypto;

import com.ixvetro.utils.AttributeRegistry;

import java.math.BigInteger;

/**
 * Class representing a generic Diffie-Hellman cipher.
 */
public class DiffieHellman {
    protected BigInteger prime;         // P
    protected BigInteger generator;     // G
    protected BigInteger privateExponent;       // x
    public BigInteger publicValue;            // y
    private static final BigInteger oneBigInt = BigInteger.valueOf (1);

    /**
     * Create an instance of Diffie-Hellman from a cipher factory.
     * @exception AlgorithmException A Diffie-Hellman factory is not registered.
     */
    public static DiffieHellman createInstance () throws AlgorithmException {
        // The factory class name comes from the "cipher" attribute registered for this identifier.
        // Null means nothing is registered.
        String factory = AttributeRegistry.getInstance ().
                                getAttributeString (StandardAlgorithmIds.dhIdentifier.oid, "cipher");
        if (factory == null)
            throw new AlgorithmException ("DiffieHellman algID not found");

        try {
            // The class needs an accessible no-argument constructor. Every reflective failure is
            // mapped to AlgorithmException.
            return (DiffieHellman)Class.forName (factory).newInstance ();
        }
        catch (IllegalAccessException ex) {
            throw new AlgorithmException ("Unable to instantiate " + factory + ":" +
                ex.toString ());
        }
        catch (InstantiationException ex) {
            throw new AlgorithmException ("Unable to instantiate " + factory + ":" +
                ex.toString ());
        }
        catch (ClassNotFoundException ex) {
            throw new AlgorithmException ("Class " + factory + " not found.");
        }
        catch (ClassCastException ex) {
            throw new AlgorithmException ("Class does not implement Cipher.");
        }
    }

    /**
     * Create a Diffie-Hellman instance with parameters.
     * @param prime      The prime P.
     * @param generator  The generator G.
     * @param random     Source of random bits.
     */
    public static DiffieHellman createWithParams (
        BigInteger               prime,
        BigInteger               generator,
        RandomSource                random
        ) 
        throws AlgorithmException
    {
        DiffieHellman dh = createInstance ();
        dh.setParameters (prime, generator, random);
        return dh;
    }

    /**
     * Set the parameters for the Diffie-Hellman, P and G, but not X.  Generate X.
     * @param prime      The prime P.
     * @param generator  The generator G.
     * @param random     Source of random bits.
     */
    public void setParameters (
        BigInteger               prime,
        BigInteger               generator,
        RandomSource                random
        )
    {
        this.prime = prime;
        this.generator = generator;
        generatePrivate (random);
    }

    protected void generatePrivate (RandomSource random) {
        // Generate a suitable exponent between 1 and P.
        do {
            // Candidates outside 2..P-1 are redrawn. For example, with P = 23 the values 0, 1 and
            // 23 are rejected.
            privateExponent = random.nextBigInteger (prime.bitLength ());
        }
        while (privateExponent.compareTo (oneBigInt) <= 0 ||
            privateExponent.compareTo (prime) >= 0);

        // y = G^x mod P. For example, P = 23, G = 5 and x = 6 give 15625 mod 23 = 8.
        publicValue = generator.modPow (privateExponent, prime);
        // If y were 1, the peer's secret would be 1 whatever its exponent, so a new x is drawn
        // recursively.
        if (publicValue.equals (oneBigInt))
            generatePrivate (random);
    }

    /**
     * Compute the shared secret.
     */
    public BigInteger computeSecret (BigInteger other) {
        // other^x mod P. For example, other = 19, x = 6 and P = 23 give 2. The peer value is not
        // range-checked here.
        return other.modPow (privateExponent, prime);
    }

    /**
     * Return the parameters of the Diffie-Hellman.
     */
    public String toString () {
        // The private exponent x is left out.
        return new StringBuffer ("p = ")
            .append (prime)
            .append (", g = ")
            .append (generator)
            .append (", gx = ")
            .append (publicValue)
            .toString ();
    }
}
