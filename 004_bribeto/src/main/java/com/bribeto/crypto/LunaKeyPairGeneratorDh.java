/*
 * Generates Diffie-Hellman key pairs on the token from an explicit parameter spec. The spec-based
 * initialize must run first with a DHParameterSpec carrying both p and g. generateKeyPair then
 * converts them to attribute bytes, asks the Luna API for a key pair in a fresh session, and wraps
 * the two returned handles as public and private keys.
 */
package com.bribeto.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public class LunaKeyPairGeneratorDh
	extends KeyPairGeneratorSpi
{
	private DHParameterSpec mDHParameterSpec;
    
	public LunaKeyPairGeneratorDh()
	{
	}
	
	public void initialize(AlgorithmParameterSpec AlgoParms, SecureRandom sRand)
		throws InvalidAlgorithmParameterException
	{
		if (AlgoParms instanceof DHParameterSpec)
		{
			if (((DHParameterSpec) AlgoParms).getG() == null ||
		((DHParameterSpec) AlgoParms).getP() == null)
			{
		throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDh: Incomplete spec");
			}
		}
		else
		{
			throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDh: Bad params");
		}
		
		mDHParameterSpec = (DHParameterSpec) AlgoParms;
	}
	
	/**
	 * Key sizes alone are rejected, so only the spec-based initialize can prepare this generator.
	 */
	public void initialize(int modLength, SecureRandom sRand)
		throws InvalidParameterException
	{
		throw new InvalidParameterException("LunaKeyPairGeneratorDh: Unsupported initialize method");
	}
	
	public KeyPair generateKeyPair()
		throws ProviderException
	{
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession lunaSession = LunaSession.GetNewInstance();

		int[] dhKeyHandles;
		try
		{
		// Checked inside the try so the session opened above is still freed when the generator was
		// never initialized.
		if (mDHParameterSpec == null)
		{
			throw new LunaException("LunaKeyPairGeneratorDh: Generator hasn't been initialized.");
		}

		byte[] p = LunaKey.BigIntegerToAttribute(
			mDHParameterSpec.getP());
		byte[] g = LunaKey.BigIntegerToAttribute(
			mDHParameterSpec.getG());
		int ell = mDHParameterSpec.getL();
		// A spec with l of 0 falls back to the prime's bit length; for a 2048-bit p, ell becomes
		// 2048.
		if (ell == 0)
		{
			ell = mDHParameterSpec.getP().bitLength();
		}

		dhKeyHandles = lunaAPI.GenerateDhKeyPair(
			lunaSession.GetSessionHandle(), p, g, ell);
		}
		finally
		{
		lunaSession.Free();
		}

		LunaTokenObject.UnTrash(dhKeyHandles[0]);
		LunaTokenObject.UnTrash(dhKeyHandles[1]);
		
		LunaPublicKeyDh publicKey = new LunaPublicKeyDh(dhKeyHandles[0]);

		LunaPrivateKeyDh privateKey = new LunaPrivateKeyDh(dhKeyHandles[1]);

		return new KeyPair(publicKey, privateKey);
	}
}
