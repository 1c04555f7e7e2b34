/*
 * Generates RSA key pairs on the token with a configurable modulus size, public exponent and
 * key-pair mechanism. The initialize calls only update the stored size and exponent.
 * generateKeyPair passes them with the mechanism to the Luna API in a fresh session, then wraps
 * the returned public and private handles.
 */
package com.bribeto.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class LunaKeyPairGeneratorRsa
	extends KeyPairGeneratorSpi
{
	private int mStrength;
	private byte[] mPublicExponent;
    private long mMechType;

	public LunaKeyPairGeneratorRsa()
	{
		// Defaults are a 2048-bit modulus and public exponent 65537, held as big-endian bytes.
		mStrength = 2048;
		mPublicExponent = new byte[] { 0x01, 0x00, 0x01 };
		mMechType = LunaTokenConstants.CKM_RSA_PKCS_KEY_PAIR_GEN;
	}
	
	/**
	 * Lets a subclass pick another key-pair generation mechanism while keeping the same defaults.
	 */
	public LunaKeyPairGeneratorRsa(long mechType)
	{
		mStrength = 2048;
		mPublicExponent = new byte[] { 0x01, 0x00, 0x01 };
        mMechType = mechType;
	}
	
	/**
	 * Only the modulus size changes; an exponent set by an earlier spec-based initialize stays.
	 */
	public void initialize(int keysize, SecureRandom sRand)
	{
		mStrength = keysize;
	}

	public void initialize(AlgorithmParameterSpec AlgoParms, SecureRandom sRand)
		throws InvalidAlgorithmParameterException
	{
		if (!(AlgoParms instanceof RSAKeyGenParameterSpec))
		{
			throw new InvalidAlgorithmParameterException(
				"Invalid parameter spec for RSA key generation.");
		}

		RSAKeyGenParameterSpec rsaParams = (RSAKeyGenParameterSpec)AlgoParms;
		mStrength = rsaParams.getKeysize();
		// BigInteger.toByteArray can add a leading zero sign byte: 65537 gives 01 00 01 but 32768
		// gives 00 80 00. The loop below trims leading zeros until the first byte is nonzero and
		// rejects an exponent that is zero.
		mPublicExponent = rsaParams.getPublicExponent().toByteArray();

		// Strip leading zero bytes from the exponent
		while (mPublicExponent[0] == 0)
		{
			if (mPublicExponent.length == 1)
			{
				throw new InvalidAlgorithmParameterException("public exponent can't be zero");
			}
			byte[] oldPublicExponent = mPublicExponent;
			mPublicExponent = new byte[oldPublicExponent.length-1];
			System.arraycopy(oldPublicExponent,1,mPublicExponent,0,oldPublicExponent.length-1);
		}
		return;
	}
	
	public KeyPair generateKeyPair()
	{
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession lunaSession = LunaSession.GetNewInstance();
		int[] rsaKeyHandles;
		try
		{
		rsaKeyHandles = lunaAPI.GenerateRsaKeyPair(
			lunaSession.GetSessionHandle(),
            mStrength,mPublicExponent,mMechType);
		}
		finally
		{
		lunaSession.Free();
		}

		LunaTokenObject.UnTrash(rsaKeyHandles[0]);
		LunaTokenObject.UnTrash(rsaKeyHandles[1]);
		LunaPublicKeyRsa publicKey = new LunaPublicKeyRsa(rsaKeyHandles[0]);
		LunaPrivateKeyRsa privateKey = new LunaPrivateKeyRsa(rsaKeyHandles[1]);
		return new KeyPair(publicKey, privateKey);
	}
}
