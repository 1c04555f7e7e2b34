package com.bribeto.crypto;

/**
 * LunaPartitionFullException - The token partition has no room for another object.
 */
public class LunaPartitionFullException extends LunaException
{
    static final long serialVersionUID = (long)0;

    public LunaPartitionFullException(String msg)
    {
        super(msg);
    }
}
