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
import javax.crypto.spec.RC2ParameterSpec;

/**
 *
 * @see Cipher
 * @see LunaCipher
 * @see LunaCipherCbc
 */
public class LunaCipherRC2Ecb extends LunaCipher
{
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRC2Ecb()
	{
		// The arguments are the mechanism type, mode, padding name, an 8-byte block size and no
		// custom padding. This class only decides which RC2 parameters reach LunaCipher.
		super(257L, "ECB", "NoPadding", 8, false) ;
	}

    /** 
     * Initialise the cipher using AlgorithmParameterSpec.
     * The spec is converted to RC2 AlgorithmParameters of the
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
        // A non-null spec is wrapped in provider AlgorithmParameters, so every engineInit overload
        // stores the same kind of object in mAlgParams.
        if(paramSpec != null)
        {
            // convert paramSpec to algorithm parameters

            try
            {
                // this should succeed, otherwise we coded it wrong
                mAlgParams = AlgorithmParameters.getInstance("RC2", "LunaJCAProvider");
            }
            catch(NoSuchAlgorithmException e)
            {
                // Neither a missing algorithm nor a missing provider is a caller error, so both
                // are rethrown unchecked as LunaException. This method does not declare them.
                throw new LunaException("LunaCipherRC2Ecb.Caught NoSuchAlgorithmException: "
                        + e.getMessage());
            }
            catch(NoSuchProviderException e)
            {
                throw new LunaException("LunaCipherRC2Ecb.Caught NoSuchProviderException: "
                        + e.toString());
            }

            // init with the spec
            try
            {
                // A spec the RC2 parameters reject becomes InvalidAlgorithmParameterException,
                // which is what Cipher.init callers expect for bad parameters.
                mAlgParams.init(paramSpec);
            }
            catch(InvalidParameterSpecException e)
            {
                // No half-made parameters are kept, so a later init with the key alone takes the
                // defaults.
                mAlgParams = null;
                throw new InvalidAlgorithmParameterException("LunaCipherRC2Ecb.Bad paramSpec." + e.getMessage());
            }
        }
        else
        {
            // Clearing matters here: a value left from an earlier init would otherwise be reused
            // instead of the defaults.
            mAlgParams = null;
        }
        
        // All overloads end in the three-argument engineInit, which supplies defaults and then
        // calls LunaCipher.
        engineInit(opmode, key, random);
	}

    /** 
     * Initialise the cipher using AlgorithmParameters.
     * Only accept RC2Parameters, no other.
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
		// Null params are allowed and fall through to the defaults in the three-argument overload.
		if (params != null)
        {
			Object rc2ParamSpec = null;

            try
            {
                // The conversion only validates params; its result is discarded and params is
                // stored unchanged. The Class is looked up once and cached in a static field. A
                // race on first use only repeats the lookup.
                rc2ParamSpec = params.getParameterSpec(rc2ParameterSpecClass  == null
                    ? (rc2ParameterSpecClass = classForName("javax.crypto.spec.RC2ParameterSpec"))
                    : rc2ParameterSpecClass );
			}
            catch (InvalidParameterSpecException e)
            {
                // Params that cannot yield an RC2ParameterSpec are rejected before mAlgParams
                // changes.
                throw new InvalidAlgorithmParameterException("LunaCipherRC2Ecb.Bad params." + e.getMessage());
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
                // This default effective key size is used only when encrypting without parameters.
                // Decryption must be given matching parameters instead.
                int effectiveKeyBits = 256;
                try
                {
                    mAlgParams = AlgorithmParameters.getInstance("RC2", "LunaJCAProvider");
                }
                catch(NoSuchAlgorithmException e)
                {
                    throw new LunaException("LunaCipherRC2Ecb.Caught NoSuchAlgorithmException: "
                        + e.getMessage());
                }
                catch(NoSuchProviderException e)
                {
                    throw new LunaException("LunaCipherRC2Ecb.Caught NoSuchProviderException: "
                        + e.toString());
                }

                // init with the spec
                try
                {
                    mAlgParams.init(new RC2ParameterSpec(effectiveKeyBits));
                }
                catch(Exception e)
                {
                    throw new InvalidKeyException("LunaCipherRC2Ecb.Bad paramSpec." + e.getMessage());
                }
            }
            else        // pretty useless without params if we're not encrypting,
                        // compromise on how we indicate an error
            {
                // The error is signalled as InvalidKeyException because this overload declares no
                // parameter exception.
                throw new InvalidKeyException("LunaCipherRC2Ecb.Need to specify params.");
            }
		}

		// From here on mAlgParams is never null.
		super.engineInit(opmode, key, random);
	}

    // helper for lazy loading RC2ParameterSpec.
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
    static Class rc2ParameterSpecClass;
}
