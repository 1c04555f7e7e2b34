package com.bribeto.crypto;

/**
 * Sha512 - Implementation of SHA-512.
 */
public class Sha512 extends LunaDigest
{
    public Sha512()
    {
        // SHA-512 mechanism
        super(0x270L);
    }

    protected int engineGetDigestLength()
    {
        // 512 bits is 64 bytes. LunaDigest rejects output buffers shorter than this.
        return 64;
    }
}
