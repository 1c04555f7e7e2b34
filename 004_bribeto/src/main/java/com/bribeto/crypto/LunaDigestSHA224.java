package com.bribeto.crypto;

/**
 * LunaDigestSHA224 - Implementation of SHA224.
 */
public class LunaDigestSHA224 extends LunaDigest
{
    public LunaDigestSHA224()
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
