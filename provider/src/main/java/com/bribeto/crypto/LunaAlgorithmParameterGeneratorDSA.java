package com.bribeto.crypto;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Generates DSA domain parameters p, q and g, returned as this provider's "DSA"
 * AlgorithmParameters. The token has no call for DSA domain parameters, so they
 * are computed by the JDK's own generator of the SUN provider.
 */
public class LunaAlgorithmParameterGeneratorDSA
	extends AlgorithmParameterGeneratorSpi
{
	private AlgorithmParameterGenerator mGenerator;

	public LunaAlgorithmParameterGeneratorDSA()
	{
		try
		{
			mGenerator = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
		}
		catch (GeneralSecurityException e)
		{
			throw new LunaException("LunaAlgorithmParameterGeneratorDSA: couldn't find the SUN DSA generator", e);
		}
	}

	/**
	 * size is the length of p in bits.
	 */
	protected void engineInit(int size, SecureRandom random)
	{
		mGenerator.init(size, random);
	}

	protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
		throws InvalidAlgorithmParameterException
	{
		mGenerator.init(genParamSpec, random);
	}

	protected AlgorithmParameters engineGenerateParameters()
		throws ProviderException
	{
		try
		{
			DSAParameterSpec spec =
				mGenerator.generateParameters().getParameterSpec(DSAParameterSpec.class);
			AlgorithmParameters params = AlgorithmParameters.getInstance("DSA", "LunaJCAProvider");
			params.init(spec);
			return params;
		}
		catch (GeneralSecurityException e)
		{
			throw new LunaException("LunaAlgorithmParameterGeneratorDSA: couldn't generate parameters: " + e.getMessage(), e);
		}
	}
}
