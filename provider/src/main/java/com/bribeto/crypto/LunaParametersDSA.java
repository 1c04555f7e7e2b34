package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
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
     * This method is not supported; the parameters are read through
     * engineGetParameterSpec.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException
    {
        throw new IOException("LunaParametersDSA: Unsupported engineGetEncoded method");
    }

    /**
     * This method is not supported in any format.
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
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
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
	@Override
	protected void engineInit(byte[] params) throws IOException
	{
		throw new IOException("LunaParametersDSA: Unsupported engineInit method");
	}

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
	@Override
	protected void engineInit(byte[] params, String format) throws IOException
	{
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
