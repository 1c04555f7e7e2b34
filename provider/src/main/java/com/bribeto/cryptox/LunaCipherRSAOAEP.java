package com.bribeto.cryptox;

import com.bribeto.crypto.LunaParameterSpecOAEP;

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

/**
 *
 * @see Cipher
 * @see LunaCipher
 */
public class LunaCipherRSAOAEP extends LunaCipher
{
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRSAOAEP()
	{
        // The arguments are block size 0 and the custom-padding flag, set for OAEP.
        super(9L, "NONE", "OAEPWithSHA1AndMGF1Padding", 0, true) ;
    }

    /** 
     * Initialise the cipher using AlgorithmParameterSpec.
     * The spec is converted to OAEP AlgorithmParameters of the
     * LunaJCAProvider before the cipher is initialised.
     *
     * @see LunaCipher
     * @see LunaCipherRSAOAEP
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec paramSpec,
                              SecureRandom random)
	    throws InvalidKeyException,
				InvalidAlgorithmParameterException,
                    ProviderException
    {
        // Unlike the block-cipher classes, lookup failures here become ProviderException, which
        // this method declares.
        if(paramSpec != null)
        {
            // convert paramSpec to algorithm parameters
            try
            {
                // this should succeed, otherwise we coded it wrong
                mAlgParams = AlgorithmParameters.getInstance("OAEP", "LunaJCAProvider");

                // init with the spec
                    mAlgParams.init(paramSpec);
            }
            catch(InvalidParameterSpecException e)
            {
                // A spec the OAEP parameters reject is treated as a caller error.
                throw new InvalidAlgorithmParameterException("LunaCipherRSAOAEP. Bad paramSpec -"
                                                        + e.getMessage());
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new ProviderException("LunaCipherRSAOAEP: couldn't find OAEP -"
                                                        + e.getMessage());
            }
            catch(NoSuchProviderException e)
            {
                throw new ProviderException("LunaCipherRSAOAEP: couldn't find LunaJCAProvider -"
                                                        + e.getMessage());
            }
        }
        else
        {
            // Clearing means the OAEP defaults are built below instead of reusing parameters from
            // an earlier init.
            mAlgParams = null;
        }

		// call engineInit to do the business.
		engineInit(opmode, key, random) ;
    }

    /** 
     * Initialise the cipher using AlgorithmParameters.
     * The parameters must convert to a LunaParameterSpecOAEP.
     * 
     * @see LunaCipher
     * @see LunaCipherRSAOAEP
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
	    throws InvalidKeyException,
				InvalidAlgorithmParameterException,
                    ProviderException
    {
        if(params != null)
        {
            AlgorithmParameterSpec paramSpec = null;
            
            // The conversion only checks that params yields a LunaParameterSpecOAEP. The spec is
            // discarded and params itself is stored. The Class is cached after the first lookup.
            try
            {
                // check that the parameters convert to a LunaParameterSpecOAEP
                paramSpec = params.getParameterSpec(parameterSpecOaepClass == null
                                                            ? (parameterSpecOaepClass 
                                                            = classForName("com.bribeto.crypto.LunaParameterSpecOAEP"))
                                                            : parameterSpecOaepClass);
            }
            catch(InvalidParameterSpecException e)
            {
                // Params of another kind are rejected before mAlgParams changes.
                throw new InvalidAlgorithmParameterException("LunaCipherRSAOAEP. Bad params."
                                                        + e.getMessage());
            }

            // The stored object is the caller's own, not a copy.
            mAlgParams = params;
        }
        else
        {
            // Null parameters clear mAlgParams, so the defaults below apply.
            mAlgParams = null;
        }

		// call engineInit to do the business.
		engineInit(opmode, key, random) ;
    }

    /** 
     * Initialise a cipher.
     * Uses params from engineInit(opmode, key, params, random). If
     * this wasn't called, we need to use defaults.
     *
     * @see LunaCipher
     * @see LunaCipherRSAOAEP
     */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException, ProviderException
	{
		// check if the user has specified parameters
		if(mAlgParams == null)
        {
            // no parameters specified - use the default OAEP parameters
            try
            {
                // Unlike RC2 and RC5, defaults apply in every mode. They come from
                // LunaParameterSpecOAEP's no-argument constructor.
                mAlgParams = AlgorithmParameters.getInstance("OAEP", "LunaJCAProvider");
                mAlgParams.init(new LunaParameterSpecOAEP());
            }
            catch(InvalidParameterSpecException e)
            {
                // A rejected default is a provider fault rather than a caller error.
                throw new ProviderException("LunaCipherRSAOAEP: default parameter spec failed -"
                                                        + e.getMessage());
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new ProviderException("LunaCipherRSAOAEP: couldn't find OAEP -"
                                                        + e.getMessage());
            }
            catch(NoSuchProviderException e)
            {
                throw new ProviderException("LunaCipherRSAOAEP: couldn't find LunaJCAProvider -"
                                                        + e.getMessage());
            }
        }
        
        // do default inits
        super.engineInit(opmode, key, random);
    }
    
    // helper for LunaParameterSpecOAEP
    static Class classForName(String name)
    {
        try
        {
            // ClassNotFoundException becomes an Error, so callers need no checked handling.
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // cached LunaParameterSpecOAEP class
    static Class parameterSpecOaepClass;
}
