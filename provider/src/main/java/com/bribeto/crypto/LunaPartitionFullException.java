package com.bribeto.crypto;

/**
 * LunaPartitionFullException - The token partition has no room for another object.
 */
public class LunaPartitionFullException extends LunaException
{
    static final long serialVersionUID = 0L;

    public LunaPartitionFullException(String msg)
    {
        super(msg);
    }
}
