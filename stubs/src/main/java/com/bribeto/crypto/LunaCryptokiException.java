package com.bribeto.crypto;

/**
 * Stand-in for the HSM client library: the failure of an HSM call, carrying its PKCS#11 return
 * value.
 */
public class LunaCryptokiException extends java.security.ProviderException
{
    static final long serialVersionUID = (long)0;

    private final int mCKRValue;

    public LunaCryptokiException(String function, int ckr)
    {
        super("function '" + function + "' returns 0x" + Integer.toHexString(ckr));
        mCKRValue = ckr;
    }

    /** The PKCS#11 return value (CKR_...) of the failed call. */
    public int GetCKRValue()
    {
        return mCKRValue;
    }
}
