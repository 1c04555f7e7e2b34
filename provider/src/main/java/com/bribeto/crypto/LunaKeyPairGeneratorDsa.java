/*
 * Generates DSA key pairs on the token, either from an explicit DSAParameterSpec or from a key
 * size. With a key size, or with no initialize call (size 1024), generateKeyPair first asks
 * LunaJCAProvider for DSA parameters and caches the resulting spec. It then passes p, q and g as
 * attribute bytes to the Luna API in a fresh session and wraps the returned public and private
 * handles.
 */
package com.bribeto.crypto;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class LunaKeyPairGeneratorDsa
	extends KeyPairGeneratorSpi
{
	private DSAParameterSpec mDSAParameterSpec;
	private int mKeySize;
	
	public LunaKeyPairGeneratorDsa()
	{
		mKeySize = 1024;
	}

	public void initialize(AlgorithmParameterSpec AlgoParms, SecureRandom sRand)
		throws InvalidAlgorithmParameterException
	{
		if (AlgoParms instanceof DSAParameterSpec)
		{
			if (((DSAParameterSpec) AlgoParms).getG() == null ||
		((DSAParameterSpec) AlgoParms).getP() == null ||
		((DSAParameterSpec) AlgoParms).getQ() == null)
			{
		throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDsa: Incomplete spec");
			}
		}
		else
		{
			throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDsa: Bad params");
		}
		
		mDSAParameterSpec = (DSAParameterSpec) AlgoParms;
	}
	
	/**
	 * Clearing the spec makes the next generateKeyPair build new parameters of this size instead
	 * of reusing a cached or supplied spec.
	 */
	public void initialize(int keysize, SecureRandom sRand)
	{
		mKeySize = keysize;
		mDSAParameterSpec = null;
	}
	
	public KeyPair generateKeyPair()
		throws ProviderException
	{
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession lunaSession = LunaSession.GetNewInstance();

		int[] dsaKeyHandles;
		try
		{
		if (mDSAParameterSpec == null)
		{
			// No parameters given: generate them with the Luna provider
			try
			{
				AlgorithmParameterGenerator apg =
					AlgorithmParameterGenerator.getInstance(
						"DSA",
						"LunaJCAProvider");
				apg.init(mKeySize);
				AlgorithmParameters appv = apg.generateParameters();
				// The generated spec stays in the field, so later calls reuse the same p, q and g
				// until initialize is called again.
				mDSAParameterSpec =
					appv.getParameterSpec(DSAParameterSpec.class);
			}
			catch (Exception e)
			{
			// Any exception from parameter generation is rethrown as a LunaException carrying only
			// the original message; the session is still freed by the finally block.
			throw new LunaException("LunaKeyPairGeneratorDsa.Caught exception while generating params: "+e.getMessage());
			}
		}

		byte[] p = LunaKey.BigIntegerToAttribute(
			mDSAParameterSpec.getP());
		byte[] q = LunaKey.BigIntegerToAttribute(
			mDSAParameterSpec.getQ());
		byte[] g = LunaKey.BigIntegerToAttribute(
			mDSAParameterSpec.getG());

		dsaKeyHandles = lunaAPI.GenerateDsaKeyPair(
			lunaSession.GetSessionHandle(), p, q, g);
		}
		finally
		{
		lunaSession.Free();
		}

		LunaTokenObject.UnTrash(dsaKeyHandles[0]);
		LunaTokenObject.UnTrash(dsaKeyHandles[1]);
		
		LunaPublicKeyDsa publicKey = new LunaPublicKeyDsa(dsaKeyHandles[0]);

		LunaPrivateKeyDsa privateKey = new LunaPrivateKeyDsa(dsaKeyHandles[1]);

		return new KeyPair(publicKey, privateKey);
	}
}
