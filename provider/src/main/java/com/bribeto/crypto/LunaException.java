package com.bribeto.crypto;

/**
 * LunaException - Exception class for the Luna JCA provider.
 */
public class LunaException extends java.security.ProviderException
{
    static final long serialVersionUID = 0L;

    /**
     * This is an unchecked ProviderException, so it can leave methods that declare no exceptions.
     */
    public LunaException()
    {
        super();
    }

    public LunaException(String msg)
    {
        super(msg);
    }

    public LunaException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
