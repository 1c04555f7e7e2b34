package com.bribeto.crypto;

/**
 * MD2 - Implementation of MD2.
 */
public class MD2 extends LunaDigest
{
    public MD2()
    {
        // MD2 mechanism
        super(0x200L);
    }

    protected int engineGetDigestLength()
    {
        // 128 bits is 16 bytes. LunaDigest rejects output buffers shorter than this.
        return 16;
    }
}
