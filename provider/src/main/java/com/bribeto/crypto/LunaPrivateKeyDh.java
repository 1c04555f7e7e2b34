package com.bribeto.crypto;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;

/**
 * Luna implementation of Diffie Hellman Private Key object.
 */
public class LunaPrivateKeyDh extends LunaKeyDh implements LunaPrivateKey, DHPrivateKey
{
	public LunaPrivateKeyDh(int handle) 
	{
		super(handle);
	}

	public LunaPrivateKeyDh(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}

	/**
	 * Always throws LunaException, so generic DHPrivateKey code that reads x fails at runtime.
	 */
	@Override
	public BigInteger getX()
	{
		//The x value is sensitive. Prevent client from retrieving.
		throw new LunaException("Cannot access sensitive attributes...");
	}



}
