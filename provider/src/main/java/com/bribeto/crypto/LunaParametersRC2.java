package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Provides the implementation of the AlgorithmParameters class for RC2.
 * AlgorithmParameters are used with the RC2 ECB cipher; LunaParametersRC2Cbc
 * adds the IV the CBC ciphers need.
*/
public class LunaParametersRC2 extends AlgorithmParametersSpi
{
    /**
     * The effective key bits and the IV (null when none was given).
    */
    protected RC2ParameterSpec mSpec;

    /**
     * This method is not supported; only the "Luna" format below is written.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        throw new IOException("LunaParametersRC2: Unsupported engineGetEncoded method");
    }

    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * Effective key bits: 4bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format != null && format.compareToIgnoreCase("Luna") == 0)
        {
            byte []encodedData = new byte[4];
            LunaAPI.EncodeInteger(encodedData, 0, mSpec.getEffectiveKeyBits());
            return encodedData;
        }
        throw new IOException("LunaParametersRC2: Unsupported engineGetEncoded method");
    }

    /**
     * Returns the RC2ParameterSpec, or an IvParameterSpec when an IV is held
     * (LunaCipher.engineGetIV asks for one).
    */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec.isAssignableFrom(RC2ParameterSpec.class))
        {
            return paramSpec.cast(mSpec);
        }
        if (paramSpec.isAssignableFrom(IvParameterSpec.class) && mSpec.getIV() != null)
        {
            return paramSpec.cast(new IvParameterSpec(mSpec.getIV()));
        }
        throw new InvalidParameterSpecException("LunaParametersRC2: Invalid AlgorithmParameterSpec class");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of RC2ParameterSpec.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof RC2ParameterSpec))
        {
            throw new InvalidParameterSpecException("LunaParametersRC2: Invalid AlgorithmParameterSpec");
        }
        mSpec = (RC2ParameterSpec)paramSpec;
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
    */
    @Override
    protected void engineInit(byte[] params) throws IOException
    {
        throw new IOException("LunaParametersRC2: Unsupported engineInit method");
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
    */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException
    {
        throw new IOException("LunaParametersRC2: Unsupported engineInit method");
    }

    /**
     * Returns a formatted string describing the parameters.
    */
    @Override
    protected String engineToString()
    {
        return "RC2(effectiveKeyBits=" + mSpec.getEffectiveKeyBits()
            + (mSpec.getIV() == null ? "" : ", iv=" + HexFormat.of().formatHex(mSpec.getIV())) + ")";
    }
}
