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
 * Class providing a Signature implementation for RSA PSS with a digest using Luna mechanisms.
 */

public class LunaSignatureRSAWithDigestandPSS extends LunaSignatureRSAWithDigest {

    /**
     * digestAlgName must be SHA1, SHA224, SHA256, SHA384 or SHA512. encodePSSParameters rejects
     * any other name when signing or verifying.
     */
    public LunaSignatureRSAWithDigestandPSS(String digestAlgName) {
        super(digestAlgName);
    }

    /**
     * Unlike the parent, this feeds the bare hash to the token with no algorithm-identifier
     * wrapping. It signs under mechanism 13L with the parameters from getParamBytes.
     */
    protected int engineSign(byte[] b, int off, int len) throws SignatureException, ProviderException {
        if (!mOperationActive) {
            try {
                engineInitSign((PrivateKey) mKey);
            } catch (InvalidKeyException ike) {
                throw new SignatureException("Invalid key during re-init", ike);
            }
        }

        byte[] lunaSignature = new byte[512];
        int sigLength = 0; // the actual number of bytes returned by SignFinal
        byte[] digestValue;
        digestValue = mDigest.digest();


        // mSession holds the session only for this call and is set back to null once the session
        // is freed.
        mSession = LunaSession.GetNewInstance();

        try {
            // initialize the signature operation
            lunaAPI.SignInit(mSession.GetSessionHandle(), LunaTokenConstants.CKM_RSA_PKCS_PSS,
                    ((LunaKey) mKey).GetKeyHandle(), getParamBytes());

            //Feed the digest
            lunaAPI.SignUpdate(mSession.GetSessionHandle(), digestValue, 0, digestValue.length);
            //Do the actual signature
            mOperationActive = false;
            // mOperationActive is cleared just above, so the next update re-inits even if
            // SignFinal throws.
            sigLength = lunaAPI.SignFinal(mSession.GetSessionHandle(), lunaSignature, 0, lunaSignature.length);
        } catch (RuntimeException e) {
            complete(mSession);
            throw e;
        } finally {
            mSession.Free();
        }

        mSession = null;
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
        return lunaSignature.length;
    }

    /**
     * Verifies the bare hash under mechanism 13L with a single attempt, unlike the parent's retry
     * loop. Returns false unless VerifyFinal returns 1.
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

        int retVal = -1;

        sigBytes = DecodeSignature(sigBytes, off, len);
        mSession = LunaSession.GetNewInstance();
        try {
            // initialize verification and call it on this byte array and key
            lunaAPI.VerifyInit(mSession.GetSessionHandle(), LunaTokenConstants.CKM_RSA_PKCS_PSS,
                    ((LunaKey) mKey).GetKeyHandle(), getParamBytes());

            lunaAPI.VerifyUpdate(mSession.GetSessionHandle(), digestValue, 0, digestValue.length);

            mOperationActive = false;

            retVal = lunaAPI.VerifyFinal(mSession.GetSessionHandle(), sigBytes, 0, sigBytes.length);
        } catch (RuntimeException e) {
            complete(mSession);
            throw e;
        } finally {
            mSession.Free();
        }

        mSession = null;

        return (retVal == 1);

    }

    //Internal method used by engineSign(), engineVerify()
    private byte[] getParamBytes()
            throws SignatureException {
        byte[] pbytes;
        pbytes = new byte[0];

        // Get the parameter bytes from AlgorithmParameter
        if (mAlgParams == null) {
            // We didn't get a parameter spec.  Make everything default.
            try {
                // If no parameters were set, default PSS parameters are created and stored in
                // mAlgParams, so later calls reuse them.
                mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
            } catch (NoSuchAlgorithmException nsae) {
                throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find PSS", nsae);
            } catch (NoSuchProviderException nspe) {
                throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find LunaJCAProvider", nspe);
            }

            // The default spec has a salt length of 0.
            AlgorithmParameterSpec tempaps = new PSSParameterSpec(0);
            try {
                mAlgParams.init(tempaps);
            } catch (InvalidParameterSpecException ipse) {
                throw new LunaException("Invalid parameter spec", ipse);
            }
        }

        try {
            // The "Luna" encoding must be exactly 4 bytes, or encodePSSParameters throws.
            pbytes = encodePSSParameters(mAlgParams.getEncoded("Luna"));
        } catch (IOException e) {
            // should never happen
            throw new SignatureException("Could not encode PSS parameters", e);
        }

        return pbytes;
    }

    /**
     * The PSS parameter object is created on first use. A null spec only makes sure the object
     * exists, while a non-null spec sets its values in a new object, which can be initialised
     * only once.
     */
    protected void engineSetParameter(AlgorithmParameterSpec aps) throws InvalidAlgorithmParameterException {
        if (mAlgParams == null || aps != null) {
            // We didn't get a parameter spec.  Make everything default.
            try {
                mAlgParams = AlgorithmParameters.getInstance("PSS", "LunaJCAProvider");
            } catch (NoSuchAlgorithmException nsae) {
                throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find PSS", nsae);
            } catch (NoSuchProviderException nspe) {
                throw new ProviderException("LunaSignatureRSAWithDigestandPSS: couldn't find LunaJCAProvider", nspe);
            }
        }

        if (aps != null) {
            try {
                mAlgParams.init(aps);
            } catch (InvalidParameterSpecException ipse) {
                throw new LunaException("Invalid parameter spec", ipse);
            }
        }
    }

    // Builds the mechanism parameters: hash mechanism, MGF id and the encoded salt length.
    protected byte[] encodePSSParameters(byte[] encodedSaltLength) throws IOException {
        byte[] retval;
        long hashMech;
        long mgf;

        if (encodedSaltLength.length != 4) {
            // should never happen
            throw new IOException("LunaSignatureRSAWithDigestandPSS: Invalid PSS salt length");
        }
        // The result holds three 4-byte fields. For SHA256, bytes 0-3 encode 592, bytes 4-7 encode
        // 2, and bytes 8-11 copy the salt bytes.
        retval = new byte[3 * 4];

        // Names are matched exactly and case-sensitively, and each digest has its own pair of
        // codes.
        if (mDigMechType.equals("SHA1")) {
            hashMech = 544L;
            mgf = 1;
        } else if (mDigMechType.equals("SHA224")) {
            hashMech = 597L;
            mgf = 5;
        } else if (mDigMechType.equals("SHA256")) {
            hashMech = 592L;
            mgf = 2;
        } else if (mDigMechType.equals("SHA384")) {
            hashMech = 608L;
            mgf = 3;
        } else if (mDigMechType.equals("SHA512")) {
            hashMech = 624L;
            mgf = 4;
        } else {
            throw new LunaException("LunaSignatureRSAWithDigestandPSS: Invalid hash algorithm " + mDigMechType);
        }

        // Every code here fits in an int, so the casts do not change the values.
        LunaAPI.EncodeInteger(retval, 0, (int) hashMech);
        LunaAPI.EncodeInteger(retval, 4, (int) mgf);
        System.arraycopy(encodedSaltLength, 0, retval, 8, encodedSaltLength.length);

        return retval;
    }
} // end class
