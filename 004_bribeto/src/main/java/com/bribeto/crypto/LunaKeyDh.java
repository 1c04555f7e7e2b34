/*
 * Abstract Diffie-Hellman key that keeps the LunaKey constructors and builds a DHParameterSpec by
 * reading the prime, base and value-bits attributes of the backing token object; a key whose
 * handle is -1 yields null.
 */
package com.bribeto.crypto;

import java.math.BigInteger;

import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

public abstract
class LunaKeyDh
	extends LunaKey
	implements DHKey
{
	public LunaKeyDh()
	{
		super();
	}

	public LunaKeyDh(int handle)
	{
		super(handle);
	}

	public LunaKeyDh(LunaTokenObject tokenObject)
	{
		super(tokenObject);
	}

	/**
	 * Returns the LunaKeyDh's parameters. We need to return
	 * a DHParameterSpec.
	 */
	public DHParameterSpec getParams()
	{
		if (mObject.GetHandle() != -1)
		{
			try
			{
				BigInteger p = AttributeToBigInteger(
					mObject.GetLargeAttribute(Universal.CKA_PRIME));
				BigInteger g = AttributeToBigInteger(
					mObject.GetLargeAttribute(Universal.CKA_BASE));
				
				// The value-bits attribute is narrowed to int and used as the spec's private-value
				// length; a LunaException from any of the three reads makes the method return
				// null.
				int l = (int)mObject.GetSmallAttribute(Universal.CKA_VALUE_BITS);

				return new DHParameterSpec(p, g, l);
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
	 * Returns the LunaKeyDh and superclass's algorithm.
	 */
	public String getAlgorithm()
	{
		return super.getAlgorithm();
	}
}
