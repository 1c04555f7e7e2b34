package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

public abstract
class LunaKeyDsa
	extends LunaKey
	implements DSAKey
{
	public LunaKeyDsa()
	{
		super();
	}

	public LunaKeyDsa(int handle)
	{
		super(handle);
	}

	public LunaKeyDsa(LunaTokenObject tokenObject)
	{
		super(tokenObject);
	}

	/**
	 * Creates the key for the given handle; the session is not used.
	 */
	public LunaKeyDsa(int handle, LunaSession session)
	{
		super(handle);
	}

	/**
	 * Returns the LunaKeyDsa's parameters. We need to return
	 * a DSAParams.
	 */
	public DSAParams getParams()
	{
		// Returns null when there is no handle or any of the three attribute reads fails with
		// LunaException. Token bytes are unsigned, so p, q and g go through AttributeToBigInteger.
		if (mObject.GetHandle() != -1)
		{
			try
			{
				BigInteger p = AttributeToBigInteger(
					mObject.GetLargeAttribute(
					Universal.CKA_PRIME));
				BigInteger q = AttributeToBigInteger(
					mObject.GetLargeAttribute(Universal.CKA_SUBPRIME));
				BigInteger g = AttributeToBigInteger(
					mObject.GetLargeAttribute(Universal.CKA_BASE));
				
				return new DSAParameterSpec(p, q, g);
			}
			catch (LunaException e) 
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the LunaKeyDsa and superclass's algorithm.
	 */
	public String getAlgorithm()
	{
		return super.getAlgorithm();
	}
}
