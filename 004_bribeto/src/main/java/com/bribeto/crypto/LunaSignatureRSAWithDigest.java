/*
 * Signs and verifies with RSA PKCS#1 v1.5 on the token. Input is hashed by a MessageDigest from
 * the LunaJCAProvider provider, and the hash is wrapped in an ASN.1 sequence of algorithm
 * identifier and octet string. That encoding is passed to the token with CKM_RSA_PKCS.
 * engineInitSign or engineInitVerify converts the key and obtains a fresh digest, engineUpdate
 * feeds it, and engineSign or engineVerify finishes. Both finishing methods clear
 * mOperationActive, so a later update or finish reruns the matching init with the stored mKey and
 * mIsSign.
 */
package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnAlgorithmIdentifier;
import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnNull;
import com.bribeto.crypto.X509.AsnOctetString;
import com.bribeto.crypto.X509.AsnSequence;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import sun.security.x509.X509Key;

/**  
 * This class provides an engine for signing or verifying using a message digest & RSA (PKCS1v15).
 * This implements the JCA Signature engine API
 */
public class LunaSignatureRSAWithDigest extends LunaSignatureRSA
{
	/**
	 * Digest name, used both to look up the MessageDigest and to build the algorithm identifier
	 * inside the signed encoding.
	 */
	protected String mDigMechType;
	protected MessageDigest mDigest;
	/**
	 * Token-side key from the last init, kept so that the operation can be re-initialized
	 * automatically after each finished sign or verify.
	 */
	protected Key mKey;
	/**
	 * Not used by this class's own sign and verify, which keep a local session; the PSS subclass
	 * holds its in-flight session here.
	 */
	protected LunaSession mSession;

	public LunaSignatureRSAWithDigest(String digestName)
		{
		super();
		mDigMechType = digestName;
		mKey = null;
		mDigest = null;
		mOperationActive = false;
		mSession = null;
		}

	protected void engineInitVerify(PublicKey pubKey)
												throws InvalidKeyException, ProviderException
		{
		// A pending operation's hash is computed and dropped, which resets the old digest before a
		// new one replaces it.
		if(mOperationActive)
			mDigest.digest();

		// Luna keys are used as is, other RSA public keys are rebuilt from exponent and modulus,
		// and X509Key encodings are parsed as SubjectPublicKeyInfo. Any other type is refused
		// before mKey or mIsSign change.
		if (pubKey instanceof LunaPublicKey)
			{
			mKey = (LunaKey)pubKey;
			}
		else if (pubKey instanceof RSAPublicKey)
			{
			RSAPublicKey rsa = (RSAPublicKey)pubKey;
			mKey = new LunaPublicKeyRsa(
				rsa.getPublicExponent(), 
				rsa.getModulus());	 
			}
		else if (pubKey instanceof X509Key)
			{
			mKey = new AsnSubjectPublicKeyInfo(((X509Key)pubKey).getEncoded()).GetKey();
			}
		else
			throw new InvalidKeyException("LunaSignatureRSAWithDigest.InitVerify " +
				"invalid public key type: " + pubKey.getClass().getName());

		mIsSign = false;

		// get a digest
		try
			{
			// A new digest is obtained on every init. A missing algorithm or provider surfaces as
			// LunaException rather than InvalidKeyException.
			mDigest =  MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
			}
		catch (NoSuchAlgorithmException nsa)
			{
			throw new LunaException("Couldn't find " + mDigMechType 
							+" instance: " + nsa.toString());
			}
		catch (NoSuchProviderException nsp)
			{
			throw new LunaException("Couldn't find " + mDigMechType 
							+ " provider: " + nsp.toString());
			}

		mOperationActive = true;
		}

	protected void engineInitSign(PrivateKey privateKey)
												throws InvalidKeyException, ProviderException
		{
		// Any unfinished operation is handed to complete before the key is replaced.
		if(mOperationActive)
			complete(null);

		if (privateKey instanceof LunaPrivateKey)
			{
			mKey = (LunaKey)privateKey;
			}
		else if (privateKey instanceof RSAPrivateKey)
			{
			// Non-Luna RSA private keys go through LunaKey.InjectPrivateKey, and its result
			// becomes the key handle source for signing.
			mKey = LunaKey.InjectPrivateKey(privateKey);
			}
		else
			throw new InvalidKeyException("LunaSignatureRSAWithDigest.InitSign " +
				"invalid private key type.");

		mIsSign = true;

		// get a digest
		try
			{
			mDigest =  MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
			}
		catch (NoSuchAlgorithmException nsa)
			{
			throw new LunaException("Couldn't find " + mDigMechType 
							+" instance: " + nsa.toString());
			}
		catch (NoSuchProviderException nsp)
			{
			throw new LunaException("Couldn't find " + mDigMechType 
							+ " provider: " + nsp.toString());
			}

		mOperationActive = true;
		}

	protected void engineUpdate(byte[] toSign, int offset, int length) throws SignatureException
		{
		// After a sign or verify has finished, the next update restarts the operation in the same
		// direction with the stored key, so a fresh digest receives the data.
		if(!mOperationActive)
			{
			if(this.mIsSign)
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
			else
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
			}
			
		mDigest.update(toSign, offset, length);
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
			
		// Receives the raw token signature, and its length is passed to SignFinal as the limit.
		byte[] encodedSignature = new byte[512];
		int sigLen = 0;
		byte[] encodedData = mDigest.digest();
		byte[] algParams = null;
		
		// Example for SHA256: the 32-byte hash becomes SEQUENCE { AlgorithmIdentifier(SHA256,
		// NULL), OCTET STRING(32 bytes) }, and that encoding, not the bare hash, is what the token
		// signs.
		AsnBase[] baseList = new AsnBase[2];
		baseList[0] = AsnAlgorithmIdentifier.GetInstance(mDigMechType, new AsnNull());
		baseList[1] = AsnOctetString.ConstructOctetString(encodedData);
		AsnSequence seq = new AsnSequence(baseList);

		encodedData = seq.getEncoded();
		algParams = new byte[0];
		// Extra mechanism parameters are sent only when mAlgParams has been set. Otherwise
		// SignInit gets an empty array.
		if (mAlgParams != null)
			{
			try
				{
				algParams = mAlgParams.getEncoded("Luna");
				}
			catch (java.io.IOException ioe)
				{
				throw new com.bribeto.crypto.LunaException("Unexpected IOException");
				}
			}

		LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();
		boolean done = false;
		int lastErrorSeen = -1;
		int lastErrorInstanceSeen = -1;
		int retries = 0;
		// Each signature uses its own new session, which is freed on both success and failure.
		LunaSession session = LunaSession.GetNewInstance();
		int sess = session.GetSessionHandle();
		int keyh = -1;
		try
			{
			api.SignInit(sess, LunaAPI.CKM_RSA_PKCS, ((LunaKey)mKey).GetKeyHandle(), algParams);
			api.SignUpdate(sess, encodedData,0,encodedData.length);
			// Cleared before SignFinal, so the next update or sign reinitializes even if SignFinal
			// throws.
			mOperationActive=false;
			sigLen = api.SignFinal(sess, encodedSignature,0,encodedSignature.length);
			session.Free();
			done = true;
			}
		catch(LunaCryptokiException lce)
			{
			// On failure the session is passed to complete, freed, and the exception is rethrown,
			// with no retry as verify has.
			complete(session);
			session.Free();
			lce.printStackTrace();
			throw lce;
			}
		catch(RuntimeException re)
			{
			complete(session);
			session.Free();
			re.printStackTrace();
			throw re;
			}

		byte[] sigBytes = EncodeSignature(encodedSignature, 0, sigLen);

		// The size check runs only after the token has signed, and the digest is already consumed,
		// so a rejected buffer means feeding the data again.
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
			
		boolean result = false;
		byte[] encodedData = mDigest.digest();
		byte[] algParams = null;
		
		AsnBase[] baseList = new AsnBase[2];
		baseList[0] = AsnAlgorithmIdentifier.GetInstance(mDigMechType, new AsnNull());
		baseList[1] = AsnOctetString.ConstructOctetString(encodedData);
		AsnSequence seq = new AsnSequence(baseList);

		encodedData = seq.getEncoded();
		algParams = new byte[0];
		if (mAlgParams != null)
			{
			try
				{
				algParams = mAlgParams.getEncoded("Luna");
				}
			catch (java.io.IOException ioe)
				{
				throw new com.bribeto.crypto.LunaException("Unexpected IOException");
				}
			}

		LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();

		// The inherited DecodeSignature turns the caller's signature into the byte form passed to
		// VerifyFinal.
		byte[] sig = DecodeSignature(signature, offset, length);

		// retry while the token reports a transient error
		boolean done = false;
		int lastErrorSeen = -1;
		int lastErrorInstanceSeen = -1;
		int retries = 0;
		LunaSession session=null;
		int resultVal = 0;
	
		// Each attempt opens a new session. Errors with CKR values 0x30, 0x90 or 0x91 are retried;
		// because retries starts at 0, the throw comes on the 502nd consecutive failure. Any other
		// token error ends the loop with resultVal still 0, so the method returns false instead of
		// throwing.
		do
			{
			try
				{
				session=LunaSession.GetNewInstance();
				int sess = session.GetSessionHandle();
				api.VerifyInit(sess,LunaAPI.CKM_RSA_PKCS,((LunaKey)mKey).GetKeyHandle(), algParams);
				api.VerifyUpdate(sess,encodedData,0,encodedData.length);
				mOperationActive=false;
				resultVal = api.VerifyFinal(sess,sig,0,sig.length);
				session.Free();
				done = true;
				}
			catch(LunaCryptokiException lce)
				{
				if(lce.GetCKRValue() == 0x30 
					|| lce.GetCKRValue() == 0x90
					|| lce.GetCKRValue() == 0x91)
					{
					if(retries > 500)
						{
						complete(session);
						session.Free();
						throw lce;
						}
					else
						retries++;
					}
				else
					{
					lce.printStackTrace();
					done = true;	// not a retryable error
					}
				session.Free();
				}
			catch(RuntimeException re)
				{
				complete(session);
				session.Free();
				throw re;
				}
			}
		while(!done);


		// Only a token result of exactly 1 counts as a valid signature.
		if (resultVal == 1)
			result = true;
		else
			result = false;

		return result;
		}
}
