package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;

/**
 * Provides the implementation of the AlgorithmParameters class for PSS.
 * AlgorithmParameters are used with RSA PSS signatures.
*/
public class LunaParametersPSS extends AlgorithmParametersSpi
{
    /**
     * The PSS parameters: digest, MGF, salt length and trailer field.
    */
    private PSSParameterSpec mSpec;

    /**
     * This method is not supported; only the "Luna" format below is written.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        throw new IOException("LunaParametersPSS: Unsupported engineGetEncoded method");
    }

    /**
     * Returns a Luna specific byte array which LunaSignatureRSAWithDigestandPSS
     * places after the hash and MGF fields of the mechanism parameters:
     *
     * Salt length:    4bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format != null && format.compareToIgnoreCase("Luna") == 0)
        {
            byte []encodedData = new byte[4];
            LunaAPI.EncodeInteger(encodedData, 0, mSpec.getSaltLength());
            return encodedData;
        }
        throw new IOException("LunaParametersPSS: Unsupported engineGetEncoded method");
    }

    /**
     * Returns the PSSParameterSpec this object was initialized with.
    */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    {
        // The requested class must be PSSParameterSpec or one of its supertypes.
        if (paramSpec.isInstance(mSpec))
        {
            return paramSpec.cast(mSpec);
        }
        throw new InvalidParameterSpecException("LunaParametersPSS: Invalid AlgorithmParameterSpec class");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of PSSParameterSpec class.
     * Any previously set parameters are silently overwritten.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof PSSParameterSpec))
        {
            throw new InvalidParameterSpecException("LunaParametersPSS: Invalid AlgorithmParameterSpec");
        }
        mSpec = (PSSParameterSpec) paramSpec;
    }

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
	@Override
	protected void engineInit(byte[] params) throws IOException
	{
		throw new IOException("LunaParametersPSS: Unsupported engineInit method");
	}

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
	@Override
	protected void engineInit(byte[] params, String format) throws IOException
	{
		throw new IOException("LunaParametersPSS: Unsupported engineInit method");
	}

    /**
     * Returns a formatted string describing the parameters.
     */
    @Override
    protected String engineToString()
    {
    	return "PSS(" + mSpec.getDigestAlgorithm() + ", " + mSpec.getMGFAlgorithm() + ", salt length " + mSpec.getSaltLength() + ")";
    }
}
