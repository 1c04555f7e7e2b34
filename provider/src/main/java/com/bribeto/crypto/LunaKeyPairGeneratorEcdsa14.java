package com.bribeto.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * EC key-pair generator. Only named curves are supported; the curve is found
 * through LunaNamedCurve by name or OID, by its parameters, or by its field size.
 */
public class LunaKeyPairGeneratorEcdsa14
	extends KeyPairGeneratorSpi
{
	private ECParameterSpec mECParameterSpec;

	public LunaKeyPairGeneratorEcdsa14()
	{
		// Used only when initialize is not called: the named curve for a 256-bit field.
		mECParameterSpec = LunaNamedCurve.getECParameterSpec(256);
	}

	/**
	 * keysize is the field size in bits; it selects the named curve LunaNamedCurve holds for it.
	 */
	public void initialize(int keysize, SecureRandom sRand)
	{
		ECParameterSpec spec = LunaNamedCurve.getECParameterSpec(keysize);
		if (spec == null)
		{
			throw new InvalidParameterException("LunaKeyPairGeneratorEcdsa14: No named curve of " + keysize + " bits");
		}
		mECParameterSpec = spec;
	}

	public void initialize(AlgorithmParameterSpec AlgoParms, SecureRandom sRand)
		throws InvalidAlgorithmParameterException
	{
		ECParameterSpec spec;
		if (AlgoParms instanceof ECGenParameterSpec)
		{
			// A curve name or an OID string
			spec = LunaNamedCurve.getECParameterSpec(((ECGenParameterSpec) AlgoParms).getName());
		}
		else if (AlgoParms instanceof ECParameterSpec)
		{
			spec = LunaNamedCurve.getNamedCurve((ECParameterSpec) AlgoParms);
		}
		else
		{
			throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorEcdsa14: Bad params");
		}

		if (spec == null)
		{
			throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorEcdsa14: Not a supported named curve");
		}
		mECParameterSpec = spec;
	}

	public KeyPair generateKeyPair()
		throws ProviderException
	{
		if (mECParameterSpec == null)
		{
			throw new LunaException("LunaKeyPairGeneratorEcdsa14: Generator hasn't been initialized.");
		}

		// The curve goes to the token as the DER of its OID, the CKA_EC_PARAMS form.
		byte[] ecParams = LunaParametersEC.encodeParameters(mECParameterSpec);

		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
		LunaSession lunaSession = LunaSession.GetNewInstance();
		int[] ecKeyHandles = lunaAPI.GenerateECDsaKeyPair(
			lunaSession.GetSessionHandle(), ecParams);
		lunaSession.Free();

		// Index 0 is the public key and index 1 the private key.
		LunaTokenObject.UnTrash(ecKeyHandles[0]);
		LunaTokenObject.UnTrash(ecKeyHandles[1]);

		LunaPublicKeyECDsa14 publicKey = new LunaPublicKeyECDsa14(ecKeyHandles[0]);

		LunaPrivateKeyECDsa14 privateKey = new LunaPrivateKeyECDsa14(ecKeyHandles[1]);

		return new KeyPair(publicKey, privateKey);
	}
}
