package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.x509.X509Key;

public abstract class LunaSignature extends SignatureSpi
{
	protected boolean       mIsSign;			// is this a signature or a verification operation?
	protected long          mMechType;			// digital inSignature mechanism
	protected boolean       mOperationActive;	// is there an inSignature/verification operation currently active?
	protected AlgorithmParameters mAlgParams;	// algorithm parameters
	protected LunaKey       mKey;
	protected byte[]        mByteArray;			// accumulates incoming long data
	/**
	 * Mechanism parameters passed to SignInit and VerifyInit. They are empty unless a subclass
	 * replaces them.
	 */
	protected byte[] params = new byte[0];
	protected LunaAPI lunaAPI = LunaSlotManager.getInstance().getLunaAPI();

	/**
	 * Initialize this signature
	 */
	public LunaSignature(long mechType)
	{
		mMechType = mechType;
		mOperationActive = false;
		mAlgParams = null;
		mByteArray = new byte[0];
	}

	/**
	 * Complete current operation, if any.
	 */
	protected void complete(LunaSession sess) {
		/**
		 * After a CKR_DATA_LEN_RANGE return value, the token state is the same as it was before the
		 * signature/verification was attempted.
		 *
		 * To handle retry scenarios they will force the token to complete the signature or verification.
		 *
		 * This code will only get hit in fringe cases where the buffer given to engineSign/engineVerify
		 * is not big enough.
		 *
		 */
		if (sess == null) {
			return;
		}
		// Finishes whatever operation is pending with a throwaway buffer, and ignores any failure.
		// The 512-byte size matches the raw buffer in engineSign.
		try {
			if (mIsSign) {
				byte array[] = new byte[512];
				lunaAPI.SignFinal(sess.GetSessionHandle(), array, 0, array.length);
			} else {
				// An empty signature is enough to end a pending verify, and its result is ignored.
				lunaAPI.VerifyFinal(sess.GetSessionHandle(), new byte[0], 0, 0);
			}
		} catch (Exception ce) {
			// ignored: this only cleans up the pending operation
		}

		//clear down any accumulated bytes
		mByteArray = new byte[0];
	}


	/**
	 * Initialize signature for verification with a public key.
	 */
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException, ProviderException
	{
		// A LunaPublicKey is used as is. Other keys are rebuilt as Luna public keys from their
		// components, and an X509Key is reparsed from its encoding.
		if (publicKey instanceof LunaPublicKey)
			mKey = (LunaKey)publicKey;
		else if (publicKey instanceof RSAPublicKey) {
			RSAPublicKey key = (RSAPublicKey) publicKey;
			mKey = new LunaPublicKeyRsa(key.getPublicExponent(), key.getModulus());
		} else if( publicKey instanceof DSAPublicKey ) {
			DSAPublicKey key = (DSAPublicKey) publicKey;
			// This assumes the DSA key carries parameters. getParams() must not be null.
			mKey = new LunaPublicKeyDsa(key.getParams().getP(), key.getParams().getQ(), key.getParams().getG(), key.getY());
		} else if (publicKey instanceof ECPublicKey) {
			ECPublicKey key = (ECPublicKey) publicKey;
			mKey = new LunaPublicKeyECDsa14(key.getW(), key.getParams());
		} else if (publicKey instanceof X509Key) {
			AsnSubjectPublicKeyInfo spki = new AsnSubjectPublicKeyInfo(((X509Key)publicKey).getEncoded());
			mKey = (LunaKey)spki.GetKey();
		} else {
			throw new InvalidKeyException("LunaSignature.InitVerify invalid public key type: " + publicKey.getClass().getName());
		}
		mIsSign = false;

		//clear down any accumulated bytes
		mByteArray = new byte[0];
	}

	/**
	 * Initialize signature for signing with a private key.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException, ProviderException
	{
		if( privateKey instanceof LunaPrivateKey )
			mKey = (LunaKey)privateKey;
		else if( (privateKey instanceof RSAPrivateKey) || (privateKey instanceof DSAPrivateKey) || (privateKey instanceof ECPrivateKey) )
			mKey = (LunaKey)LunaKey.InjectPrivateKey(privateKey);
		else
			throw new InvalidKeyException( "Invalid private key type:" + privateKey.getClass() );
		mIsSign = true;

		//clear down any accumulated bytes
		mByteArray = new byte[0];
	}

	/**
	 * Update the data to be inSignatured using the specified byte.
	 */
	protected void engineUpdate(byte b) throws SignatureException
	{
		engineUpdate(new byte[] { b }, 0, 1);
	}

	/**
	 * Update the data to be inSignatured using the subarray of the specified array of bytes.
	 */
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
	{
		// The new bytes are appended after the buffered ones. With 3 bytes buffered and len 2, the
		// new array holds 5 bytes. The else branch only skips an empty copy.
		byte[] bytes = new byte[len + mByteArray.length];

		if (mByteArray.length > 0) {
			System.arraycopy(mByteArray, 0, bytes, 0, mByteArray.length);
			System.arraycopy(b, off, bytes, mByteArray.length, len);
		} else {
			System.arraycopy(b, off, bytes, 0, len);
		}
		mByteArray = bytes;
	}

	/**
	 * Returns the signature
	 */
	protected byte[] engineSign() throws SignatureException, ProviderException
	{
		// This buffer is 600 bytes, larger than the 512-byte raw buffer, to leave room for
		// whatever EncodeSignature adds. The result is trimmed to the bytes actually written.
		byte[] result = new byte[600];
		int bytesWritten = engineSign(result, 0, result.length);
		byte[] result2 = new byte[bytesWritten];
		System.arraycopy(result, 0, result2, 0, bytesWritten);
		return result2;
	}

	/**
	 * Generate the signature and uninit to prepare for reuse.
	 */
	protected int engineSign(byte[] bytes, int offset, int len) throws SignatureException, ProviderException
	{
		// The raw signature is limited to 512 bytes. A longer one fails in SignFinal and takes the
		// catch path below.
		byte[] signature = new byte[512];
		int sessh = 0;
		int retLen;
		// The session is taken on the key's slot and is freed in finally on every path.
		LunaSession session = LunaSessionManager.getSession(mKey);

		try {
			sessh = session.GetSessionHandle();
			// All buffered data goes to the token in a single update, so nothing reaches the HSM
			// before engineSign runs.
			lunaAPI.SignInit(sessh, mMechType, mKey.GetKeyHandle(), params);
			// update
			lunaAPI.SignUpdate(sessh, mByteArray, 0, mByteArray.length);

			// final
			retLen = lunaAPI.SignFinal(sessh, signature, 0, signature.length);

		} catch (LunaCryptokiException lce) {
			/*
			 * After a CKR_DATA_LEN_RANGE return value, the token state is the same as it was before the
			 * signing method was called.
			 *
			 * To handle retry scenarios she will force the token to complete the signature.
			 *
			 * This code will only get hit in fringe cases where the buffer given to engineSign is not big enough.
			 *
			 */
			complete(session);    //force the complete on a non CKR_OK
			// complete runs before finally frees the session, so the session goes back to the
			// manager with no pending sign operation.
			throw lce;
		} finally {
			session.Free();
		}

		signature = EncodeSignature(signature, 0, retLen);

		// The signature has already been computed at this point. On a short buffer the exception
		// leaves mByteArray intact, so a retry signs the same data.
		if (len < signature.length) {
			throw new SignatureException("Buffer too short: " + len + " bytes provided, " + signature.length + " bytes required");
		}
		System.arraycopy(signature, 0, bytes, offset, signature.length);

		// discard any accumulated bytes
		mByteArray = new byte[0];

		return signature.length;
	}

	/**
	 * Verify the inSignature of the long data processed in update().
	 */
	protected boolean engineVerify(byte[] s) throws SignatureException, ProviderException {
		return engineVerify(s, 0, s.length);
	}

	/**
	 * Verify the specified inSignature on the data processed in update().
	 *
	 * @see java.security.Signature#verify(byte[])
	 */
	protected boolean engineVerify(byte[] s, int offset, int length) throws SignatureException, ProviderException {
		byte[] signature;
		int retVal = 0;
		int sessH = 0;

		LunaSession session = LunaSessionManager.getSession(mKey);

		try {
			// Decoded inside try, so a malformed signature still empties the buffer in finally.
			signature = DecodeSignature(s, offset, length);
			sessH = session.GetSessionHandle();
			sessH = session.GetSessionHandle();
			lunaAPI.VerifyInit(sessH, mMechType, mKey.GetKeyHandle(), params);
			lunaAPI.VerifyUpdate(sessH, mByteArray, 0, mByteArray.length);
			retVal = lunaAPI.VerifyFinal(sessH, signature, 0, signature.length);
		} catch (LunaCryptokiException lce) {
			/*
			 * After a CKR_DATA_LEN_RANGE return value, the token state is the same as it was before the
			 * signing method was called.
			 *
			 * To handle retry scenarios she will force the token to complete the signature.
			 *
			 * This code will only get hit in fringe cases where the buffer given to engineSign is not big enough.
			 *
			 */
			complete(session);        //complete the verification
			throw lce;
		} finally {
			session.Free();
			mByteArray = new byte[0];
		}

		// Only a return value of 1 counts as verified. Any other value yields false.
		return retVal == 1;
	}

	/**
	 * Set a configurable property
	 */
	@Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// do nothing
	}

	/**
	 * Parameters are ignored, so mAlgParams stays null unless a subclass sets it.
	 */
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		// do nothing
	}

	/**
	 * Get a configurable property.
	 */
	@Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return mAlgParams;
	}

	/**
	 * Pad and encode the signature using the parameters specified in PKCS#11
	 */
	protected abstract byte[] EncodeSignature(byte[] bytes, int offset, int len) throws SignatureException;

	/**
	 * Decode the signature using the parameters specified in PKCS#11 and strip the leading zeros
	 */
	protected abstract byte[] DecodeSignature(byte[] bytes, int offset, int len) throws SignatureException;
}
