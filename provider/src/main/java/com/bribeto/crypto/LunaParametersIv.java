package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;

/**
 * Provides the implementation of the AlgorithmParameters class for an IV.
 * AlgorithmParameters are used with the CBC ciphers (AES, DES, DESede) and PBE.
*/
public class LunaParametersIv extends AlgorithmParametersSpi
{
    /**
     * The initialization vector.
    */
    private byte[] mIv;

    /**
     * This method is not supported; only the "Luna" format below is written.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        throw new IOException("LunaParametersIv: Unsupported engineGetEncoded method");
    }

    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * IV length:      1byte,
     * IV:             <IV length> bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format != null && format.compareToIgnoreCase("Luna") == 0)
        {
            byte []encodedData = new byte[1 + mIv.length];
            encodedData[0] = (byte)mIv.length;
            System.arraycopy(mIv, 0, encodedData, 1, mIv.length);
            return encodedData;
        }
        throw new IOException("LunaParametersIv: Unsupported engineGetEncoded method");
    }

    /**
     * Returns an IvParameterSpec (or a supertype) holding a copy of the IV.
    */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    {
        if (paramSpec.isAssignableFrom(IvParameterSpec.class))
        {
            return paramSpec.cast(new IvParameterSpec(mIv));
        }
        throw new InvalidParameterSpecException("LunaParametersIv: Invalid AlgorithmParameterSpec class");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of IvParameterSpec.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof IvParameterSpec))
        {
            throw new InvalidParameterSpecException("LunaParametersIv: Invalid AlgorithmParameterSpec");
        }
        mIv = ((IvParameterSpec)paramSpec).getIV();
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
    */
    @Override
    protected void engineInit(byte[] params) throws IOException
    {
        throw new IOException("LunaParametersIv: Unsupported engineInit method");
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
    */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException
    {
        throw new IOException("LunaParametersIv: Unsupported engineInit method");
    }

    /**
     * Returns a formatted string describing the parameters.
    */
    @Override
    protected String engineToString()
    {
        return "IV(" + HexFormat.of().formatHex(mIv) + ")";
    }
}
