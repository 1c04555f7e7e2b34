package com.bribeto.crypto;

/**
 * MD5 - Implementation of MD5.
 */
public class MD5 extends LunaDigest
{
    public MD5()
    {
        // MD5 mechanism
        super(0x210L);
    }

    protected int engineGetDigestLength()
    {
        // 128 bits is 16 bytes. LunaDigest rejects output buffers shorter than this.
        return 16;
    }
}
