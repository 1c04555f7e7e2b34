package com.bribeto.crypto;

/**
 * Sha256 - Implementation of SHA-256.
 */
public class Sha256 extends LunaDigest
{
    public Sha256()
    {
        // SHA-256 mechanism
        super(0x250L);
    }

    protected int engineGetDigestLength()
    {
        // 256 bits is 32 bytes. LunaDigest rejects output buffers shorter than this.
        return 32;
    }
}
