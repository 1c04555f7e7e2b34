package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Provides the implementation of the AlgorithmParameters class for DSA.
 * AlgorithmParameters hold the DSA domain parameters p, q and g.
*/
public class LunaParametersDSA extends AlgorithmParametersSpi
{
    /**
     * The domain parameters p, q and g.
    */
    private DSAParameterSpec mSpec;

    /**
     * Returns the Dss-Parms DER encoding, SEQUENCE { p, q, g }, written by the
     * JDK's own "DSA" AlgorithmParameters.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        try
        {
            AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("DSA", "SUN");
            jdkParams.init(mSpec);
            return jdkParams.getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("LunaParametersDSA: " + e.getMessage(), e);
        }
    }

    /**
     * Only the DER encoding (a null format or "ASN.1") is written.
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        if (format == null || format.compareToIgnoreCase("ASN.1") == 0)
        {
            return engineGetEncoded();
        }
        throw new IOException("LunaParametersDSA: Unsupported engineGetEncoded method");
    }

    /**
     * Returns the DSAParameterSpec this object was initialized with.
    */
    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    {
        // The requested class must be DSAParameterSpec or one of its supertypes.
        if (paramSpec.isInstance(mSpec))
        {
            return paramSpec.cast(mSpec);
        }
        throw new InvalidParameterSpecException("LunaParametersDSA: Invalid AlgorithmParameterSpec class");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of DSAParameterSpec class.
     * Any previously set parameters are silently overwritten.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof DSAParameterSpec))
        {
            throw new InvalidParameterSpecException("LunaParametersDSA: Invalid AlgorithmParameterSpec");
        }
        mSpec = (DSAParameterSpec) paramSpec;
    }

    /**
     * Initializes this object from the Dss-Parms DER encoding, read by the
     * JDK's own "DSA" AlgorithmParameters.
     */
	@Override
	protected void engineInit(byte[] params) throws IOException
	{
		try
		{
			AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("DSA", "SUN");
			jdkParams.init(params);
			mSpec = jdkParams.getParameterSpec(DSAParameterSpec.class);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("LunaParametersDSA: " + e.getMessage(), e);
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
		throw new IOException("LunaParametersDSA: Unsupported engineInit method");
	}

    /**
     * Returns a formatted string describing the parameters.
     */
    @Override
    protected String engineToString()
    {
    	return "DSA(p: " + mSpec.getP().toString(16) + ", q: " + mSpec.getQ().toString(16) + ", g: " + mSpec.getG().toString(16) + ")";
    }
}
