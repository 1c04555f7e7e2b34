package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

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
     * Returns the IV as a DER OCTET STRING, the encoding the JDK uses.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(mIv);
        return out.toByteArray();
    }

    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * IV length:      1byte,
     * IV:             <IV length> bytes
     *
     * Any other format gets the DER encoding.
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
        return engineGetEncoded();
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
     * Reads the IV from a DER OCTET STRING.
    */
    @Override
    protected void engineInit(byte[] params) throws IOException
    {
        mIv = new DerValue(params).getOctetString();
    }

    /**
     * The format name is ignored; only the DER form is read.
    */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException
    {
        engineInit(params);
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
