package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Luna implementation of RSA Private Key object.
 */
public class LunaPrivateKeyRsa extends LunaKeyRsa implements LunaPrivateKey, RSAPrivateKey
{
    /**
     * Standard class constructor.
     *
     * @param keyHandle Handle to PKCS#11 resource.
     */
	public LunaPrivateKeyRsa(int keyHandle) 
	{
		super(keyHandle);
	}

	public LunaPrivateKeyRsa(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}

    /**
     * Returns the value of the private exponent d. The value of d must
     * be protected and thus is not available for extraction. Any call to this
     * function will result in an exception being thrown.
     */
	@Override
	public BigInteger getPrivateExponent() 
	{
        // Always throws LunaException, so code that treats this as a plain RSAPrivateKey and reads
        // d fails at runtime.
        throw new LunaException("Cannot access sensitive attributes...");
	}



	
	

}
