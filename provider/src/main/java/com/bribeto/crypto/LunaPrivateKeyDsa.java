package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;

/**
 * Luna implementation of DSA Private Key object.
 */
public class LunaPrivateKeyDsa extends LunaKeyDsa implements LunaPrivateKey, DSAPrivateKey
{
	public LunaPrivateKeyDsa(int keyHandle) 
	{
		super(keyHandle);
	}

	public LunaPrivateKeyDsa(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}

    /**
     * Returns the value of the private key x. The value of x must
     * be protected and thus is not available for extraction. Any call to this
     * function will result in an exception being thrown.
     */
    @Override
    public BigInteger getX()
    {
        // Always throws LunaException, an unchecked exception, even for a valid handle. Generic
        // DSAPrivateKey code that reads x therefore fails at runtime, not at compile time.
        throw new LunaException("Cannot access sensitive attributes...");
    }



}
