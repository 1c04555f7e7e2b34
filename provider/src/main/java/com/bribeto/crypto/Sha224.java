package com.bribeto.crypto;

/**
 * Sha224 - Implementation of SHA224.
 */
public class Sha224 extends LunaDigest
{
    public Sha224()
    {
        // vendor-defined SHA-224 mechanism
        super(2147483922L);
    }

    protected int engineGetDigestLength()
    {
        // 224 bits is 28 bytes. LunaDigest rejects output buffers shorter than this.
        return 28;
    }
}
