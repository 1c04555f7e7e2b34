package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Provides the implementation of the AlgorithmParameters class for RC5.
 * AlgorithmParameters are used with the RC5 ECB cipher; LunaParametersRC5Cbc
 * adds the IV the CBC ciphers need.
*/
public class LunaParametersRC5 extends AlgorithmParametersSpi
{
    /**
     * The version, rounds, word size (in bits) and the IV (null when none was given).
    */
    protected RC5ParameterSpec mSpec;

    /**
     * This method is not supported; only the "Luna" format below is written.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        throw new IOException("LunaParametersRC5: Unsupported engineGetEncoded method");
    }

    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * Word size:      4bytes, in bytes (32-bit words give 4),
     * Rounds:         4bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format != null && format.compareToIgnoreCase("Luna") == 0)
        {
            byte []encodedData = new byte[4 * 2];
            LunaAPI.EncodeInteger(encodedData, 0, mSpec.getWordSize() / 8);
            LunaAPI.EncodeInteger(encodedData, 4, mSpec.getRounds());
            return encodedData;
        }
        throw new IOException("LunaParametersRC5: Unsupported engineGetEncoded method");
    }

    /**
     * Returns the RC5ParameterSpec, or an IvParameterSpec when an IV is held
     * (LunaCipher.engineGetIV asks for one).
    */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec.isAssignableFrom(RC5ParameterSpec.class))
        {
            return paramSpec.cast(mSpec);
        }
        if (paramSpec.isAssignableFrom(IvParameterSpec.class) && mSpec.getIV() != null)
        {
            return paramSpec.cast(new IvParameterSpec(mSpec.getIV()));
        }
        throw new InvalidParameterSpecException("LunaParametersRC5: Invalid AlgorithmParameterSpec class");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of RC5ParameterSpec.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof RC5ParameterSpec))
        {
            throw new InvalidParameterSpecException("LunaParametersRC5: Invalid AlgorithmParameterSpec");
        }
        mSpec = (RC5ParameterSpec)paramSpec;
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
    */
    @Override
    protected void engineInit(byte[] params) throws IOException
    {
        throw new IOException("LunaParametersRC5: Unsupported engineInit method");
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
    */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException
    {
        throw new IOException("LunaParametersRC5: Unsupported engineInit method");
    }

    /**
     * Returns a formatted string describing the parameters.
    */
    @Override
    protected String engineToString()
    {
        return "RC5(version=" + mSpec.getVersion() + ", rounds=" + mSpec.getRounds()
            + ", wordSize=" + mSpec.getWordSize()
            + (mSpec.getIV() == null ? "" : ", iv=" + HexFormat.of().formatHex(mSpec.getIV())) + ")";
    }
}
