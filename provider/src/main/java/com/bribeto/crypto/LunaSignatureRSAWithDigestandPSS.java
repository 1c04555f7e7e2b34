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

/**
 * RSA PSS signature engine. The digest is computed in Java and only the hash goes to the HSM.
 * Parameters come from a "PSS" AlgorithmParameters of LunaJCAProvider.
 */
public class LunaSignatureRSAWithDigestandPSS extends LunaSignatureRSAWithDigest {

	/**
	 * Constructor.
	 * @param digestAlgName The digest algorithm
	 * @throws ProviderException
	 */
	public LunaSignatureRSAWithDigestandPSS(String digestAlgName) {
		super(digestAlgName);
	}

	/**
	 * If no operation is active, the engine re-initialises with the stored key, so the object can
	 * sign again after a previous sign. The digest is finished first, then SignInit, SignUpdate
	 * and SignFinal run on a session taken for the key.
	 */
	protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException, ProviderException {
		if (!this.mOperationActive) {
			try {
				this.engineInitSign((PrivateKey)this.mKey);
			} catch (InvalidKeyException e) {
				throw new SignatureException("Invalid key during re-init", e);
			}
		}

		// SignFinal writes the raw signature here; 512 bytes holds a signature from a key of up to
		// 4096 bits.
		byte[] tempOut = new byte[512];
		int outLen = 0;

		// We have to create the digest first since we can't do the sign in a single call.
		byte[] digest = this.mDigest.digest();
		this.mSession = LunaSessionManager.getSession(this.mKey);
		try {
			this.lunaAPI.SignInit(this.mSession.GetSessionHandle(), LunaTokenConstants.CKM_RSA_PKCS_PSS, this.mKey.GetKeyHandle(), getParamBytes());
			this.lunaAPI.SignUpdate(this.mSession.GetSessionHandle(), digest, 0, digest.length);
			// Cleared before SignFinal, so the next call re-initialises even if SignFinal throws.
			this.mOperationActive = false;
			outLen = this.lunaAPI.SignFinal(this.mSession.GetSessionHandle(), tempOut, 0, tempOut.length);
		} catch (LunaCryptokiException e) {
			// On an HSM error the session goes through complete() before being freed, and the
			// exception is rethrown unchanged.
			complete(this.mSession);
			throw (e); // NOSONAR
		} finally {
			// The session is freed on every path, whether signing succeeds or fails.
			this.mSession.Free();
		}
		this.mSession = null;

		// The length check below uses the encoded signature, not the raw HSM output.
		byte[] sig = EncodeSignature(tempOut, 0, outLen);

		// Nothing is written to outbuf when the space is too short.
		if (len < sig.length) {
			throw new SignatureException("Buffer too short; " + sig.length + " expected, " + len + " provided");
		}

		System.arraycopy(sig, 0, outbuf, offset, sig.length);
		return sig.length;
	}

	/**
	 * Verification mirrors signing. The digest is finished in Java and sent through VerifyUpdate.
	 * The signature bytes are decoded before VerifyFinal.
	 */
	protected boolean engineVerify(byte[] sigBytes, int offset, int length) throws SignatureException, ProviderException {
		if (!this.mOperationActive) {
			try {
				this.engineInitVerify((PublicKey)this.mKey);
			} catch (InvalidKeyException e) {
				throw new SignatureException("Invalid key during re-init", e);
			}
		}

		byte[] digest = this.mDigest.digest();
		byte[] sig = DecodeSignature(sigBytes, offset, length);
		int rv = 0;

		this.mSession = LunaSessionManager.getSession(this.mKey);
		try {
			lunaAPI.VerifyInit(this.mSession.GetSessionHandle(), LunaTokenConstants.CKM_RSA_PKCS_PSS, this.mKey.GetKeyHandle(), getParamBytes());
			lunaAPI.VerifyUpdate(this.mSession.GetSessionHandle(), digest, 0, digest.length);
			// Cleared before VerifyFinal, so the next call re-initialises even if VerifyFinal
			// throws.
			this.mOperationActive = false;
			rv = lunaAPI.VerifyFinal(this.mSession.GetSessionHandle(), sig, 0, sig.length);
		} catch (LunaCryptokiException e) {
			complete(this.mSession);
			throw (e); // NOSONAR
		} finally {
			this.mSession.Free();
		}
		this.mSession = null;

		// 1 indicates a valid signature
		return rv == 1;
	}

	/**
	 * Builds the mechanism parameter bytes for SignInit and VerifyInit. If no parameters were set,
	 * a salt length of 0 is stored in mAlgParams and reused by later calls.
	 */
	private byte[] getParamBytes() throws SignatureException {
		byte[] paramBytes = new byte[0];
		if (mAlgParams == null) {
			try {
				mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
			} catch (NoSuchAlgorithmException nsae) {
				throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find PSS", nsae);
			} catch (NoSuchProviderException nspe) {
				throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find LunaJCAProvider", nspe);
			}

			// No parameters were set, so default to a salt length of 0
			PSSParameterSpec spec = new PSSParameterSpec(0);
			try {
				mAlgParams.init(spec);
			} catch (InvalidParameterSpecException ipse) {
				throw new LunaException("Invalid parameter spec", ipse);
			}
		}
		
		try {
			// The "Luna" encoding yields the 4-byte salt length that encodePSSParameters requires.
			paramBytes = encodePSSParameters(mAlgParams.getEncoded("Luna"));
		} catch (IOException ioe) {
			throw new SignatureException("Could not encode PSS parameters", ioe);
		}
		
		return paramBytes;
	}
	
	/**
	 * A null spec only makes sure mAlgParams exists; parameters set earlier are kept. A spec
	 * always goes into a new AlgorithmParameters, which can be initialised only once.
	 */
	protected void engineSetParameter(AlgorithmParameterSpec param) throws InvalidAlgorithmParameterException {
		// If we don't have an AlgoritmParameters yet, or a spec is given, then create one
		if (mAlgParams == null || param != null) {
			try {
				mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
			} catch (NoSuchAlgorithmException nsae) {
				throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find PSS", nsae);
			} catch (NoSuchProviderException nspe) {
				throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find LunaJCAProvider", nspe);
			}
		}
		
		if (param != null) {
			try { 
				mAlgParams.init(param);
			} catch (InvalidParameterSpecException ipse) {
				throw new LunaException("Invalid parameter spec", ipse);
			}
		}
	}

	/**
	 * Returns 12 bytes: hashAlg at offset 0, mgf at 4 and the salt length at 8, each a 4-byte
	 * field. For SHA256 this is 0x250, then 0x2, then the four salt bytes.
	 */
	protected byte[] encodePSSParameters(byte[] lunaEncodedPSSParams) throws IOException {
		/*
		 * Defines that the parameters to RSAPSS are sent to the luna in using the following structure
		 * 
		 * typedef struct _CK_RSA_PKCS_PSS_PARAMS {
         *     CK_MECHANISM_TYPE   hashAlg;
         *     CK_RSA_PKCS_MGF_TYPE   mgf;
         *     CK_ULONG   usSaltLen;
		 * } CK_RSA_PKCS_PSS_PARAMS;
		 */

		// The input is the 4-byte PSS salt length.  Make sure we have what we expect
		if (lunaEncodedPSSParams.length != 4) {
			throw new IOException("LunaSignatureRSAWithDigestandPSS: Invalid PSS salt length");
		}
		
		// Put the data into the structure desribed in CK_RSA_PKCS_PSS_PARAMS.
		byte[] encodedMsg = new byte[12];
		// hashAlg and mgf follow mDigMechType as a pair. Any other digest name is rejected before
		// anything is written.
		long hashAlg = 0;
		long mgf = 0;
		if (mDigMechType.equals("SHA1")) {
			hashAlg = 0x220;
			mgf = 0x1;
		} else if (mDigMechType.equals("SHA224")) {
			hashAlg = 0x255;
			mgf = 0x5;
		} else if (mDigMechType.equals("SHA256")) {
			hashAlg = 0x250;
			mgf = 0x2;
		} else if (mDigMechType.equals("SHA384")) {
			hashAlg = 0x260;
			mgf = 0x3;
		} else if (mDigMechType.equals("SHA512")) {
			hashAlg = 0x270;
			mgf = 0x4;
		} else {
			throw new LunaException("LunaSignatureRSAWithDigestandPSS: Invalid hash algorithm " + mDigMechType);
		}

		// Narrowed to int so each value fills exactly one 4-byte field.
		LunaAPI.EncodeInteger(encodedMsg, 0, (int) hashAlg);
		LunaAPI.EncodeInteger(encodedMsg, 4, (int) mgf);
		System.arraycopy(lunaEncodedPSSParams, 0, encodedMsg, 8, lunaEncodedPSSParams.length);
		
		return encodedMsg;
	}
}
