package com.bribeto.crypto;

/**
 * SHA - Implementation of SHA-1.
 */
public class SHA extends LunaDigest
{
    public SHA()
    {
        // SHA-1 mechanism
        super(0x220L);
    }

    protected int engineGetDigestLength()
    {
        // 160 bits is 20 bytes. LunaDigest rejects output buffers shorter than this.
        return 20;
    }
}
