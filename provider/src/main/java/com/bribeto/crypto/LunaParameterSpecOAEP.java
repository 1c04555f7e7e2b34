package com.bribeto.crypto;

import java.security.spec.AlgorithmParameterSpec;

/**
 * An OAEP specification for this provider's RSA Cipher implementation,
 * read by LunaParametersOAEP.
*/
public class LunaParameterSpecOAEP implements AlgorithmParameterSpec
{
    /**
     * Hash algorithm name, such as "SHA1".
    */
    private String mHashAlg;

    /**
     * MGF type (1 = MGF1 with SHA-1).
    */
    private int mMgfType;

    /**
     * Source type (1 = data specified).
    */
    private int mSourceType;

    /**
     * Source data (the label).
    */
    private byte[] mSourceData;

    /**
     * The default OAEP parameters: SHA-1, MGF1 with SHA-1, and an empty
     * specified source.
    */
    public LunaParameterSpecOAEP()
    {
        this("SHA1", 1, 1, new byte[0]);
    }

    public LunaParameterSpecOAEP(String hashAlg, int mgfType, int sourceType, byte[] sourceData)
    {
        mHashAlg = hashAlg;
        mMgfType = mgfType;
        mSourceType = sourceType;
        mSourceData = sourceData;
    }

    public String GetHashMechType()
    {
        return mHashAlg;
    }

    public int GetMgfType()
    {
        return mMgfType;
    }

    public int GetSourceType()
    {
        return mSourceType;
    }

    public byte[] GetSourceData()
    {
        return mSourceData;
    }
}
