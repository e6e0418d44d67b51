package com.ixvetro.crypto;

/**
A DigestRandom set up with a fixed algorithm identifier and, optionally, the default seeding.
*/

public class DefaultCipher extends DigestRandom
{
	public DefaultCipher() {
		this(true);
	}

	public DefaultCipher(boolean isDefaultAccepted) {
	super();
	// Seeding from this identifier always happens first.
	setAlgorithm(StandardAlgorithmIds.hmacSha384Identifier);
	if (isDefaultAccepted) {
	    // Default seeding is added only when requested.
	    seedFromDefault();
		}
	}
	}
