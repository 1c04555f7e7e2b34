package com.bribeto.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * Luna implementation of ECDSA Private Key object.
 */
public class LunaPrivateKeyECDsa14 extends LunaKey implements LunaPrivateKey, PrivateKey, ECPrivateKey
{
	public LunaPrivateKeyECDsa14(int keyHandle) 
	{
		super(keyHandle);
	}

	public LunaPrivateKeyECDsa14(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}

	@Override
	public BigInteger getS() 
	{
		//The S value is sensitive. Prevent client from retrieving.
		throw new LunaException("Cannot access sensitive attributes...");
	}

	@Override
	public String getAlgorithm() 
	{
		return "EC";
	}

	@Override
	public ECParameterSpec getParams()
	{
		// Returns null when the attribute fails to decode, so callers must check for null. A
		// LunaException for an unsupported OID is not caught here and propagates.
		try {
			// EC parameters attribute
			return LunaParametersEC.decodeParameters(mObject.GetLargeAttribute(384L));
		} catch (IOException e) {
			return null;
		}
	}
}
