package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnAlgorithmIdentifier;
import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnNull;
import com.bribeto.crypto.X509.AsnOctetString;
import com.bribeto.crypto.X509.AsnSequence;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.io.IOException;
import java.security.InvalidKeyException;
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
 * This class extends LunaSignatureRSA to support the RSA with any chosen digest type.
 *
 */
public class LunaSignatureRSAWithDigest extends LunaSignatureRSA {

	protected MessageDigest		mDigest;					// MessageDigest object for performing digest operations
	protected String			mDigMechType;				// Name of the digest algorithm
	protected LunaSession		mSession;

    /**
     * Constructs a LunaSignatureRSAWithDigest object, using the specified
     * "digMech" digest algorithm
     *
     * @param digMech	Indicates which digest algorithm to use in signature generation
     */
	public LunaSignatureRSAWithDigest(String digMech) {
        // Parent's constructor was already called before we get here, as part of the
        // implicit super(); call.
		mDigMechType = digMech;
		mKey = null;
		mDigest = null;
		mOperationActive = false;
		mSession = null;
	}

	/**
	 * Accepts any LunaPublicKey, an RSAPublicKey rebuilt from its exponent and modulus, or an
	 * X509Key parsed from its encoding. Unlike the ECDSA variant, no key-size check is made
	 * against the digest.
	 */
	@Override
    protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException, ProviderException {
		// If the current signature operation is (or was) active, clean it up
		if (mOperationActive) {
			mDigest.digest();
		}

		if (!(pubKey instanceof LunaPublicKey)) {
			if (pubKey instanceof RSAPublicKey) {
				RSAPublicKey rsa = (RSAPublicKey)pubKey;
				// Arguments are in the order exponent, then modulus.
				mKey = new LunaPublicKeyRsa(rsa.getPublicExponent(),rsa.getModulus());
	       	} else if (pubKey instanceof X509Key) {
				AsnSubjectPublicKeyInfo asn = new AsnSubjectPublicKeyInfo(((X509Key)pubKey).getEncoded());
				mKey = (LunaKey)asn.GetKey();
			} else {
			throw new InvalidKeyException("Invalid public key type: " +
					pubKey.getClass().getName());
			}
		} else
			mKey = (LunaKey)pubKey;

	   	mIsSign = false;

		try {
			mDigest = MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
		} catch (NoSuchAlgorithmException e) {
			throw new LunaException("Couldn't find " + mDigMechType + " instance", e);
		} catch (java.security.NoSuchProviderException e) {
			throw new LunaException("Couldn't find LunaJCA provider", e);
		}
		mOperationActive = true;
	}

	@Override
    protected void engineInitSign(PrivateKey privKey) throws InvalidKeyException, ProviderException {
        // If the current signature operation is (or was) active, clean it up
        if (mOperationActive) {
            complete(null);		// NULL signals we want to abort the signature, not finish it
        }
		if (!(privKey instanceof LunaPrivateKey)) {
			if (privKey instanceof RSAPrivateKey) {
				// A non-Luna RSA private key is injected with InjectPrivateKey before use; any
				// other type is rejected.
				mKey = (LunaKey)LunaKey.InjectPrivateKey(privKey);
			} else {
				throw new InvalidKeyException("Invalid private key type: " +
						privKey.getClass().getName());
			}
		} else
			mKey = (LunaKey)privKey;

        mIsSign = true;

        try {
            mDigest = MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
        } catch (NoSuchAlgorithmException e) {
            throw new LunaException("Couldn't find " + mDigMechType + " instance", e);
        } catch (java.security.NoSuchProviderException e) {
            throw new LunaException("Couldn't find LunaJCA provider", e);
        }

		mOperationActive = true;
    }

	@Override
    protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException {
		// If not active, we have to re-init.  Otherwise we would continue adding
		// without having started over.
		if (!mOperationActive) {
			// Restarts in the last direction with the last key after sign or verify cleared
			// mOperationActive.
			try {
				if (mIsSign)
					engineInitSign((PrivateKey)mKey);
				else
					engineInitVerify((PublicKey)mKey);
			} catch (InvalidKeyException e) {
				// Just rethrow as a SignatureException
				throw new SignatureException("Invalid key during re-init", e);
			}
		}

		mDigest.update(in, inOffset, inLen);
    }

	@Override
    protected int engineSign(byte[] signature, int offset, int len)
            throws SignatureException, ProviderException {
        // If the object hasn't been initialized, or if we should have re-initialized,
        // and failed, then throw an exception
        if (!mOperationActive) {
			try {
				engineInitSign((PrivateKey)mKey);
			} catch (InvalidKeyException e) {
				// Just rethrow as a SignatureException
				throw new SignatureException(e.getMessage() + " (during re-init).");
			}
        }

		int intSignatureBufferLength = 512;					// Hard coded at maximum...
		byte [] baSignatureBuffer = new byte [intSignatureBufferLength];
		int signatureLength = 0;

		// CKM_RSA_PKCS only applies PKCS#1 v1.5 padding, so the DigestInfo SEQUENCE {
		// AlgorithmIdentifier(digest, NULL), OCTET STRING digest } is built here and signed as the
		// data.
		byte [] baData = mDigest.digest();					// Get the digest from the MessageDigest object
		AsnBase [] rgAsn = new AsnBase [2];
		rgAsn [0] = AsnAlgorithmIdentifier.GetInstance (mDigMechType, new AsnNull ());
		rgAsn [1] = AsnOctetString.ConstructOctetString(baData);
		// Encode
		AsnSequence asnDigestInfo = new AsnSequence (rgAsn);
		baData = asnDigestInfo.getEncoded();
		byte [] baAlgParams = new byte [0];

        // Get the parameters already in encoded form
        if(mAlgParams != null) {
            try {
                baAlgParams = mAlgParams.getEncoded("Luna");    // Luna encoding
            } catch (java.io.IOException e) {
                throw new LunaException("Unexpected IOException");
            }
        }

		// Get a free session handle.
		LunaSession session = LunaSessionManager.getSession(mKey);

		try {
			int sessionHandle = session.GetSessionHandle();

			// The mechanism is raw PKCS#1 v1.5, regardless of mDigMechType; the digest choice is
			// carried only inside the DigestInfo.
			lunaAPI.SignInit(sessionHandle, LunaAPI.CKM_RSA_PKCS, mKey.GetKeyHandle(), baAlgParams);
			lunaAPI.SignUpdate(sessionHandle, baData, 0, baData.length);
			// Cleared before SignFinal so a failed or finished operation makes the next call
			// re-initialise.
			mOperationActive = false;			// SignFinal ends the operation, successful or not
			signatureLength = lunaAPI.SignFinal(sessionHandle, baSignatureBuffer, 0, baSignatureBuffer.length);
		} catch (LunaCryptokiException lce) {
			complete(session);
			throw lce;
		} finally {
			// Re-cycle the session
			session.Free();
		}

		byte[] encodedSig = EncodeSignature(baSignatureBuffer, 0, signatureLength);
		// Checked only after the device has signed, so a short buffer still consumes the
		// operation.
		if (len < encodedSig.length)  {
			throw new SignatureException("Buffer too short; " +
				encodedSig.length + " expected, " + len + " provided");
		}
		
		System.arraycopy(encodedSig, 0, signature, offset, encodedSig.length);

        return encodedSig.length;
    }

	@Override
    protected boolean engineVerify(byte[] sigBytes, int offset, int len) throws SignatureException, ProviderException {
        // If the object hasn't been initialized, or if we should have re-initialized,
        // and failed, then throw an exception
        if (!mOperationActive) {
			try {
				engineInitVerify((PublicKey)mKey);
			} catch (InvalidKeyException e) {
				// Just rethrow as a SignatureException
				throw new SignatureException("Invalid key during re-init", e);
			}
        }

		// This must build byte-for-byte the same DigestInfo as engineSign. Otherwise the device
		// compares against different data and verification fails.
		byte [] baData = mDigest.digest();					// Get the digest from the MessageDigest object
		AsnBase [] rgAsn = new AsnBase [2];
		rgAsn [0] = AsnAlgorithmIdentifier.GetInstance (mDigMechType, new AsnNull ());
		rgAsn [1] = AsnOctetString.ConstructOctetString(baData);
		// Encode
		AsnSequence asnDigestInfo = new AsnSequence (rgAsn);
		baData = asnDigestInfo.getEncoded();
		byte [] baAlgParams = new byte [0];

        // Get the parameters already in encoded form
        if(mAlgParams != null) {
            try {
                baAlgParams = mAlgParams.getEncoded("Luna");    // Luna encoding
            } catch (java.io.IOException e) {
                throw new LunaException("Unexpected IOException", e);
            }
        }

		int digestLength = 0;
		// Decode sigBytes into format expected by SDK.
		byte[] newSig = DecodeSignature(sigBytes, offset, len);
		
		int returnValue;

		// Get a free session handle.
		LunaSession session = LunaSessionManager.getSession(mKey);

		try {
			int sessionHandle = session.GetSessionHandle();

			lunaAPI.VerifyInit(sessionHandle, LunaAPI.CKM_RSA_PKCS, mKey.GetKeyHandle(), baAlgParams);
			lunaAPI.VerifyUpdate(sessionHandle, baData, 0, baData.length);
			// Cleared before VerifyFinal, so the next update or verify call starts a fresh digest.
			mOperationActive = false;			// VerifyFinal ends the operation
			returnValue = lunaAPI.VerifyFinal(sessionHandle, newSig, 0, newSig.length);
		} catch (LunaCryptokiException lce) {
			// complete(session) runs before finally frees the session, and the device error is
			// rethrown unchanged.
			complete(session);
			throw lce;
		} finally {
			// Re-cycle the session
			session.Free();
		}

        // Only a result of exactly 1 counts as a valid signature.
        return (returnValue == 1);
	}
}
