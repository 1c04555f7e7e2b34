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
*This class represents an AES Cipher object in ECB mode.  If Cipher is fully
*initialized, based on the parameters used when getInstance was
*called, it will use this class to perform all the
*actual work.
*<p>
*For information on what values are supported by the various methods
*see LunaCipher.
*@see com.bribeto.cryptox.LunaCipher
*/
public
class LunaCipherAESEcb extends LunaCipher
{

	/************************************************************************\
	*  METHODS
	\************************************************************************/

	/**
	*Constructor.
	*/
	public
	LunaCipherAESEcb () 
	{
		// ECB takes no IV, so the two parameter-taking inits reject anything non-null. The
		// three-argument init passes straight through.
		super (4225L, "ECB", "NoPadding", 16, false); 
	}



	/************************************************************************\
	*  ENGINE METHODS
	*
	*  The following methods provide the actual functionallity for this class,
	*  and is what correspond to the methods in the base CipherSpi class.
	\************************************************************************/

	/**
	*Initializes this Cipher object with an encryption or decryption key, a 
	*cryptographic strength source of random bits based on the 
	*mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
	*ECB mode takes no parameters, so a non-null paramSpec is rejected.
	*/
	protected
void
engineInit
(
	int							opmode,          // IN: the operation mode of this cipher
	Key							key,             // IN: the key for this operation
	AlgorithmParameterSpec		paramSpec,       // IN: parameters for this operation
	SecureRandom				random			 // IN: the source of random bits used in this operation
)
throws  InvalidKeyException,
InvalidAlgorithmParameterException,
ProviderException
{
	//if not null, throw an exception
	if (paramSpec != null) 
		throw new InvalidAlgorithmParameterException("LunaCipherAESEcb.ECB mode doesn't use params.");

	//pass the key and random into the next one
	mAlgParams = null;
	// Clearing mAlgParams keeps parameters from an earlier init out of the encoding sent to the
	// token by LunaCipher.engineInit.
	this.engineInit(opmode, key, random);
}
/* engineInit() */



/**
*Initializes this Cipher object with an encryption or decryption key, a 
*cryptographic strength source of random bits based on the 
*mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
*ECB mode takes no parameters, so non-null params are rejected.
*/
protected
void
engineInit
(
	int						opmode,          // IN: the operation mode of this cipher
	Key						key,             // IN: the key for this operation
	AlgorithmParameters		params,          // IN: parameters for this operation
	SecureRandom			random           // IN: the source of random bits used in this operation
)
throws  InvalidKeyException,
InvalidAlgorithmParameterException,
ProviderException
{
	//if not null, throw an exception
	if (params != null) 
		throw new InvalidAlgorithmParameterException("LunaCipherAESEcb.ECB mode doesn't use params.");

	//pass the key and random into the next one
	mAlgParams = null;
	// Cleared for the same reason as in the spec overload.
	this.engineInit(opmode, key, random);
}
/* engineInit() */



/**
*Initializes this Cipher object with an encryption or decryption key and a 
*cryptographic strength source of random bits based on the 
*mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
*/
protected
	void
engineInit
(
		int             opmode,          // IN: the operation mode of this cipher
		Key             key,             // IN: the key for this operation
		SecureRandom    random           // IN: the source of random bits used in this operation
)
throws  InvalidKeyException,
ProviderException
{
	// Unlike the other two overloads, this does not clear mAlgParams. The re-init from update and
	// doFinal comes through here and keeps what the last init left.
	super.engineInit(opmode, key, random);
}
/* engineInit() */



}
