package com.bribeto.crypto;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * Provides the implementation of the AlgorithmParameters class for RC5 in
 * CBC mode: the RC5 parameters with the IV they must hold.
*/
public class LunaParametersRC5Cbc extends LunaParametersRC5
{
    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * Word size:      4bytes, in bytes (32-bit words give 4),
     * Rounds:         4bytes,
     * IV length:      4bytes,
     * IV:             <IV length> bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format != null && format.compareToIgnoreCase("Luna") == 0)
        {
            byte[] iv = mSpec.getIV();
            byte []encodedData = new byte[4 * 3 + iv.length];
            LunaAPI.EncodeInteger(encodedData, 0, mSpec.getWordSize() / 8);
            LunaAPI.EncodeInteger(encodedData, 4, mSpec.getRounds());
            LunaAPI.EncodeInteger(encodedData, 8, iv.length);
            System.arraycopy(iv, 0, encodedData, 12, iv.length);
            return encodedData;
        }
        throw new IOException("LunaParametersRC5Cbc: Unsupported engineGetEncoded method");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of RC5ParameterSpec with an IV.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec instanceof RC5ParameterSpec && ((RC5ParameterSpec)paramSpec).getIV() == null)
        {
            throw new InvalidParameterSpecException("LunaParametersRC5Cbc: IV needed for CBC mode.");
        }
        super.engineInit(paramSpec);
    }
}
