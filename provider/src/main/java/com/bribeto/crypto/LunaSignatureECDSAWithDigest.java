package com.bribeto.crypto;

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
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import sun.security.x509.X509Key;

/**
 * This class extends LunaSignatureECDSA to support ECDSA with any chosen digest type.
 *
 */
public class LunaSignatureECDSAWithDigest extends LunaSignatureECDSA {

	protected MessageDigest		mDigest;					// MessageDigest object for performing digest operations
	protected String			mDigMechType;				// Name of the digest algorithm
	protected LunaSession		mSession;

    /**
     * Constructs a LunaSignatureECDSAWithDigest object, using the specified
     * "digMech" digest algorithm
     *
     * @param digMech	Indicates which digest algorithm to use in signature generation
     */
	public LunaSignatureECDSAWithDigest(String digMech) {
        // Parent's constructor was already called before we get here, as part of the
        // implicit super(); call.
		mDigMechType = digMech;
		mKey = null;
		mDigest = null;
		mOperationActive = false;
		mSession = null;
	}

	/**
	 * Uses the same key conversions as LunaSignatureECDSA and also creates a fresh digest.
	 * expectedSize must be set here, because engineVerify pads r and s to it through
	 * DecodeSignature.
	 */
	@Override
    protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException, ProviderException {
		// If the current signature operation is (or was) active, clean it up
		if (mOperationActive) {
			mDigest.digest();
		}

		if (!(pubKey instanceof LunaPublicKey)) {
			if (pubKey instanceof ECPublicKey) {
				ECPublicKey ecPubKey = (ECPublicKey)pubKey;
				mKey = new LunaPublicKeyECDsa14(ecPubKey.getW(), ecPubKey.getParams());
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
			// Each init creates a new digest, so input from an earlier operation is never carried
			// over. A lookup failure surfaces as LunaException, not InvalidKeyException.
			mDigest = MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
		} catch (NoSuchAlgorithmException e) {
			throw new LunaException("Couldn't find " + mDigMechType + " instance: " + e.toString());
		} catch (java.security.NoSuchProviderException e) {
			throw new LunaException("Couldn't find " + mDigMechType + " provider: " + e.toString());
		}
		// This must come after the digest lookup, because the check reads the digest length.
		checkKeyLength();

		mOperationActive = true;

		// Find the key's field size. This is required when we finish to know
		// how much of the returned signature relates to "r" and how much
		// relates to "s".
		
		expectedSize = ((LunaECUtils.getFieldSize(((LunaPublicKeyECDsa14)mKey).getParams()) + 7) >> 3);
	}

	@Override
    protected void engineInitSign(PrivateKey privKey) throws InvalidKeyException, ProviderException {
        // If the current signature operation is (or was) active, clean it up
        if (mOperationActive) {
            complete(null);		// NULL signals we want to abort the signature, not finish it
        }

		if (!(privKey instanceof LunaPrivateKey)) {
			if (privKey instanceof ECPrivateKey) {
				// Signing does not set expectedSize. EncodeSignature splits the raw result by its
				// own length instead.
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
            throw new LunaException("Couldn't find " + mDigMechType + " instance: " + e.toString());
        } catch (java.security.NoSuchProviderException e) {
            throw new LunaException("Couldn't find " + mDigMechType + " provider: " + e.toString());
        }
		checkKeyLength();

		mOperationActive = true;
    }

    /**
     * Rejects curves with fewer bits than the digest; for example, a 256-bit curve with a 48-byte
     * digest (384 bits) fails. If the parameters, curve or field are missing, the check is
     * skipped. mKey must be an ECKey by this point.
     */
    private void checkKeyLength() throws InvalidKeyException {

		ECKey ecKey = (ECKey)mKey;
		if (null == ecKey.getParams() || null == ecKey.getParams().getCurve() ||
			null == ecKey.getParams().getCurve().getField())
				return;					// unable to extract the field, punt

        int keysize = LunaECUtils.getFieldSize(ecKey.getParams());
		int dsize = 8 * mDigest.getDigestLength();

		if (keysize < dsize)
			throw new InvalidKeyException("Curve is too small for a " + dsize + "-bit digest");
	}

	@Override
    protected void engineUpdate(byte[] in, int inOffset, int inLen) throws SignatureException {
		// If not active, we have to re-init.  Otherwise we would continue adding
		// without having started over.
		if (!mOperationActive) {
			// sign and verify clear mOperationActive, so an update after a finished operation
			// starts over with the last key and the same direction.
			if (mIsSign) {
				try {
					engineInitSign((PrivateKey)mKey);
				} catch (InvalidKeyException e) {
					// Just rethrow as a SignatureException
					throw new SignatureException(e.getMessage() + " (during re-init).");
				}
			} else {
				try {
					engineInitVerify((PublicKey)mKey);
				} catch (InvalidKeyException e) {
					// Just rethrow as a SignatureException
					throw new SignatureException(e.getMessage() + " (during re-init).");
				}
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
				throw new SignatureException("Invalid key during re-init", e);
			}
        }

		// The raw r||s for a 521-bit curve is 2 * 66 = 132 bytes, well within this buffer.
		int intSignatureBufferLength = 512;					// Hard coded at maximum...
		byte [] baSignatureBuffer = new byte [intSignatureBufferLength];
		int signatureLength = 0;

		// The device receives only this digest under plain CKM_ECDSA, so hashing with mDigMechType
		// happens here and not on the device.
		byte [] baData = mDigest.digest();					// Get the digest from the MessageDigest object
		byte [] baAlgParams = new byte [0];

        // Get the parameters already in encoded form
        if(mAlgParams != null) {
            try {
                baAlgParams = mAlgParams.getEncoded("Luna");    // Luna encoding
            } catch (java.io.IOException e) {
                throw new LunaException("Unexpected IOException", e);
            }
        }

		// Get a free session handle.
		LunaSession session = LunaSessionManager.getSession(mKey);

		try {
			int sessionHandle = session.GetSessionHandle();

			lunaAPI.SignInit(sessionHandle, LunaAPI.CKM_ECDSA, mKey.GetKeyHandle(), baAlgParams);
			lunaAPI.SignUpdate(sessionHandle, baData, 0, baData.length);
			// Cleared before SignFinal so that, even if it throws, the next call re-initialises
			// instead of reusing a finished operation.
			mOperationActive = false;			// SignFinal ends the operation, successful or not
			signatureLength = lunaAPI.SignFinal(sessionHandle, baSignatureBuffer, 0, baSignatureBuffer.length);
		} catch (LunaCryptokiException lce) {
			// complete(session) runs while the session is still held; finally frees it afterwards
			// on every path.
			complete(session);
			throw lce;
		} finally {
			// Re-cycle the session
			session.Free();
		}

		// Encode signature and copy it in return value.
		byte[] encodedSig = EncodeSignature(baSignatureBuffer, 0, signatureLength);
		// Checked only after the device has signed, so a short buffer still uses up the operation.
		if (len < encodedSig.length)  {
			throw new SignatureException("Buffer too short; " +
				encodedSig.length + " expected, " + len + " provided");
		}
		
		System.arraycopy(encodedSig, 0, signature, offset, encodedSig.length);

        // Reset state 
        mByteArray = new byte[0];
        return encodedSig.length;
    }

	@Override
    protected boolean engineVerify(byte[] sigBytes, int offset, int length) 
				throws SignatureException, ProviderException {
        // If the object hasn't been initialized, or if we should have re-initialized,
        // and failed, then throw an exception
        if (!mOperationActive) {
			try {
				engineInitVerify((PublicKey)mKey);
			} catch (InvalidKeyException e) {
				// Just rethrow as a SignatureException
				throw new SignatureException(e.getMessage() + " (during re-init).");
			}
        }
		// The digest is taken before decoding, so a malformed signature still resets it.
		byte [] baData = mDigest.digest();					// Get the digest from the MessageDigest object
		// Decode sigBytes into format expected by SDK.
		byte[] newSig = DecodeSignature(sigBytes, offset, length);

		int digestLength = 0;
		byte [] baAlgParams = new byte [0];

        // Get the parameters already in encoded form
        if(mAlgParams != null) {
            try {
                baAlgParams = mAlgParams.getEncoded("Luna");    // Luna encoding
            } catch (java.io.IOException e) {
                throw new LunaException("Unexpected IOException");
            }
        }

		// Assume the signature will be invalid, and the Luna SDK will tell us otherwise.
		int returnValue = -1;

		// Get a free session handle.
		LunaSession session = LunaSessionManager.getSession(mKey);

		try {
			int sessionHandle = session.GetSessionHandle();

			lunaAPI.VerifyInit(sessionHandle, LunaAPI.CKM_ECDSA, mKey.GetKeyHandle(), baAlgParams);
			lunaAPI.VerifyUpdate(sessionHandle, baData, 0, baData.length);
			mOperationActive = false;			// VerifyFinal ends the operation
			returnValue = lunaAPI.VerifyFinal(sessionHandle, newSig, 0, newSig.length);
		} catch (LunaCryptokiException lce) {
			complete(session);
			throw lce;
		} finally {
			// Re-cycle the session
			session.Free();
		}

        // Only a result of exactly 1 counts as valid.
        return (returnValue == 1);
	}
}
