/*
 * Overrides the parent's finishing steps so the token signs and verifies with CKM_RSA_PKCS_PSS
 * over the bare hash, without the wrapping sequence. PSS parameters come from mAlgParams, set
 * through engineSetParameter or, if absent, created at finish time with salt length 0. Their
 * 4-byte Luna encoding is expanded by encodePSSParameters into the 12-byte block given to SignInit
 * or VerifyInit. Key handling, init and update are inherited, and each finish clears
 * mOperationActive, so the next call re-initializes.
 */
package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;

public class LunaSignatureRSAWithDigestandPSS extends LunaSignatureRSAWithDigest
{
	public LunaSignatureRSAWithDigestandPSS(String digestName)
		{
		super(digestName);
		}

	protected int engineSign(byte[] outBuffer, int offset, int bufferLength) 
														throws SignatureException, ProviderException
		{
		if(!mOperationActive)
			{
				try
					{
					this.engineInitSign((PrivateKey)mKey);
					}
				catch(InvalidKeyException ike)
					{
					throw new SignatureException(ike.getMessage() + " (during re-init).");
					}
			}
		byte[] encodedSignature = new byte[512];
		int sigLen = 0;
		byte[] encodedData = mDigest.digest();
	
		var algParams = new byte[0];

		// Without caller parameters, a PSS object with salt length 0 is created and kept in
		// mAlgParams, so later operations reuse it instead of building another.
		if (mAlgParams == null)
		{
			try
			 {
					mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
					} 
			 catch(NoSuchAlgorithmException nsae)
				{
				throw new ProviderException("LunaSignatureSHA1withRSAandPSS: couldn't find PSS - "+
						 nsae.getMessage());
				}
			 catch(NoSuchProviderException nspe) 
				{
				throw new ProviderException("LunaSignatureSHA1withRSAandPSS: couldn't find LunaJCAProvider - "+
						 nspe.getMessage());
				}
			 var pss = new PSSParameterSpec(0);
			 try {
					mAlgParams.init(pss);
					}
				catch (InvalidParameterSpecException ipse2)
				{
					throw new LunaException("Invalid Parameter Spec.");

				}
		}

		// An encoding that is not 4 bytes long, or an unsupported digest name, surfaces here as
		// SignatureException.
		try
			{
			algParams = encodePSSParameters(mAlgParams.getEncoded("Luna"));
			} 
		catch (java.io.IOException ioe)
			{
			throw new SignatureException(ioe.getMessage());
			}

		LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();
		// The session is held in mSession for the duration of the call and set back to null once
		// freed.
		mSession = LunaSession.GetNewInstance();
		// Only RuntimeException is caught. The session goes to complete and is freed before the
		// exception is rethrown.
		try 
			{
			api.SignInit(mSession.GetSessionHandle(), LunaTokenConstants.CKM_RSA_PKCS_PSS, ((LunaKey)mKey).GetKeyHandle(), algParams);
			api.SignUpdate(mSession.GetSessionHandle(), encodedData,0, encodedData.length);
			// Cleared before SignFinal, so a failed finish still forces re-init on the next
			// update.
			mOperationActive=false;
			sigLen = api.SignFinal(mSession.GetSessionHandle(), encodedSignature,0, encodedSignature.length);
			} 
		catch(RuntimeException re)
			{
			complete(mSession);
			mSession.Free();
			re.printStackTrace();
			throw re;
			}

		mSession.Free();
		mSession = null;

		// As in the parent, the buffer size is checked only after the token has produced the
		// signature.
		byte[] sigBytes = EncodeSignature(encodedSignature, 0, sigLen);
		if(bufferLength < sigBytes.length)
			throw new SignatureException("provided buffer too short");

		System.arraycopy(sigBytes, 0, outBuffer, offset, sigBytes.length);
		return sigBytes.length;
		}

	protected boolean engineVerify(byte[] signature, int offset, int length) 
														throws SignatureException, ProviderException
		{
		if(!mOperationActive)
			{
			try
				{
				this.engineInitVerify((PublicKey)mKey);
				}
			catch(InvalidKeyException ike)
				{
				throw new SignatureException(ike.getMessage() + " (during re-init).");
				}
			}
		byte[] encodedData = mDigest.digest();
		var algParams = new byte[0];

		// Same default as in signing, and whichever of sign or verify runs first creates and keeps
		// it.
		if (mAlgParams == null)
		{
			try
			 {
					mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
					}
			 catch(NoSuchAlgorithmException nsae)
				{
				throw new ProviderException("LunaSignatureSHA1withRSAandPSS: couldn't find PSS - "+
						 nsae.getMessage());
				}
			 catch(NoSuchProviderException nspe) 
				{
				throw new ProviderException("LunaSignatureSHA1withRSAandPSS: couldn't find LunaJCAProvider - "+
						 nspe.getMessage());
				}
			 var pss = new PSSParameterSpec(0);
			 try {
					mAlgParams.init(pss);
					}
				catch (InvalidParameterSpecException ise)
				{
					throw new LunaException("Invalid Parameter Spec.");
				}
		}

		// Here the same encoding failure becomes LunaException rather than the SignatureException
		// used when signing.
		try
			{
			algParams = encodePSSParameters(mAlgParams.getEncoded("Luna"));
			} 
		catch (java.io.IOException ioe)
			{
			throw new LunaException("Unexpected IOException");
			}

		LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();
		boolean result = false;
		byte[] sig = DecodeSignature(signature, offset, length);
		mSession = LunaSession.GetNewInstance();
		int resultVal = 0;

		// A single attempt: unlike the parent's verify, there is no retry loop for transient token
		// errors.
		try
			{
			api.VerifyInit(mSession.GetSessionHandle(), LunaTokenConstants.CKM_RSA_PKCS_PSS, ((LunaKey)mKey).GetKeyHandle(), algParams);
			api.VerifyUpdate(mSession.GetSessionHandle(), encodedData, 0,encodedData.length);
			mOperationActive=false;
			resultVal = api.VerifyFinal(mSession.GetSessionHandle(), sig, 0,sig.length);
			} 
		catch(RuntimeException re)
			{
			complete(mSession);
			mSession.Free();
			throw re;
			}
	
		mSession.Free();
		mSession = null;

		// Only a token result of exactly 1 counts as a valid signature.
		if (resultVal == 1)
				result = true;
		else
				result = false;

		return result;
		}

	/**
	 * Creates a new PSS parameter object if absent or a spec is given. A null spec leaves existing
	 * parameters unchanged. A bad spec throws LunaException, not InvalidAlgorithmParameterException.
	 */
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		// A new object is made whenever a spec is given, so the init below always runs on an
		// uninitialized object, as AlgorithmParameters requires.
		if (mAlgParams == null || params != null)
				{
		 		 try
					{
		 			mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
		 			} 
		 		 catch(NoSuchAlgorithmException nsae)
			 			{
			 			throw new InvalidAlgorithmParameterException("LunaSignatureSHA1withRSAandPSS: couldn't find PSS - "+
			 																	nsae.getMessage());
			 			} 
	 			 catch(NoSuchProviderException nspe) 
		 				{
						throw new InvalidAlgorithmParameterException("LunaSignatureSHA1withRSAandPSS: couldn't find PSS - "+
			 																	nspe.getMessage());
	  	 			} 
	   			}
		if (params != null)
		{
		try {
				mAlgParams.init(params);
				}
				catch (InvalidParameterSpecException ipse2)
				 {
					throw new LunaException("Invalid Parameter Spec.");
				}
		}
	}

	protected byte[] encodePSSParameters(byte[] algParams) throws IOException
	{
		// Example: a 4-byte encoding S with "SHA256" yields bytes 0 to 3 from 592, bytes 4 to 7
		// from 2, and bytes 8 to 11 copied from S, with each integer written by
		// LunaAPI.EncodeInteger.
		if(algParams.length != 4)
			throw new IOException("LunaSignatureRSAWithDigestandPSS: Invalid PSS Salt Length.");

		var params = new byte[12];

		// The match is exact and case-sensitive, so "SHA-256" or "sha256" throws IOException. Each
		// accepted name maps to a fixed pair of integers for the first two slots.
		if (mDigMechType.equals("SHA1"))
		{
			LunaAPI.EncodeInteger(params, 0, 544);
			LunaAPI.EncodeInteger(params, 4, 1);
		}
		else if (mDigMechType.equals("SHA256"))
		{
			LunaAPI.EncodeInteger(params, 0, 592);
			LunaAPI.EncodeInteger(params, 4, 2);
		}
		else if (mDigMechType.equals("SHA224"))
		{
			LunaAPI.EncodeInteger(params, 0, 0x80000112);
			LunaAPI.EncodeInteger(params, 4, 5);
		}
		else if (mDigMechType.equals("SHA384"))
		{
			LunaAPI.EncodeInteger(params, 0, 608);
			LunaAPI.EncodeInteger(params, 4, 3);
		}
		else if (mDigMechType.equals("SHA512"))
		{
			LunaAPI.EncodeInteger(params, 0, 624);
			LunaAPI.EncodeInteger(params, 4, 4);
		}
		else
			throw new IOException("LunaSignatureRSAWithDigestandPSS: Invalid Hash Algorithm.");

		System.arraycopy(algParams, 0, params, 8, algParams.length);
		return params;
	}
}
