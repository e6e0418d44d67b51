/*
 * Holds one connection's per-direction record state: both randoms, MAC keys, cipher keys, IVs and
 * a sequence counter for each direction. setKeys fills the read and write slots by role, the
 * increment and reset methods drive the counters, and clear wipes the key material.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.EncodedKey;
import com.ixvetro.utils.ByteUtil;

/**
 * HashContext: Internal class for holding hash algorithms and state
 */
public final class HashContext
{
    /**
     * Random values of the peer and of this side; clear wipes each one that is set.
     */
    public Random2 peerRandom;
    public Random2 localRandom;
    public EncodedKey writeMacKey;
    public EncodedKey readMacKey;
    public EncodedKey readKey;
    public EncodedKey writeKey;

    public byte[] readIv;
    public byte[] writeIv;

    /**
     * Counters start at zero and are advanced once per record by the increment methods, staying
     * within 0 to Long.MAX_VALUE - 1.
     */
    public long readSequence;
    public long writeSequence;

    public void incrementReadSequence()
    {
        readSequence++;
        // From Long.MAX_VALUE - 1 the increment reaches Long.MAX_VALUE, which passes this test and
        // wraps to 0, so the counter never holds Long.MAX_VALUE.
        if (readSequence > (Long.MAX_VALUE - 1)) {
            readSequence = 0;
        }
    }

    public void incrementWriteSequence()
    {
        writeSequence++;
        if (writeSequence > (Long.MAX_VALUE - 1)) {
            writeSequence = 0;
        }
    }

    public void resetReadSequence()
    {
        readSequence = 0;
    }

    public void resetWriteSequence()
    {
        writeSequence = 0;
    }

    /**
     * Copies the keys from the calculator: this side's MAC key, cipher key and IV to the write
     * fields, the peer's to the read fields.
     */
    public void setKeys(KeyCalculator keys)
    {
        // A client writes with client-side material and reads with the server's; the else branch
        // mirrors this for a server, so the two ends pair up.
        if (keys.isClient()) {
            writeMacKey = keys.getClientMacKey();
            readMacKey = keys.getServerMacKey();
            readKey = keys.getServerKey();
            writeKey = keys.getClientKey();
            readIv = keys.getServerIv();
            writeIv = keys.getClientIv();
        } else {
            writeMacKey = keys.getServerMacKey();
            readMacKey = keys.getClientMacKey();
            readKey = keys.getClientKey();
            writeKey = keys.getServerKey();
            readIv = keys.getClientIv();
            writeIv = keys.getServerIv();
        }
    }

    /**
     * Clears the engines, keys and MAC secrets.
     */
    public void clear()
    {
        if (peerRandom != null) {
            peerRandom.clear();
        }

        if (localRandom != null) {
            localRandom.clear();
        }

        if (writeMacKey != null) {
            writeMacKey.clear();
        }

        if (readMacKey != null) {
            readMacKey.clear();
        }

        if (readKey != null) {
            readKey.clear();
        }

        if (writeKey != null) {
            writeKey.clear();
        }

        ByteUtil.fill(readIv, (byte)0);
        ByteUtil.fill(writeIv, (byte)0);
    }

}
