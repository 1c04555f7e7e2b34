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
 * @see LunaCipherRC5Cbc
 */
public class LunaCipherRC5Cbc extends LunaCipher
{   
   /**
    * This lets subclasses supply their own mechanism type and padding name while reusing the RC5
    * CBC parameter handling below.
    */
   protected LunaCipherRC5Cbc(long pMechanismType,
                                  String pModeName,
                                  String pPaddingName,
                                  int pBlockSize,
                                  boolean pMustBeSinglepart)
	{
        super(pMechanismType, pModeName, pPaddingName, pBlockSize, pMustBeSinglepart); 
    }
    
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRC5Cbc()
	{
		// The arguments are an 8-byte block size, CBC mode and no padding.
		super(818L, "CBC", "NoPadding", 8, false) ;
	}

    /** 
     * Initialise the cipher using AlgorithmParameterSpec.
     * Only accept RC5ParameterSpec, no other, as the parameters
     * must adhere to the PKCS#11 specification. A RC5 IV is
     * required also - the detailed information of the IV (eg
     * LSB or MSB, etc) is up to the client. The specified IV 
     * will be passed to the HSM as-is.
     *
     * @see LunaCipher
     * @see LunaCipherRC5Cbc
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec paramSpec,
                              SecureRandom random)
	    throws InvalidKeyException,
					InvalidAlgorithmParameterException,
					ProviderException
	{
        // The spec becomes provider "RC5CBC" parameters. If the provider rejects it, the caller
        // gets InvalidAlgorithmParameterException.
        if(paramSpec != null)
        {
            // convert paramSpec to algorithm parameters

            try
            {
                // this should succeed, otherwise we coded it wrong
                mAlgParams = AlgorithmParameters.getInstance("RC5CBC", "LunaJCAProvider");
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new LunaException("LunaCipherRC5Cbc.Caught NoSuchAlgorithmException: "
                        + e.getMessage());
            }
            catch(NoSuchProviderException e)
            {
                throw new LunaException("LunaCipherRC5Cbc.Caught NoSuchProviderException: "
                        + e.toString());
            }

            // init with the spec
            try
            {
                mAlgParams.init(paramSpec);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException("LunaCipherRC5Cbc.Bad paramSpec." + e.getMessage());
            }
        }
        else
        {
            // A null spec clears any earlier parameters, so the encryption defaults below apply.
            mAlgParams = null;
        }
        
        mKeepParams = true;
        engineInit(opmode, key, random);
	}

    /** 
     * Initialise the cipher using AlgorithmParameters.
     * Only accept RC5Parameters, no other.
     *
     * @see LunaCipher
     * @see LunaCipherRC5Cbc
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
			RC5ParameterSpec rc5ParamSpec = null;

            try
            {
                // The cast exposes the IV for the check below. The spec Class is looked up once
                // and then cached.
                rc5ParamSpec = (RC5ParameterSpec) params.getParameterSpec(rc5ParameterSpecClass  == null
                ? (rc5ParameterSpecClass = classForName("javax.crypto.spec.RC5ParameterSpec"))
                : rc5ParameterSpecClass );
			}
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException("LunaCipherRC5Cbc.Bad params." + e.getMessage());
			}

            // CBC needs an IV, so params without one are rejected before they are stored.
            byte[] rc5SpecIV = rc5ParamSpec.getIV();
            if(rc5SpecIV == null)
            {
                throw new InvalidAlgorithmParameterException("LunaCipherRC5Cbc: IV needed for CBC mode.");
            }
        }

         // if all looks good stick it somewhere.
		mAlgParams = params;

		// call engineInit to do the business.
		mKeepParams = true;
		engineInit(opmode, key, random) ;

	}

    /** 
     * Initialise a cipher.
     * Uses params from engineInit(opmode, key, params, random). If
     * this wasn't called, we need to use defaults.
     * PKCS#11 requires a IV for CBC.
     *
     * @see LunaCipher
     * @see LunaCipherRC5Cbc
     */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException, ProviderException
	{
		// check if the user has specified parameters; an encrypt init with the key alone takes
		// the defaults, not the parameters of an earlier init
		if(mAlgParams == null || (opmode == Cipher.ENCRYPT_MODE && !mKeepParams))
        {
            // no parameters specified - defaults are only allowed for encryption

            if(opmode == Cipher.ENCRYPT_MODE)
            {
                // The default IV is 8 random bytes, matching the block size. It comes from the
                // caller's SecureRandom, or from a new one when random is null. It is kept only
                // inside mAlgParams.
                byte[] iv = new byte[8];
                SecureRandom ivRandom = (random != null) ? random : new SecureRandom();
                ivRandom.nextBytes(iv);
                // These defaults exist only for encryption. Decryption has to be given the same
                // values explicitly.
                int numRounds = 10; 
                int wordSize = 32;

                // build an AlgorithmParameters object 
                try
                {
                    mAlgParams = AlgorithmParameters.getInstance("RC5CBC", "LunaJCAProvider");
                }
                catch(NoSuchAlgorithmException e)
                {
                    throw new LunaException("LunaCipherRC5Cbc.Caught NoSuchAlgorithmException: "
                        + e.getMessage());
                }
                catch(NoSuchProviderException e)
                {
                    throw new LunaException("LunaCipherRC5Cbc.Caught NoSuchProviderException: "
                        + e.toString());
                }

                // init with the spec
                try
                {
                    // The first argument is the RC5ParameterSpec version.
                    mAlgParams.init(new RC5ParameterSpec(   1,
                                                            numRounds,
                                                            wordSize,
                                                            iv)
                                                );
                }
                catch(Exception e)
                {
                    // Any failure is reported as InvalidKeyException, since this overload declares
                    // no parameter exception.
                    throw new InvalidKeyException("LunaCipherRC5Cbc.Bad paramSpec." + e.getMessage());
                }
            }
            else        // pretty useless without params if we're not encrypting,
                        // compromise on how we indicate an error
            {
                // Without parameters there is nothing to decrypt against, so every mode other than
                // ENCRYPT_MODE is refused here.
                throw new InvalidKeyException("LunaCipherRC5Cbc.Need to specify params.");
            }
		}
		mKeepParams = false;

		// From here on mAlgParams is never null.
		super.engineInit(opmode, key, random);
	}

    // helper for lazy loading RC5ParameterSpec.
    static Class classForName (String name)
    {
        try
        {
            // ClassNotFoundException is rethrown as an Error, so callers need no checked handling.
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
