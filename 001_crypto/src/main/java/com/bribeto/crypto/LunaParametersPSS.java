package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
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
     * Returns the RSASSA-PSS-params DER encoding (RFC 4055), written by the
     * JDK's own "RSASSA-PSS" AlgorithmParameters.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        try
        {
            AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("RSASSA-PSS", "SunRsaSign");
            jdkParams.init(mSpec);
            return jdkParams.getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("LunaParametersPSS: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a Luna specific byte array which LunaSignatureRSAWithDigestandPSS
     * places after the hash and MGF fields of the mechanism parameters:
     *
     * Salt length:    4bytes
     *
     * A null format or "ASN.1" gives the DER encoding.
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format == null || format.compareToIgnoreCase("ASN.1") == 0)
        {
            return engineGetEncoded();
        }
        if (format.compareToIgnoreCase("Luna") == 0)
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
     * Initializes this object from the RSASSA-PSS-params DER encoding, read by the
     * JDK's own "RSASSA-PSS" AlgorithmParameters.
     */
	@Override
	protected void engineInit(byte[] params) throws IOException
	{
		try
		{
			AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("RSASSA-PSS", "SunRsaSign");
			jdkParams.init(params);
			mSpec = jdkParams.getParameterSpec(PSSParameterSpec.class);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("LunaParametersPSS: " + e.getMessage(), e);
		}
	}

    /**
     * Only the DER encoding (a null format or "ASN.1") is read.
     */
	@Override
	protected void engineInit(byte[] params, String format) throws IOException
	{
		if (format == null || format.compareToIgnoreCase("ASN.1") == 0)
		{
			engineInit(params);
			return;
		}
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
