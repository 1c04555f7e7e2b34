package com.bribeto.crypto;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * Provides the implementation of the AlgorithmParameters class for RC2 in
 * CBC mode: the RC2 parameters with the IV they must hold.
*/
public class LunaParametersRC2Cbc extends LunaParametersRC2
{
    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * Effective key bits: 4bytes,
     * IV:                 8bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format != null && format.compareToIgnoreCase("Luna") == 0)
        {
            byte []encodedData = new byte[4 + 8];
            LunaAPI.EncodeInteger(encodedData, 0, mSpec.getEffectiveKeyBits());
            System.arraycopy(mSpec.getIV(), 0, encodedData, 4, 8);
            return encodedData;
        }
        throw new IOException("LunaParametersRC2Cbc: Unsupported engineGetEncoded method");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of RC2ParameterSpec with an IV.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec instanceof RC2ParameterSpec && ((RC2ParameterSpec)paramSpec).getIV() == null)
        {
            throw new InvalidParameterSpecException("LunaParametersRC2Cbc: IV needed for CBC mode.");
        }
        super.engineInit(paramSpec);
    }
}
