package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Element;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.math.PrimeChecker;

import java.math.BigInteger;

/**
 * Generates key pairs and parameters for the Digital Signature Algorithm
 * (DSA).
 *
 */
public class DSAKeyPairGenerator extends KeyPairGenerator
{
  /**
   * The DSA key identifier.
   *
   * @see com.ixvetro.crypto.StandardAlgorithmIds#sha512Identifier
   */
  private AlgorithmIdentifier algorithm = StandardAlgorithmIds.dsaIdentifier;

  /**
   * The DSA key parameters.
   */
  private DSAParameters params;

  /**
   * The 512 bit standard DSA key parameters.
   */
  protected final static DSAParameters params512 =
    new DSAParameters (
         new BigInteger (
      "12492156315694258518438122119006323799237110162140490763848993256055871"
      +             "21403256090067739411641432142539248083112394047866862907121303793"
      +             "0849067708987561797"),
         new BigInteger (
      "80199001767400499659249537279547514443216778502" + "7"),
         new BigInteger (
      "24161612947711273199013156667037909427138336814"
      +             "50164303616597296690475377189730893345413708325615307310225313979"
      +             "7356029637209579507552587825293720263916" + "41"));

  /**
   * The 768 bit standard DSA key parameters.
   */
  protected final static DSAParameters params768 =
    new DSAParameters (
         new BigInteger (
      "847198100946155561710307399779508173184457128156664161164146219421"
      +             "8823279150734756690132206674202584849086548103044075903819949180"
      +             "8659519851707626744555264827235184180806513051954722306102910155"
      +             "0004978958642084687668586641485517199"),
         new BigInteger (
      "822710224377225222128937326700907925490005902807"),
         new BigInteger (
      "774809834959489591459661268156343047964339133423"
      +             "1578246727107762122339109080083344833650113876769187338161599384"
      +             "8454686673141170741874602065150744996247774923581600699655875100"
      +             "9410902691182747947857176879528177046533903302222963959"));

  /**
   * The 1024 bit standard DSA key parameters.
   */
  protected final static DSAParameters params1024 =
    new DSAParameters (
         new BigInteger ("161756768501353294066626183132608614763109713347781303307809494201788145786086766632565723776515877527063255282137713643496150680763718237323344135572062802611728216674705098439563128548289535101877916048620151565468004419332049256669008213336599980552248203559391936808645815662034554991029528611306511263023"),
         new BigInteger ("1079797971804353485335126622997120532804240961111"),
         new BigInteger ("6530309311322880764774476607659473863630893214684539533075034340133395178524950590072708632400423957022360602591219745803762207151326446958725779643269855471917579006976398481954391601082152120248406291574749383155233113276975161340818874285909301731513558916061705580890998449766759627672339082497014715890"));

  /**
   * Initialize the key pair generator with a DSA key algorithm identifier.
   * If the identifier carries explicit DSA parameters, they are used for
   * key generation.
   *
   * @param algorithm used to generate the keys
   * @throws AlgorithmException if the algorithm is not a DSA key algorithm
   */
  public void init (AlgorithmIdentifier algorithm) throws AlgorithmException
  {
    if (  !algorithm.equals (StandardAlgorithmIds.dsaIdentifier)
      &&  !algorithm.equals (StandardAlgorithmIds.dsaLegacyIdentifier)
                                        )
    {
      throw new AlgorithmException ("Unknown DSA key algorithm identifier");
    }
    else
    {
      this.algorithm = algorithm;

      // check the parameters to see if we've been given explicit values for DSA
      ASN1Element alg = algorithm.parameters;
      // An ASN1Null or absent parameter keeps any previously set params. Any other
      // non-DSAParameters element makes the cast throw ClassCastException.
      if (alg != null && alg.getClass () != ASN1Null.class)
        params = (DSAParameters)alg;
    }
  }

  /*****************************************************************************
   * Initialize the key pair generator.  The modulus size of the new key is
   * specified as a parameter.  Sizes 512, 768 and 1024 use pre-generated
   * parameters; other sizes generate new parameters.
   *
   * @param  modulusSize number of bits in the modulus of the new keys
   * @param  rand random number generator for key generation
   ****************************************************************************/
  public void initialize (int modulusSize, RandomSource rand)
  {
    // Sizes other than 512, 768 and 1024 run full parameter generation, which can loop for a long
    // time.
    initializeWithParams (getStandardParams (modulusSize, rand), rand);
  }

  /**
   * <p>
   * Set up this generator to generate key pairs with a known set of DSA
   * parameters <code>p</code>, <code>q</code>, and <code>g</code>.
   * </p>
   *
   * @param dsaParms the DSA parameters
   * @param rnd a random number generator
   */
  public void initializeWithParams (DSAParameters dsaParms, RandomSource rnd)
  {
    // super.params holds the random source, not DSA parameters, despite the shared name.
    this.params = dsaParms;
    super.params = rnd;
  }

  /*****************************************************************************
   * Generate a fresh set of DSA keys using the known parameters.
   *
   * @return the private and public keys that were generated
   ****************************************************************************/
  public KeyParameterPair generateKeyPair ()
  {
    // params must be set by init or initialize before this call; otherwise it throws
    // NullPointerException.
    BigInteger p = this.params.p;
    BigInteger q = this.params.q;
    BigInteger g = this.params.g;
    BigInteger x = null;
    BigInteger y = null;
    BigInteger one = BigInteger.valueOf(1);
    // x is drawn like k in DSA.sign: out-of-range values are redrawn, so x lies in 2..q-1.
    int qlen = q.bitLength();

    // generate a random value of x from the same random source
    if (super.params == null)
      super.params = RandomSource.getInstance ();

    // pick x with 1 < x < q
    do
      x = super.params.nextBigInteger (qlen);
    while (!(x.compareTo (one) > 0 && x.compareTo (q) < 0));

    // public key is obtained by exponentiation over the group
    y = g.modPow (x, p);

    // set up key objects
    DSAPublicKey pub = new DSAPublicKey (y, this.params);
    // Both keys share the same DSAParameters instance.
    DSAPrivateKey priv = new DSAPrivateKey (x, this.params);

    pub.setAlgorithm (((AlgorithmIdentifier)algorithm).oid);
    priv.setAlgorithm (((AlgorithmIdentifier)algorithm).oid);

    return new KeyParameterPair (pub, priv);
  }

  /**
   * <p>
   * A convenience method for getting DSA parameters. For 512, 768 and 1024
   * bit moduli, this method returns a pre-generated set of DSA parameters.
   * For other moduli, the method generates new parameters, which can take
   * some while.
   * </p>
   *
   * @param modLen number of bits in the modulus
   * @param rand a random number generator
   * @return the DSA parameters
   */
  public static DSAParameters getStandardParams (int modLen, RandomSource rand)
  {
    // The standard sets are shared static instances, so a caller that modifies one affects every
    // later user.
    if (modLen == 512)
      return params512;
    else if (modLen == 768)
      return params768;
    else if (modLen == 1024)
      return params1024;
    else
      return generateParams (modLen, rand);
  }

  /**
   * <p>
   * A convenience method for generating random DSA parameters.
   * Generating new parameters can take some while.
   * </p>
   *
   * @param modLen number of bits in the modulus
   * @param rand a random number generator
   * @return the DSA parameters
   */
  public static DSAParameters generateParams (int modLen, RandomSource rand)
  {
    return generateParamsWithSeed (modLen, null, rand);
  }

  /**
   * A convenience method for generating DSA parameters with a fixed seed.
   * The seed is used only if it is 20 bytes long; later attempts, and all
   * attempts without such a seed, use random seeds.
   */
  public static DSAParameters generateParamsWithSeed (int modLen,
        byte[] seed, RandomSource rand)
  {
    // helper variables for calculations
    byte[] seedPrimeBytes = new byte[20];
    byte[] tempSeed = new byte[20];
    // seedIndex 0 means the first attempt uses the caller's seed. Every later attempt, or every
    // attempt when there is no 20-byte seed, uses random bytes.
    int seedIndex = 0;

    // use the given seed, or mark that a random one is needed
    if (seed != null && seed.length == 20)
      System.arraycopy (seed, 0, seedPrimeBytes, 0, 20);
    else
      seedIndex = 1;

    // counts of 160 bit SHA1 outputs required to generate p
    int n = (modLen - 1) / 160;
    int b = (modLen - 1) % 160;

    // value returned to user
    BigInteger p = null;
    BigInteger seedPrime = null;
    BigInteger q = null;

    // setup helper variables
    BigInteger big1 = BigInteger.valueOf (1);
    // big2m1 = 2^(modLen-1), and bigmask keeps the low modLen-1 bits. For modLen 512 the mask is
    // 2^511 - 1.
    BigInteger big2m1 = big1.shiftLeft (modLen - 1);

    BigInteger bigmask = big2m1.subtract (big1);

    byte[] shaArray0 = new byte[20];
    // V holds n+1 blocks of 20 bytes. For modLen 1024, n = 1023/160 = 6, so V is 140 bytes (1120
    // bits), which the mask cuts to 1023 bits.
    byte[] V = new byte[(n + 1) * 20];

    // initialize hash function
    byte[] voidArray = null;

    DigestBase shaDigest;
    try
    {
      shaDigest = DigestBase.getInstance (
                                 StandardAlgorithmIds.hmacSha256Identifier);
    }
    catch (AlgorithmException ex)
    {
      throw new RuntimeException ("SHA1 class not found. " + ex.toString ());
    }

    // commence loop until primes found
    while (true)
    {
      if (seedIndex != 0)
        rand.nextBytes (seedPrimeBytes);
      else
        seedIndex = 1;

      // The working copy is incremented, so seedPrimeBytes still holds the seed returned with the
      // parameters.
      System.arraycopy (seedPrimeBytes, 0, tempSeed, 0, 20);

      // calculate U0 into shaArray0
      shaDigest.reset ();
      shaDigest.update (tempSeed);
      shaDigest.computeDigest ();
      // U = H(seed) XOR H(seed+1), combined in shaArray0.
      System.arraycopy (shaDigest.digest, 0, shaArray0, 0, 20);

      // This treats tempSeed as a 20-byte big-endian counter and adds one. A byte that wraps from
      // 0xFF to 0x00 carries into the byte before it.
      for (int count = 19; count >= 0; count--)
      {
        tempSeed[count] = (byte)((tempSeed[count] & 0xff) + 1);

        if (tempSeed[count] != 0)
          break;
      }

      shaDigest.reset ();
      shaDigest.update (tempSeed);
      shaDigest.computeDigest ();

      for (int count = 0; count < 20; count++)
        shaArray0[count] ^= shaDigest.digest[count];

      // Q = U0 with leading and trailing bits set
      shaArray0[0] |= 0x80;
      // With the top and low bits set, q is exactly 160 bits and odd before the primality test.
      shaArray0[19] |= 0x01;

      // arrayq = q value to check for primality
      BigInteger arrayq = new BigInteger (1, shaArray0);

      // check Q for primality
      if (PrimeChecker.isProbablePrime (arrayq, 100, rand))
      {
        // gen large number P using W0 through Wn
        // to check for primality
        int counter;

        // Up to 4096 candidate p values are tried per q. If all fail, a new seed and a new q are
        // drawn.
        for (counter = 0; counter < 4096; counter++)
        {
          // The counter in tempSeed keeps advancing across blocks and candidates, so every block
          // hashes a fresh value. The last block of V is filled first.
          for (int count = V.length - 20; count >= 0; count -= 20)
          {
            for (int index = 19; index >= 0; index--)
            {
              tempSeed[index] = (byte)((tempSeed[index] & 0xff) + 1);

              if (tempSeed[index] != 0)
                break;
            }

            shaDigest.reset ();
            shaDigest.update (tempSeed);
            shaDigest.computeDigest ();
            System.arraycopy (shaDigest.digest, 0, V, count, 20);
          }

          BigInteger bigV = new BigInteger (1, V);
          BigInteger arrayp = bigV.and (bigmask);
          BigInteger arrayd = arrayq.shiftLeft (1);
          // X = (V mod 2^(modLen-1)) + 2^(modLen-1), so X has exactly modLen bits.
          arrayp = arrayp.add (big2m1);

          // make p congruent to 1 modulo 2q
          BigInteger remp = arrayp.mod (arrayd);
          // p = X - (X mod 2q) + 1 makes p congruent to 1 mod 2q. Example: X = 100 and q = 7 give
          // 100 mod 14 = 2 and p = 99, and 98 = 14*7.
          p = arrayp.subtract (remp).add (big1);

          // is p large enough and prime?
          if (  p.compareTo (big2m1) >= 0
            &&  PrimeChecker.isProbablePrime (p, 100, rand)
             )
          {
            break;
          }

          // Clearing p marks a failed candidate, so a run that ends without a prime falls through
          // to a new seed.
          p = null;
        }

        if (p != null)
        {
          // The division is exact because q divides p-1 by construction.
          BigInteger bigexp = p.subtract (big1).divide (arrayq);
          BigInteger base = BigInteger.valueOf (2);

          p.bitLength ();

          // find a generator g = base^((p-1)/q) mod p that is not 1
          while (true)
          {
            // Any result other than 1 has order q. Bases are tried from 2 upward until one
            // qualifies.
            BigInteger gofp = base.modPow (bigexp, p);

            if (gofp.compareTo (big1) != 0)
              return new DSAParameters (p, arrayq, gofp, seedPrimeBytes, counter);

            base = base.add (big1);
          }
        }
      }
    }
  }
}
