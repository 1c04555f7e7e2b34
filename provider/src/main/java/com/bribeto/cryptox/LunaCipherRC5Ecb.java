package com.bribeto.cryptox;

import com.bribeto.crypto.LunaException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC5ParameterSpec;

/**
 *
 * @see Cipher
 * @see LunaCipher
 * @see LunaCipherCbc
 */
public class LunaCipherRC5Ecb extends LunaCipher
{
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRC5Ecb()
	{
		// The arguments are ECB mode, no padding and an 8-byte block size, with no IV involved.
		super(817L, "ECB", "NoPadding", 8, false) ;
	}

    /** 
     * Initialise the cipher using AlgorithmParameterSpec.
     * The spec is converted to RC5 AlgorithmParameters of the
     * LunaJCAProvider.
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
        // A spec becomes provider "RC5" parameters. A null spec clears mAlgParams so the defaults
        // apply.
        if(paramSpec != null)
        {
            // convert paramSpec to algorithm parameters

            try
            {
                // this should succeed, otherwise we coded it wrong
                mAlgParams = AlgorithmParameters.getInstance("RC5", "LunaJCAProvider");
            }
            catch(NoSuchAlgorithmException e)
            {
                // The lookup failures are not caller errors and are rethrown unchecked.
                throw new LunaException("LunaCipherRC5Ecb.Caught NoSuchAlgorithmException: "
                        + e.getMessage());
            }
            catch(NoSuchProviderException e)
            {
                throw new LunaException("LunaCipherRC5Ecb.Caught NoSuchProviderException: "
                        + e.toString());
            }

            // init with the spec
            try
            {
                // A spec the RC5 parameters reject becomes InvalidAlgorithmParameterException.
                mAlgParams.init(paramSpec);
            }
            catch(InvalidParameterSpecException e)
            {
                // No half-made parameters are kept, so a later init with the key alone takes the
                // defaults.
                mAlgParams = null;
                throw new InvalidAlgorithmParameterException("LunaCipherRC5Ecb.Bad paramSpec." + e.getMessage());
            }
        }
        else
        {
            mAlgParams = null;
        }
        
        engineInit(opmode, key, random);
	}

    /** 
     * Initialise the cipher using AlgorithmParameters.
     * Only accept RC5Parameters, no other.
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
		if (params != null)
        {
			Object rc5ParamSpec = null;

            try
            {
                // The conversion only validates params; the spec is discarded and params is stored
                // unchanged. The Class lookup is cached after first use.
                rc5ParamSpec = params.getParameterSpec(rc5ParameterSpecClass  == null
                ? (rc5ParameterSpecClass = classForName("javax.crypto.spec.RC5ParameterSpec"))
                : rc5ParameterSpecClass );
			}
            catch (InvalidParameterSpecException e)
            {
                // Params that cannot yield an RC5ParameterSpec are rejected before mAlgParams
                // changes.
                throw new InvalidAlgorithmParameterException("LunaCipherRC5Ecb.Bad params." + e.getMessage());
			}
        }

         // if all looks good stick it somewhere.
		mAlgParams = params;

		// call engineInit to do the business.
		engineInit(opmode, key, random) ;

	}

    /** 
     * Initialise a cipher.
     * Uses params from engineInit(opmode, key, params, random). If
     * this wasn't called, we need to use defaults.
     *
     * @see LunaCipher
     * @see LunaCipherCbc
     */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException, ProviderException
	{
		// check if the user has specified parameters
		if(mAlgParams == null)
        {
            // no parameters specified - defaults are only allowed for encryption

            if(opmode == Cipher.ENCRYPT_MODE)
            {
                // These default rounds and word size are used only when encrypting without
                // parameters.
                int numRounds = 10; 
                int wordSize = 32;

                try
                {
                    mAlgParams = AlgorithmParameters.getInstance("RC5", "LunaJCAProvider");
                }
                catch(NoSuchAlgorithmException e)
                {
                    throw new LunaException("LunaCipherRC5Ecb.Caught NoSuchAlgorithmException: "
                        + e.getMessage());
                }
                catch(NoSuchProviderException e)
                {
                    throw new LunaException("LunaCipherRC5Ecb.Caught NoSuchProviderException: "
                        + e.toString());
                }

                // init with the spec
                try
                {
                    // This spec has no IV, because ECB has none; the first argument is the
                    // version.
                    mAlgParams.init(new RC5ParameterSpec(   1,
                                                            numRounds,
                                                            wordSize )
                                                );
                }
                catch(Exception e)
                {
                    // The error is reported as InvalidKeyException because this overload declares
                    // no parameter exception.
                    throw new InvalidKeyException("LunaCipherRC5Ecb.Bad paramSpec." + e.getMessage());
                }
            }
            else        // pretty useless without params if we're not encrypting,
                        // compromise on how we indicate an error
            {
                // Decryption must be given the parameters used for encryption, so no default is
                // offered.
                throw new InvalidKeyException("LunaCipherRC5Ecb.Need to specify params.");
            }
		}

		// From here on mAlgParams is never null.
		super.engineInit(opmode, key, random);
	}

    // helper for lazy loading RC5ParameterSpec.
    static Class classForName (String name)
    {
        try
        {
            // ClassNotFoundException is turned into an Error, so callers need no checked handling.
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // cache some reflection 
    static Class rc5ParameterSpecClass;
}
