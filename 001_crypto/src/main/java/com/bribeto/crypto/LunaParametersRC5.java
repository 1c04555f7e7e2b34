package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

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
     * Returns the RFC 2040 encoding:
     *
     * RC5-CBC-Parameters ::= SEQUENCE {
     *   version          INTEGER,
     *   rounds           INTEGER,
     *   blockSizeInBits  INTEGER,
     *   iv               OCTET STRING OPTIONAL }
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream bytes = new DerOutputStream();
        bytes.putInteger(mSpec.getVersion());
        bytes.putInteger(mSpec.getRounds());
        // a block is two words
        bytes.putInteger(2 * mSpec.getWordSize());
        if (mSpec.getIV() != null)
        {
            bytes.putOctetString(mSpec.getIV());
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, bytes);
        return out.toByteArray();
    }

    /**
     * Returns a Luna specific byte array which can be feed
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * Word size:      4bytes, in bytes (32-bit words give 4),
     * Rounds:         4bytes
     *
     * Any other format gets the RFC 2040 encoding.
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
        return engineGetEncoded();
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
     * Reads the RFC 2040 encoding.
    */
    @Override
    protected void engineInit(byte[] params) throws IOException
    {
        DerValue val = new DerValue(params);
        if (val.tag != DerValue.tag_Sequence)
        {
            throw new IOException("LunaParametersRC5: RC5-CBC-Parameters SEQUENCE expected");
        }
        DerInputStream in = val.data;
        int version = in.getInteger();
        int rounds = in.getInteger();
        int wordSize = in.getInteger() / 2;
        byte[] iv = (in.available() > 0) ? in.getOctetString() : null;
        try
        {
            engineInit(iv == null ? new RC5ParameterSpec(version, rounds, wordSize)
                                  : new RC5ParameterSpec(version, rounds, wordSize, iv));
        }
        catch (InvalidParameterSpecException | IllegalArgumentException e)
        {
            throw new IOException("LunaParametersRC5: " + e.getMessage(), e);
        }
    }

    /**
     * The format name is ignored; only the RFC 2040 form is read.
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
        return "RC5(version=" + mSpec.getVersion() + ", rounds=" + mSpec.getRounds()
            + ", wordSize=" + mSpec.getWordSize()
            + (mSpec.getIV() == null ? "" : ", iv=" + HexFormat.of().formatHex(mSpec.getIV())) + ")";
    }
}
