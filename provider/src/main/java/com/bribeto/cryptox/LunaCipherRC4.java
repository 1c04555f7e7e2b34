package com.bribeto.cryptox;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 *
 * @see Cipher
 * @see LunaCipher
 * @see LunaCipherCbc
 */
public class LunaCipherRC4 extends LunaCipher
{
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRC4()
	{
		// RC4 is a stream cipher, so it passes mode NONE, no padding and a block size of 0.
		super(273L, "NONE", "NoPadding", 0, false) ;
	}

    /** 
     * Initialise the cipher using AlgorithmParameterSpec.
     * There are no params for RC4, so throw exceptions.
     *
     * @see LunaCipher
     * @see LunaCipherCbc
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec paramSpec,
                              SecureRandom random)
	    throws InvalidKeyException,
					InvalidAlgorithmParameterException,
					ProviderException
	{
        // Any non-null spec is rejected. Only null proceeds, and it clears mAlgParams so that no
        // earlier parameters survive.
        if(paramSpec != null)
        {
            throw new InvalidAlgorithmParameterException("LunaCipherRC4.RC4 doesn't use params.");
        }
        else
        {
            mAlgParams = null;
        }
        
        engineInit(opmode, key, random);
	}

    /** 
     * Initialise the cipher using AlgorithmParameters.
     * There are no params for RC4, so if there's one throw exceptions.
     *
     * @see LunaCipher
     * @see LunaCipherCbc
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
		throws InvalidKeyException,
				InvalidAlgorithmParameterException,
					ProviderException
	{
		// The same rule applies to AlgorithmParameters: null is the only value accepted.
		if (params != null)
        {
            throw new InvalidAlgorithmParameterException("LunaCipherRC4.RC4 doesn't use params.");
        }
        else
        {
            mAlgParams = null;
        }

		// call engineInit to do the business.
		engineInit(opmode, key, random);
	}

    /** 
     * Initialise a cipher.
     * There are no params for RC4.
     *
     * @see LunaCipher
     * @see LunaCipherCbc
     */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException, ProviderException
	{
		// RC4 needs no defaults, so this overload only delegates.
		super.engineInit(opmode, key, random) ;
	}
}
