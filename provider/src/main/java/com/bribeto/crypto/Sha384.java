package com.bribeto.crypto;

/**
 * Sha384 - Implementation of SHA-384.
 */
public class Sha384 extends LunaDigest
{
    public Sha384()
    {
        // SHA-384 mechanism
        super(0x260L);
    }

    protected int engineGetDigestLength()
    {
        // 384 bits is 48 bytes. LunaDigest rejects output buffers shorter than this.
        return 48;
    }
}
