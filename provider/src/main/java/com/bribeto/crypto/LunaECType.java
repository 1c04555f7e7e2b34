package com.bribeto.crypto;

/**
 * LunaECType - The field type of a named curve: prime (P) or binary (B); the D forms mark the
 * default curve for their field size.
 */
public enum LunaECType
{
    P("prime"),
    PD("prime, default"),
    B("binary"),
    BD("binary, default");

    private final String mId;

    LunaECType(String id)
    {
        mId = id;
    }

    public String getId()
    {
        return mId;
    }
}
