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
 * Partial class providing a Signature implementation for mechanisms containing both RSA signature and digest operations.
 */
public class LunaSignatureRSAWithDigest extends LunaSignatureRSA {

    protected String mDigMechType;
    protected Key mKey;
    protected MessageDigest mDigest;
    protected LunaSession mSession;

    /**
     * digestAlgName is used both for MessageDigest.getInstance and for the algorithm identifier in
     * the wrapped digest. It is not checked until init or sign time.
     */
    public LunaSignatureRSAWithDigest(String digestAlgName)

    {
        super();
        mDigMechType = digestAlgName;
        mKey = null;
        mDigest = null;
        mOperationActive = false;
        mSession = null;
    }

    protected void engineInitVerify(PublicKey pubkey) throws InvalidKeyException, ProviderException {
        // Calling digest() resets the pending hash of the earlier operation. A new MessageDigest
        // instance replaces it below in any case.
        if (mOperationActive) {
            // A previous operation was started
            mDigest.digest();
        }

        // Keys from other providers are converted here. Plain RSA public keys are rebuilt from
        // their exponent and modulus, and X509Key encodings are parsed as SubjectPublicKeyInfo.
        if (!(pubkey instanceof LunaPublicKey)) {
            if (pubkey instanceof RSAPublicKey) {
                // Inject the public key
                RSAPublicKey rsaKey = (RSAPublicKey) pubkey;
                mKey = new LunaPublicKeyRsa(rsaKey.getPublicExponent(), rsaKey.getModulus());
            } else if (pubkey instanceof X509Key) {

                // a key from a certificate or similar.
                mKey =
                        new AsnSubjectPublicKeyInfo(pubkey.getEncoded()).GetKey();
            } else {
                // Any other key type is rejected before mKey or mIsSign change, so the previous
                // key stays in place.
                throw new InvalidKeyException
                        ("LunaSignatureRSAWithDigest.InitVerify" +
                                " invalid public key type: " +
                                pubkey.getClass().getName()); //get the name of the class that was passed
                //in
            }
        } else {
            mKey = pubkey;
        }

        // engineUpdate reads mIsSign to decide which init to replay once an operation has
        // finished.
        mIsSign = false;

        try {
            // Each init fetches a fresh digest, so data hashed for an earlier operation never
            // reaches this one.
            mDigest = MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
        } catch (NoSuchAlgorithmException nsae) {
            throw new LunaException("Couldn't find " + mDigMechType + " instance", nsae);
        } catch (NoSuchProviderException nspe) {
            throw new LunaException("Couldn't find LunaJCA provider", nspe);
        }


        mOperationActive = true;
    }

    /**
     * This follows the same flow as engineInitVerify, but an active operation is ended through
     * complete(null) rather than by draining the digest.
     */
    protected void engineInitSign(PrivateKey privkey) throws
             InvalidKeyException, ProviderException {
        if (mOperationActive) {
            // A previous operation was started
            complete(null);
        }


        if (!(privkey instanceof LunaPrivateKey)) {
            if (!(privkey instanceof RSAPrivateKey)) {
                throw new InvalidKeyException(

                        "LunaSignatureRSAWithDigest.InitSign invalid" +
                                " private key type."
                );
            }

            // Inject the private key
            mKey = LunaKey.InjectPrivateKey(privkey);
        } else {
            mKey = privkey;
        }

        mIsSign = true;
        try {
            mDigest = MessageDigest.getInstance(mDigMechType, "LunaJCAProvider");
        } catch (NoSuchAlgorithmException nsae) {
            throw new LunaException("Couldn't find " + mDigMechType + " instance", nsae);
        } catch (NoSuchProviderException nspe) {
            throw new LunaException("Couldn't find LunaJCA provider", nspe);
        }

        mOperationActive = true;
    }

    /**
     * Data only goes into the local digest. The token sees nothing until sign or verify.
     */
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        if (!mOperationActive) {
            // This can happen with code like this:
            //	sig.init(key)
            //	sig.update(data)
            //	sig.sign()
            //	sig.update(data)  // No rekeying required
            // If such a construct is attempted, we have no choice but to
            // re-init the signature.
            try {
                // mKey still holds the key from the last init, so the caller does not have to pass
                // a key again.
                if (mIsSign) {
                    engineInitSign((PrivateKey) mKey);
                } else {
                    engineInitVerify((PublicKey) mKey);
                }
            } catch (InvalidKeyException ike) {
                throw new SignatureException("Invalid key during re-init", ike);
            }
        }

        mDigest.update(b, off, len);
    }

    /**
     * Hashes locally and wraps the hash as SEQUENCE { AlgorithmIdentifier(digest, NULL), OCTET
     * STRING hash }. The token signs that encoding under mechanism 1L, and the method returns the
     * number of bytes written to b at off.
     */
    protected int engineSign(byte[] b, int off, int len) throws SignatureException, ProviderException {
        if (!mOperationActive) {
            try {
                engineInitSign((PrivateKey) mKey);
            } catch (InvalidKeyException ike) {
                throw new SignatureException(ike.getMessage() + " (during re-init).");
            }
        }

        // SignFinal reports how many of these 512 bytes it filled. 512 bytes holds a signature for
        // a modulus of up to 4096 bits.
        byte[] lunaSignature = new byte[512];
        int sigLength = 0; // the actual number of bytes returned by SignFinal
        byte[] digestValue;
        // digest() also resets mDigest, so a following update starts a new message.
        digestValue = mDigest.digest();

        // wrap the digest
        AsnBase digest = AsnOctetString.ConstructOctetString(digestValue);

        AsnBase[] toWrap = new AsnBase[2];

        toWrap[0] = AsnAlgorithmIdentifier.GetInstance(mDigMechType,
                new AsnNull());
        toWrap[1] = digest;

        AsnSequence wrappedDigest = new AsnSequence(toWrap);
        byte[] in = wrappedDigest.getEncoded();

        //get parameter Bytes from AlgorithmParameter object.
        byte[] pbytes;
        pbytes = new byte[0];
        // When no parameters are set, an empty array is passed to SignInit.
        if (mAlgParams != null) {
            try {
                pbytes = mAlgParams.getEncoded("Luna");
            } catch (IOException e) {
                throw new LunaException("Unexpected IOException");
            }
        }

        // Every signature uses its own session, which is freed in finally whether signing succeeds
        // or fails.
        LunaSession luna_session = LunaSession.GetNewInstance();
        int sessionPtr = luna_session.GetSessionHandle();

        try {
            // initialize the signature operation
            lunaAPI.SignInit(sessionPtr, LunaAPI.CKM_RSA_PKCS,
                    ((LunaKey) mKey).GetKeyHandle(), pbytes);

            // Feed the encoded digest
            lunaAPI.SignUpdate(sessionPtr, in, 0, in.length);

            // Do the actual signature
            mOperationActive = false;

            // mOperationActive is cleared just above, so a later update or sign re-inits even if
            // SignFinal throws.
            sigLength = lunaAPI.SignFinal(sessionPtr, lunaSignature, 0, lunaSignature.length);
        } catch (RuntimeException e) {
            // The session is handed to complete before the exception propagates.
            complete(luna_session);
            throw e;
        } finally {
            luna_session.Free();
        }
        // encode the raw signature
        lunaSignature = EncodeSignature(lunaSignature, 0, sigLength);

        // If the user hand us a buffer that is too small, we are caught with no
        // good choices.
        //  (1) We can throw a SignatureException.  Downside is that the
        //	signature we worked so hard to generate is lost.
        //  (2) We can copy as much as we can into the buffer.  The signature
        //	will be corrupt, but the caller still has the
        //	signature we got from the card.  Downside is that
        //	the user may not notice that there is an error.
        // I have opted for using (1).
        if (len < lunaSignature.length) {
            throw new SignatureException("Buffer " + "too short; " +
                    lunaSignature.length + " expected, " + len + " provided");
        } else {
            System.arraycopy(lunaSignature, 0, b, off, lunaSignature.length);
        }


        // This is the length after EncodeSignature, which may differ from sigLength.
        return lunaSignature.length;
    }

    /**
     * Uses the same wrapping as engineSign and verifies under mechanism 1L. Returns true only when
     * VerifyFinal returns 1.
     */
    protected boolean engineVerify(byte[] sigBytes, int off, int len) throws SignatureException,
            ProviderException {
        if (!mOperationActive) {
            // See note in engineUpdate as to the reason why.
            try {
                engineInitVerify((PublicKey) mKey);
            } catch (InvalidKeyException ike) {
                throw new SignatureException("Invalid key during re-init", ike);
            }
        }

        byte[] digestValue;

        digestValue = mDigest.digest();

        AsnBase digest = AsnOctetString.ConstructOctetString(digestValue);

        AsnBase[] toWrap = new AsnBase[2];

        toWrap[0] = AsnAlgorithmIdentifier.GetInstance(mDigMechType,
                new AsnNull());

        toWrap[1] = digest;

        AsnSequence wrappedDigest = new AsnSequence(toWrap);

        byte[] in = wrappedDigest.getEncoded();

        // Get the parameter bytes from AlgorithmParameter
        byte[] pbytes = new byte[0];
        if (mAlgParams != null) {
            try {
                pbytes = mAlgParams.getEncoded("Luna");
            } catch (IOException e) {
                throw new LunaException("Unexpected IOException", e);
            }
        }

        int retVal = 0;

        // The caller's encoded signature is converted to the token's raw form once, before any
        // session is opened.
        sigBytes = DecodeSignature(sigBytes, off, len);
        LunaSession luna_session = null;
        // Retry while the token reports errors 48, 144 or 145;
        // any other token error counts as a failed verification.
        boolean quit = false;
        // There are at most 501 attempts. After 500 retries the next listed error is rethrown.
        int num_tries = 0;
        do {
            try {
                // Each attempt gets a fresh session, freed in finally on every pass through the
                // loop.
                luna_session = LunaSession.GetNewInstance();
                int sessionPtr = luna_session.GetSessionHandle();
                // initialize verification and call it on
                // this byte array and key
                lunaAPI.VerifyInit(sessionPtr, LunaAPI.CKM_RSA_PKCS, ((LunaKey) mKey).GetKeyHandle(), pbytes);
                lunaAPI.VerifyUpdate(sessionPtr, in, 0, in.length);

                mOperationActive = false;
                // A retry repeats VerifyInit and VerifyUpdate with the same in and sigBytes, so the hash
                // is not recomputed.
                retVal = lunaAPI.VerifyFinal(sessionPtr, sigBytes, 0, sigBytes.length);
                quit = true;
            } catch (LunaCryptokiException lce) {
                int ckr_value = lce.GetCKRValue();
                if ((ckr_value != 48) &&
                        (ckr_value != 144) &&
                        (ckr_value != 145)) {
                    quit = true;
                } else if (num_tries >= 500) {
                    complete(luna_session);
                    throw lce;
                } else {
                    num_tries = num_tries + 1;
                }
            } catch (RuntimeException e) {
                complete(luna_session);
                throw e;
            } finally {
                luna_session.Free();
            }
        } while (!quit);


        return (retVal == 1);
    }

}
