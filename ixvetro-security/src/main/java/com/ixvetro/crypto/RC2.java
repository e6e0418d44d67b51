/*
 * Implements the RC2 block cipher on 8-byte blocks read as four little-endian 16-bit words, driven
 * by a 64-word key schedule. Setup runs in a fixed order: initFromParams reads the effective key
 * bits and IV from an RC2 algorithm identifier, the key is stored through the superclass, and
 * expandKey turns it into expandedKey using the effective bit count and the SBOX table.
 * encryptBlock and decryptBlock only read expandedKey. For that reason every change of key or
 * effective bit count re-runs expandKey and then clears the current operation. reset zeroes the
 * schedule.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.ByteUtil;

public final class RC2 extends BlockCipher {

	public RC2() {
		super(8);
		blockSize = 1;
	}
	/**
	 * Requires an EncodedKey; any other key type is rejected with CryptoArgumentException before
	 * anything changes. Order matters here. initFromParams fixes effectiveKeyBits first, and
	 * expandKey reads both that count and the key in initialState, so expansion must follow
	 * super.setParams. On success the state becomes READY.
	 */
	public void init(AlgorithmIdentifier id, KeyObject ko) 
	throws AlgorithmException, CryptoArgumentException {
		if (! (ko instanceof EncodedKey))
			throw new CryptoArgumentException("The key is not an instance of SymmetricKey");
		if (ko == null)
			throw new CryptoArgumentException("Key cannot be null");
		initFromParams(id); // also sets up the IV
		super.setParams((EncodedKey)ko);
		// Expands the key now held in initialState; initFromParams could only have expanded
		// whatever key was stored before this call.
		expandKey((EncodedKey)initialState);
		clearOperation();
		algorithmParams = null;
		state = CipherState.READY;
	}

	/**
	 * Only the RC2-CBC object identifier is accepted; any other OID throws AlgorithmException.
	 * Both effective-key fields are cleared first, so a count left from an earlier call does not
	 * carry over when the new parameters omit one. A plain AlgorithmIdentifier with the right OID
	 * is rewrapped as RC2AlgorithmIdentifier so that iv and effectiveKeyBits can be read from it.
	 */
	private void initFromParams(AlgorithmIdentifier id) throws AlgorithmException {
		effectiveKeyBitsSpecified = false;
		effectiveKeyBits = 0;
		if (id.oid.equals(StandardAlgorithmIds.rc2CbcIdentifier.oid)) {
			RC2AlgorithmIdentifier rc2id = null;
			if (! (id instanceof RC2AlgorithmIdentifier)) {
				rc2id = new RC2AlgorithmIdentifier(id.oid, id.parameters);
			} else {
				rc2id = (RC2AlgorithmIdentifier)id;
			}
			byte[] testIv = rc2id.iv;
			int keyLen = rc2id.effectiveKeyBits;
			// A positive count goes through setEffectiveKeyBits, which checks the 0..1024 range
			// and re-expands any stored key. Zero or less leaves the count unspecified, so a
			// stored key is re-expanded using its own length in bits.
			if (keyLen > 0) {
				setEffectiveKeyBits(keyLen);
			} else {
				// don't complain about no key length; may assign
				// one later
				if (initialState != null) {
					try {
						expandKey((EncodedKey)initialState);
					} catch (CryptoArgumentException e) {
						throw new AlgorithmException(e.getMessage());
					}
				}
			}
			// With no IV in the parameters, a fresh IV of blockSize2 bytes is drawn from the
			// random source returned by getParams().
			if (testIv == null) {
				testIv = new byte[blockSize2];
				getParams().nextBytes(testIv);
			}
			// Failures from setIV, like those from key expansion above, are rethrown as
			// AlgorithmException.
			try {
				setIV(testIv);
			} catch (CipherException ce) {
				throw new AlgorithmException(ce.toString());
			}
		} else { // bad parameter
			throw new AlgorithmException("Unknown AlgorithmIdentifier "+ 
				id +" for RC2");
		}
		// PARAMS_SET is reached only on the RC2-CBC path; init later moves the state on to READY.
		state = CipherState.PARAMS_SET;
	}
	/*
	 * Expands the key into the 64-word RC2 key schedule,
	 * limited to the effective key bits.
	 */
	private void expandKey(EncodedKey key) 
	throws CryptoArgumentException {
		// At most the first 128 key bytes are used, and an empty key is rejected. Unless a count
		// was set explicitly, the effective bits default to the used key length; for example, a
		// 16-byte key gives 128 bits.
		int keyLen = 
			Math.min(key.keyData.length, 128);
		if (keyLen < 1) {
			throw new CryptoArgumentException("Invalid RC2 key.");
		}
		if (! effectiveKeyBitsSpecified) {
			effectiveKeyBits = keyLen * 8;
		}
		// T is the number of bytes needed to hold effectiveKeyBits, and TM masks off the unused
		// high bits of the last of them. For example, 40 bits gives T = 5 and TM = 255 >> 0 = 255,
		// while 63 bits gives T = 8 and TM = 255 >> 1 = 127. The count reaching here is always
		// 1..1024, so T stays within 1..128.
		int T = (effectiveKeyBits + 7)/8;
		int TM = 255 >> (8*T - effectiveKeyBits);
		int L = 128;
		byte[] exKey = new byte[L];
		System.arraycopy(key.keyData, 0, exKey, 0, keyLen);
		// Fills the buffer up to 128 bytes. Each new byte is the SBOX entry for the sum, modulo
		// 256, of the byte before it and the byte keyLen places back. A 128-byte key skips this
		// loop.
		for (int i = keyLen; i < L; i++) {
			exKey[i] = SBOX[(0xff & (exKey[i-1] + exKey[i - keyLen]))];
		}
		// With k = 128 - T, the byte at k is masked with TM and replaced through SBOX. Then every
		// byte below k is rewritten from right to left, each from its right neighbour XOR the byte
		// T places further on. With T = 128, k is 0 and only the masking step runs.
		int k = L - T;
		exKey[k] = SBOX[(0xff & exKey[k]) & TM];
		for (int i = k - 1; i >= 0; i--) {
			exKey[i] = SBOX[0xff & (exKey[i + 1] ^ exKey[i+ T])];
		}
		// Packs the 128 bytes into 64 little-endian words: word j takes byte 2j as its low half
		// and byte 2j+1 as its high half, so bytes 0x34, 0x12 give 0x1234. The short cast discards
		// the sign extension of b1.
		this.expandedKey = new short[L/2]; 
		for (int i = 0; i < L; i += 2) {
			int b1 =  exKey[i+1];
			int b0 =  exKey[i] & 0xff;
			expandedKey[i/2] = (short)((b1 << 8) | b0);
		}
	}
	/**
	 * Inverts encryptBlock on the 8 bytes at offset and writes 8 bytes at outpos. The input and
	 * output arrays may be the same, because all input is read into registers before any output is
	 * written.
	 */
	protected void decryptBlock(byte[] b, int offset, byte[] output_buffer, int outpos) throws CipherException {
		int i = offset;
		// Each word is read low byte first; the low byte is masked so that sign extension cannot
		// set the high bits.
		short R0 = (short)(0xff&b[i++]);
		R0 |= (short)(b[i++] << 8);
		short R1 = (short)(0xff&b[i++]);
		R1 |= (short)(b[i++] << 8);
		short R2 = (short)(0xff&b[i++]);
		R2 |= (short)(b[i++] << 8);
		short R3 = (short)(0xff&b[i++]);
		R3 |= (short)(b[i++] << 8);
		// Walks the key words from 63 down to 0, four per pass, over 16 passes. At the start of
		// the passes where i is 43 and 19, the mashing that encryptBlock applied after words 43
		// and 19 is undone first. This runs in reverse register order, R3 before R0, so each
		// subtraction uses the same index value as the matching addition.
		for (i = 63; i >= 0; ) {
			// reverse mashing round before key words 19 and 43
			boolean Rmix =
			(i == 19) | (i == 43);
			if (Rmix) {
				R3 -= expandedKey[R2 & 63];
				R2 -= expandedKey[R1 & 63];
				R1 -= expandedKey[R0 & 63];
				R0 -= expandedKey[R3 & 63];
			}
			// Each step undoes one mixing step. It rotates right by the amount encryptBlock
			// rotated left (5, 3, 2 and 1 for R3 down to R0), then subtracts the same two logic
			// terms and key word, taken from registers that still hold the values encryption used.
			R3 = (short)(
			ByteUtil.rotateRight(R3, 5)
			-(R0 & ~R2) - (R1 & R2)
			-expandedKey[i--]);
			R2 = (short)(
			ByteUtil.rotateRight(R2, 3)
			-(R3 & ~R1)-(R0 & R1)
			-expandedKey[i--]);
			R1 = (short)(
			ByteUtil.rotateRight(R1, 2)
			-(R2 & ~R0)-(R3 & R0)
			-expandedKey[i--]);
			R0 = (short)(
			ByteUtil.rotateRight(R0, 1)
			-(R1 & ~R3)-(R2 & R3)
			-expandedKey[i--]);
		}
		// Writes the words back little-endian, low byte first.
		i = outpos;
		output_buffer[i++] = (byte)R0; output_buffer[i++] = (byte)(R0>>>8);
		output_buffer[i++] = (byte)R1; output_buffer[i++] = (byte)(R1>>>8);
		output_buffer[i++] = (byte)R2; output_buffer[i++] = (byte)(R2>>>8);
		output_buffer[i++] = (byte)R3; output_buffer[i++] = (byte)(R3>>>8);
	}
	/**
	 * Encrypts the 8 bytes at offset into 8 bytes at outpos with 16 passes of four mixing steps,
	 * using one key word per step. Like decryptBlock, it reads all input before writing, so
	 * in-place use works.
	 */
	protected void encryptBlock(byte[] b, int offset, byte[] output_buffer, int outpos) throws CipherException {
		int i = offset;
		short R0 = (short)(0xff&b[i++]);
		R0 |= (short)(b[i++] << 8);
		short R1 = (short)(0xff&b[i++]);
		R1 |= (short)(b[i++] << 8);
		short R2 = (short)(0xff&b[i++]);
		R2 |= (short)(b[i++] << 8);
		short R3 = (short)(0xff&b[i++]);
		R3 |= (short)(b[i++] << 8);
		i = 0;
		// Each step adds two terms selected by the other registers, plus the next key word, then
		// rotates left by 1, 2, 3 or 5; the result is cast back to short.
		for (i = 0; i < 64;) {
			R0 = 
			((short)
			ByteUtil.rotateLeft(R0 +
			(R1 & ~R3) +
			(R2 & R3) +
			expandedKey[i++], 1
			));
			R1 = 
			((short)
			ByteUtil.rotateLeft(R1 +
			(R2 &~ R0) +
			(R3 & R0) +
			expandedKey[i++], 2
			));
			R2 = 
			((short)
			ByteUtil.rotateLeft(R2 +
			(R3 &~ R1) +
			(R0 & R1) +
			expandedKey[i++], 3
			));
			R3 = 
			((short)
			ByteUtil.rotateLeft(R3 +
			(R0 &~ R2) +
			(R1 & R2) +
			expandedKey[i++], 5
			));
			// mashing round after key words 19 and 43
			boolean Rmix =
			(i == 20) | (i == 44);
			// i has already been advanced, so 20 and 44 fall after the 5th and 11th passes. R0
			// adds expandedKey[R3 & 63], then R1 uses the new R0, R2 the new R1 and R3 the new R2.
			// The & 63 keeps every index inside the 64-word schedule.
			if (Rmix) {
				R0 += expandedKey[R3 & 63];
				R1 += expandedKey[R0 & 63];
				R2 += expandedKey[R1 & 63];
				R3 += expandedKey[R2 & 63];
			}
		}
		i = outpos;
		output_buffer[i++] = (byte)R0; output_buffer[i++] = (byte)(R0>>>8);
		output_buffer[i++] = (byte)R1; output_buffer[i++] = (byte)(R1>>>8);
		output_buffer[i++] = (byte)R2; output_buffer[i++] = (byte)(R2>>>8);
		output_buffer[i++] = (byte)R3; output_buffer[i++] = (byte)(R3>>>8);
	}	
	/**
	 * Zeroes the old key schedule after the superclass reset; init or setParams must run again to
	 * rebuild it.
	 */
	public void reset() {
		super.reset();
		ByteUtil.fill(expandedKey, (short)0);
	}
	public String toString() {
		return "(RC2){"+
			"effectiveKeyLength_specified="+
			effectiveKeyBitsSpecified+
			", effectiveKeyLength="+effectiveKeyBits+
			"}";
	}
	// ==STATIC VARIABLES=====================
	private static final byte[] SBOX = new byte[256];
	static {
		// A 256-entry substitution table read only by expandKey, always indexed by values masked
		// to 0..255.
		SBOX[0] = (byte)0xd9; /* 217 */
		SBOX[1] = (byte)0x78; /* 120 */
		SBOX[2] = (byte)0xf9; /*  249 */
		SBOX[3] = (byte)0xc4; /*  196 */
		SBOX[4] = (byte)0x19; /*  025 */
		SBOX[5] = (byte)0xdd; /*  221 */
		SBOX[6] = (byte)0xb5; /*  181 */
		SBOX[7] = (byte)0xed; /*  237 */
		SBOX[8] = (byte)0x28; /*  040 */
		SBOX[9] = (byte)0xe9; /*  233 */
		SBOX[10] = (byte)0xfd; /*  253 */
		SBOX[11] = (byte)0x79; /*  121 */
		SBOX[12] = (byte)0x4a; /*  74 */
		SBOX[13] = (byte)0xa0; /*  160 */
		SBOX[14] = (byte)0xd8; /*  216 */
		SBOX[15] = (byte)0x9d; /*  157 */
		SBOX[16] = (byte)0xc6; /*  198 */
		SBOX[17] = (byte)0x7e; /*  126 */
		SBOX[18] = (byte)0x37; /*  55 */
		SBOX[19] = (byte)0x83; /*  131 */
		SBOX[20] = (byte)0x2b; /*  43 */
		SBOX[21] = (byte)0x76; /*  118 */
		SBOX[22] = (byte)0x53; /*  83 */
		SBOX[23] = (byte)0x8e; /*  142 */
		SBOX[24] = (byte)0x62; /*  98 */
		SBOX[25] = (byte)0x4c; /*  76 */
		SBOX[26] = (byte)0x64; /*  100 */
		SBOX[27] = (byte)0x88; /*  136 */
		SBOX[28] = (byte)0x44; /*  68 */
		SBOX[29] = (byte)0x8b; /*  139 */
		SBOX[30] = (byte)0xfb; /*  251 */
		SBOX[31] = (byte)0xa2; /*  162 */
		SBOX[32] = (byte)0x17; /*  023 */
		SBOX[33] = (byte)0x9a; /*  154 */
		SBOX[34] = (byte)0x59; /*  89 */
		SBOX[35] = (byte)0xf5; /*  245 */
		SBOX[36] = (byte)0x87; /*  135 */
		SBOX[37] = (byte)0xb3; /*  179 */
		SBOX[38] = (byte)0x4f; /*  79 */
		SBOX[39] = (byte)0x13; /*  019 */
		SBOX[40] = (byte)0x61; /*  97 */
		SBOX[41] = (byte)0x45; /*  069 */
		SBOX[42] = (byte)0x6d; /*  109 */
		SBOX[43] = (byte)0x8d; /*  141 */
		SBOX[44] = (byte)0x09; /*  009 */
		SBOX[45] = (byte)0x81; /* 129 */
		SBOX[46] = (byte)0x7d; /* 125 */
		SBOX[47] = (byte)0x32; /* 50 */
		SBOX[48] = (byte)0xbd; /* 189 */
		SBOX[49] = (byte)0x8f; /* 143 */
		SBOX[50] = (byte)0x40; /* 64 */
		SBOX[51] = (byte)0xeb; /* 235 */
		SBOX[52] = (byte)0x86; /* 134 */
		SBOX[53] = (byte)0xb7; /* 183 */
		SBOX[54] = (byte)0x7b; /* 123 */
		SBOX[55] = (byte)0x0b; /* 11 */
		SBOX[56] = (byte)0xf0; /* 240 */
		SBOX[57] = (byte)0x95; /* 149 */
		SBOX[58] = (byte)0x21; /* 033 */
		SBOX[59] = (byte)0x22; /* 34 */
		SBOX[60] = (byte)0x5c; /* 92 */
		SBOX[61] = (byte)0x6b; /* 107 */
		SBOX[62] = (byte)0x4e; /* 78 */
		SBOX[63] = (byte)0x82; /* 130 */
		SBOX[64] = (byte)0x54; /* 84 */
		SBOX[65] = (byte)0xd6; /* 214 */
		SBOX[66] = (byte)0x65; /* 101 */
		SBOX[67] = (byte)0x93; /* 147 */
		SBOX[68] = (byte)0xce; /* 206 */
		SBOX[69] = (byte)0x60; /* (byte)96 */
		SBOX[70] = (byte)0xb2; /* 178 */
		SBOX[71] = (byte)0x1c; /*  028 */
		SBOX[72] = (byte)0x73; /*  115 */
		SBOX[73] = (byte)0x56; /*  86 */
		SBOX[74] = (byte)0xc0; /*  192 */
		SBOX[75] = (byte)0x14; /*  020 */
		SBOX[76] = (byte)0xa7; /*  167 */
		SBOX[77] = (byte)0x8c; /*  140 */
		SBOX[78] = (byte)0xf1; /*  241 */
		SBOX[79] = (byte)0xdc; /*  220 */
		SBOX[80] = (byte)0x12; /*  018 */
		SBOX[81] = (byte)0x75; /*  117 */
		SBOX[82] = (byte)0xca; /*  202 */
		SBOX[83] = (byte)0x1f; /*  31 */
		SBOX[84] = (byte)0x3b; /*  59 */
		SBOX[85] = (byte)0xbe; /*  190 */
		SBOX[86] = (byte)0xe4; /*  228 */
		SBOX[87] = (byte)0xd1; /*  209 */
		SBOX[88] = (byte)0x42; /*  66 */
		SBOX[89] = (byte)0x3d; /*  61 */
		SBOX[90] = (byte)0xd4; /*  212 */
		SBOX[91] = (byte)0x30; /*  48 */
		SBOX[92] = (byte)0xa3; /*  163 */
		SBOX[93] = (byte)0x3c; /* (byte)60 */
		SBOX[94] = (byte)0xb6; /*  182 */
		SBOX[95] = (byte)0x26; /*  38 */
		SBOX[96] = (byte)0x6f; /*  111 */
		SBOX[97] = (byte)0xbf; /*  191 */
		SBOX[98] = (byte)0x0e; /*  14 */
		SBOX[99] = (byte)0xda; /*  218 */
		SBOX[100] = (byte)0x46; /*  70 */
		SBOX[101] = (byte)0x69; /*  105 */
		SBOX[102] = (byte)0x07; /*  7 */
		SBOX[103] = (byte)0x57; /*  87 */
		SBOX[104] = (byte)0x27; /*  39 */
		SBOX[105] = (byte)0xf2; /*  242 */
		SBOX[106] = (byte)0x1d; /*  29 */
		SBOX[107] = (byte)0x9b; /* (byte)155 */
		SBOX[108] = (byte)0xbc; /*  188 */
		SBOX[109] = (byte)0x94; /*  148 */
		SBOX[110] = (byte)0x43; /*  67 */
		SBOX[111] = (byte)0x03; /*  3 */
		SBOX[112] = (byte)0xf8; /*  248 */
		SBOX[113] = (byte)0x11; /*  17 */
		SBOX[114] = (byte)0xc7; /*  199 */
		SBOX[115] = (byte)0xf6; /*  246 */
		SBOX[116] = (byte)0x90; /* (byte)144 */
		SBOX[117] = (byte)0xef; /*  239 */
		SBOX[118] = (byte)0x3e; /*  62 */
		SBOX[119] = (byte)0xe7; /* (byte)231 */
		SBOX[120] = (byte)0x06; /*  6 */
		SBOX[121] = (byte)0xc3; /*  195 */
		SBOX[122] = (byte)0xd5; /* (byte)213 */
		SBOX[123] = (byte)0x2f; /*  47 */
		SBOX[124] = (byte)0xc8; /* (byte)200 */
		SBOX[125] = (byte)0x66; /*  102 */
		SBOX[126] = (byte)0x1e; /*  030 */
		SBOX[127] = (byte)0xd7; /* (byte)215 */
		SBOX[128] = (byte)0x08; /*  8 */
		SBOX[129] = (byte)0xe8; /* (byte)232 */
		SBOX[130] = (byte)0xea; /* (byte)234 */
		SBOX[131] = (byte)0xde; /* (byte)222 */
		SBOX[132] = (byte)0x80; /* (byte)128 */
		SBOX[133] = (byte)0x52; /*  82 */
		SBOX[134] = (byte)0xee; /* (byte)238 */
		SBOX[135] = (byte)0xf7; /* (byte)247 */
		SBOX[136] = (byte)0x84; /* (byte)132 */
		SBOX[137] = (byte)0xaa; /* (byte)170 */
		SBOX[138] = (byte)0x72; /* 114 */
		SBOX[139] = (byte)0xac; /*  172 */
		SBOX[140] = (byte)0x35; /*  53 */
		SBOX[141] = (byte)0x4d; /*  77 */
		SBOX[142] = (byte)0x6a; /*  106 */
		SBOX[143] = (byte)0x2a; /* (byte)42 */
		SBOX[144] = (byte)0x96; /* (byte)150 */
		SBOX[145] = (byte)0x1a; /* (byte)26 */
		SBOX[146] = (byte)0xd2; /* (byte)210 */
		SBOX[147] = (byte)0x71; /*  113 */
		SBOX[148] = (byte)0x5a; /* (byte)90 */
		SBOX[149] = (byte)0x15; /* (byte)21 */
		SBOX[150] = (byte)0x49; /* (byte)73 */
		SBOX[151] = (byte)0x74; /* (byte)116 */
		SBOX[152] = (byte)0x4b; /* (byte)75 */
		SBOX[153] = (byte)0x9f; /* (byte)159 */
		SBOX[154] = (byte)0xd0; /* (byte)208 */
		SBOX[155] = (byte)0x5e; /* (byte)94 */
		SBOX[156] = (byte)0x04; /*  4 */
		SBOX[157] = (byte)0x18; /*  24 */
		SBOX[158] = (byte)0xa4; /* (byte)164 */
		SBOX[159] = (byte)0xec; /* (byte)236 */
		SBOX[160] = (byte)0xc2; /* (byte)194 */
		SBOX[161] = (byte)0xe0; /* (byte)224 */
		SBOX[162] = (byte)0x41; /*  65 */
		SBOX[163] = (byte)0x6e; /*  110 */
		SBOX[164] = (byte)0x0f; /* 015 */
		SBOX[165] = (byte)0x51; /* (byte)81 */
		SBOX[166] = (byte)0xcb; /* (byte)203 */
		SBOX[167] = (byte)0xcc; /* (byte)204 */
		SBOX[168] = (byte)0x24; /*  36 */
		SBOX[169] = (byte)0x91; /*  145 */
		SBOX[170] = (byte)0xaf; /*  175 */
		SBOX[171] = (byte)0x50; /*  80 */
		SBOX[172] = (byte)0xa1; /*  161 */
		SBOX[173] = (byte)0xf4; /*  244 */
		SBOX[174] = (byte)0x70; /*  112 */
		SBOX[175] = (byte)0x39; /*  57 */
		SBOX[176] = (byte)    0x99; /*  153 */
		SBOX[177] = (byte)0x7c; /* 124 */
		SBOX[178] = (byte)0x3a; /* 58 */
		SBOX[179] = (byte)0x85; /*  133 */
		SBOX[180] = (byte)0x23; /* 35 */
		SBOX[181] = (byte)0xb8; /*  184 */
		SBOX[182] = (byte)0xb4; /*  180 */
		SBOX[183] = (byte)0x7a; /*  122 */
		SBOX[184] = (byte)0xfc; /*  252 */
		SBOX[185] = (byte)0x02; /*  2 */
		SBOX[186] = (byte)0x36; /*  54 */
		SBOX[187] = (byte)0x5b; /*  91 */
		SBOX[188] = (byte)0x25; /*  37 */
		SBOX[189] = (byte)0x55; /*  85 */
		SBOX[190] = (byte)0x97; /*  151 */
		SBOX[191] = (byte)0x31; /*  49 */
		SBOX[192] = (byte)0x2d; /*  45 */
		SBOX[193] = (byte)0x5d; /*  93 */
		SBOX[194] = (byte)0xfa; /*  250 */
		SBOX[195] = (byte)0x98; /*  152 */
		SBOX[196] = (byte)0xe3; /*  227 */
		SBOX[197] = (byte)0x8a; /*  138 */
		SBOX[198] = (byte)0x92; /* (byte)146 */
		SBOX[199] = (byte)0xae; /* (byte)174 */
		SBOX[200] = (byte)0x05; /*  5 */
		SBOX[201] = (byte)0xdf; /*  223 */
		SBOX[202] = (byte)0x29; /*  41 */
		SBOX[203] = (byte)0x10; /*  016 */
		SBOX[204] = (byte)0x67; /*  103 */
		SBOX[205] = (byte)0x6c; /*  108 */
		SBOX[206] = (byte)0xba; /*  186 */
		SBOX[207] = (byte)0xc9; /*  201 */
		SBOX[208] = (byte)0xd3; /* (byte)211 */
		/* SBOX[209] stays 0 */
		SBOX[210] = (byte)0xe6; /* (byte)230 */
		SBOX[211] = (byte)0xcf; /*  207 */
		SBOX[212] = (byte)0xe1; /*  225 */
		SBOX[213] = (byte)0x9e; /*  158 */
		SBOX[214] = (byte)0xa8; /* (byte)168 */
		SBOX[215] = (byte)0x2c; /*  044 */
		SBOX[216] = (byte)0x63; /* 99 */
		SBOX[217] = (byte)0x16; /* 22 */
		SBOX[218] = (byte)0x01; /* 1 */
		SBOX[219] = (byte)0x3f; /* (byte)63 */
		SBOX[220] = (byte)0x58; /* (byte)88 */
		SBOX[221] = (byte)0xe2; /* (byte)226 */
		SBOX[222] = (byte)0x89; /* (byte)137 */
		SBOX[223] = (byte)0xa9; /* (byte)169 */
		SBOX[224] = (byte)0x0d; /* 13 */
		SBOX[225] = (byte)0x38; /*  056 */
		SBOX[226] = (byte)0x34; /*  52 */
		SBOX[227] = (byte)0x1b; /* 27 */
		SBOX[228] = (byte)0xab; /* (byte)171 */
		SBOX[229] = (byte)0x33; /*  51 */
		SBOX[230] = (byte)0xff; /*  255 */
		SBOX[231] = (byte)0xb0; /*  176 */
		SBOX[232] = (byte)0xbb; /*  187 */
		SBOX[233] = (byte)0x48; /*  72 */
		SBOX[234] = (byte)0x0c; /*  12 */
		SBOX[235] = (byte)0x5f; /*  95 */
		SBOX[236] = (byte)0xb9; /*  185 */
		SBOX[237] = (byte)0xb1; /*  177 */
		SBOX[238] = (byte)0xcd; /*  205 */
		SBOX[239] = (byte)0x2e; /*  46 */
		SBOX[240] = (byte)0xc5; /*  197 */
		SBOX[241] = (byte)0xf3; /*  243 */
		SBOX[242] = (byte)0xdb; /*  219 */
		SBOX[243] = (byte)0x47; /*  71 */
		SBOX[244] = (byte)0xe5; /*  229 */
		SBOX[245] = (byte)0xa5; /*  165 */
		SBOX[246] = (byte)0x9c; /*  156 */
		SBOX[247] = (byte)0x77; /*  119 */
		SBOX[248] = (byte)0x0a; /*  10 */
		SBOX[249] = (byte)0xa6; /*  166 */
		SBOX[250] = (byte)0x20; /*  32 */
		SBOX[251] = (byte)0x68; /*  104 */
		SBOX[252] = (byte)0xfe; /*  254 */
		SBOX[253] = (byte)0x7f; /*  127 */
		SBOX[254] = (byte)0xc1; /*  193 */
		SBOX[255] = (byte)0xad; /*  173 */
	};
	/**
	 * False means expandKey derives effectiveKeyBits from the key length; it becomes true only
	 * through setEffectiveKeyBits with a positive count.
	 */
	private boolean effectiveKeyBitsSpecified = false;
	private int effectiveKeyBits;
	/**
	 * The 64-word schedule built by expandKey and read by both block methods; it stays null until
	 * a key is first expanded.
	 */
	private short[] expandedKey;
	/**
	 * Applies parameters without a key: the effective bits and IV take effect, and any already
	 * stored key is re-expanded with them.
	 */
	public void init(AlgorithmIdentifier id) throws AlgorithmException {
		this.initFromParams(id);
	}
	/**
	 * Accepts 0..1024, where 0 returns to the key-length default. Anything else throws
	 * IllegalArgumentException, as does an invalid stored key. Any stored key is re-expanded at
	 * once, and clearOperation and resetChain then run so later blocks start under the new
	 * schedule.
	 */
	public void setEffectiveKeyBits(int num_bits) {
		if (num_bits < 0 || num_bits > 1024)
			throw new IllegalArgumentException("Length out of range");
		effectiveKeyBits = num_bits;
		if (effectiveKeyBits == 0) {
			effectiveKeyBitsSpecified = false;
		} else {
			effectiveKeyBitsSpecified = true;
		}
		try {
			if (initialState != null) {
				expandKey((EncodedKey)initialState);
			}
		} catch (CryptoArgumentException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		clearOperation();
		resetChain();
	}
	/**
	 * Stores the key through the superclass, then rebuilds the schedule with the current
	 * effective-bit setting and clears the operation and chain state; the cipher state is left as
	 * it was.
	 */
	public void setParams(EncodedKey key) 
	throws CryptoArgumentException {
		super.setParams(key);
		expandKey(((EncodedKey)initialState));
		clearOperation();
		resetChain();
	}
}
