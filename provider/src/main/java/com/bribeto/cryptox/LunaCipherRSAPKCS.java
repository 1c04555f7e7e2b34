package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaPrivateKeyRsa;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

/**
 *
 * @see Cipher
 * @see LunaCipher
 * @see LunaCipherRSAPKCS
 */
public class LunaCipherRSAPKCS extends LunaCipher
{
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRSAPKCS()
	{
		// The arguments are mechanism type 1, block size 0 and the custom-padding flag. The
		// decrypt-with-public-key path below changes the mechanism type.
		super(LunaAPI.CKM_RSA_PKCS, "ECB", "PKCS1Padding", 0, true) ;
	}

    /** 
     * Initialise the cipher using AlgorithmParameterSpec.
     * There are no params for RSA, so throw exceptions.
     *
     * @see LunaCipher
     * @see LunaCipherRSAPKCS
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec paramSpec,
                              SecureRandom random)
	    throws InvalidKeyException,
					InvalidAlgorithmParameterException,
					ProviderException
	{
        // PKCS#1 v1.5 takes no parameters, so only null is accepted.
        if(paramSpec != null)
        {
            throw new InvalidAlgorithmParameterException("LunaCipherRSAPKCS. PKCS#1v1.5 padding doesn't use params.");
        }
        else
        {
            mAlgParams = null;
        }
        
        engineInit(opmode, key, random);
	}

    /** 
     * Initialise the cipher using AlgorithmParameters.
     * There are no params for RSA, so if there's one throw exceptions.
     *
     * @see LunaCipher
     * @see LunaCipherRSAPKCS
     */
	protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
		throws InvalidKeyException,
				InvalidAlgorithmParameterException,
					ProviderException
	{
		// The same rule applies to AlgorithmParameters.
		if (params != null)
        {
            throw new InvalidAlgorithmParameterException("LunaCipherRSAPKCS: PKCS#1v1.5 padding doesn't use params.");
        }
        else
        {
            mAlgParams = null;
        }

		// call engineInit to do the business.
		engineInit(opmode, key, random);
	}

    /** 
     * Initialise a cipher.
     * Encryption with a private key is done as an RSA signature,
     * decryption with a public key as a raw RSA encryption.
     *
     * @see LunaCipher
     * @see LunaCipherRSAPKCS
     */
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException, ProviderException
	{
        // These are reset on every init, so a public-key decrypt set up earlier cannot make
        // engineDoFinal strip padding or run raw RSA on a later operation.
        mOperationReversed = false;
        mMechType = LunaAPI.CKM_RSA_PKCS;
        // if a signature is still pending on this cipher instance,
        // finish it before starting a new one

        if(opmode == Cipher.ENCRYPT_MODE && key instanceof PrivateKey)
        {
            // finish any pending signature
            if(mOperationActive)
            {
                // A signature still pending from an earlier init is completed and its output
                // dropped, so the new Signature starts clean.
                try
                {
                    mSignature.sign();
                }
                catch(SignatureException e)
                {
                    throw new LunaException(e.getMessage());
                }
            }
            
            // reset some vars
            mOpMode = opmode;
            // The accumulator is emptied so that input from a previous operation is never signed.
            mAccumulatorSize = 0;

            // set the signature stuff up

            if(key instanceof LunaPrivateKeyRsa)
            {
                // Only Luna RSA private keys and other RSAPrivateKeys are accepted. The latter go
                // through LunaKey.InjectPrivateKey; any other key type is refused.
                mKey = (LunaPrivateKeyRsa) key;
            }
            else if(key instanceof RSAPrivateKey)
            {
                mKey = (LunaPrivateKeyRsa) LunaKey.InjectPrivateKey((PrivateKey) key);
            }
            else
            {
                throw new InvalidKeyException("LunaCipherRSAPKCS.Init invalid key type.");
            }

            // this must succeed if the above keyCast succeeds
            try
            {
                // Encrypting with a private key is carried out as an RSA signature from the
                // provider.
                mSignature = Signature.getInstance("RSA", "LunaJCAProvider");
            }
            catch(Exception e)
            {
                throw new LunaException(e.getMessage());
            }
            
            mSignature.initSign((LunaPrivateKeyRsa) mKey);
            // This flag tells engineDoFinal that the Signature is ready; after a finished
            // signature it must be re-created.
            mOperationActive = true;
        }
        else if(opmode == Cipher.DECRYPT_MODE && key instanceof PublicKey)
        {
            // we're emulating this, so a decryption becomes a raw RSA encryption

            mMechType = 3L;
            // This flag makes engineDoFinal remove the block type 01 padding itself, because the
            // device call uses no padding.
            mOperationReversed = true;
            // The underlying cipher runs in ENCRYPT_MODE with the public key, which gives raw RSA.
            super.engineInit(Cipher.ENCRYPT_MODE, key, random);
        }
        else    // start a cipher inplementation if there is no signing going on
        {
            // Encrypting with a public key and decrypting with a private key go to LunaCipher
            // unchanged.
            super.engineInit(opmode, key, random);
        }
	}

    /**
     * There are three paths: signing for private-key encryption, raw RSA plus unpadding for
     * public-key decryption, and LunaCipher for everything else.
     */
    protected int engineDoFinal(byte buffer[],
                                int offset,
                                int length,
                                byte output[],
                                int outputOffset)
        throws ShortBufferException,
                    ProviderException
    {
        int result = -1;

        // handle the signing case first
        if(mOpMode == Cipher.ENCRYPT_MODE && mKey instanceof PrivateKey)
        {
            // reinit cipher if it was only a do-update
            if(!mOperationActive)
            {
                try
                {
                    // After a completed signature mOperationActive is false, so a second doFinal
                    // re-creates the Signature with the same key.
                    engineInit(mOpMode, mKey, (SecureRandom) null);
                }
                catch(InvalidKeyException e)
                {
                    throw new LunaException(e.getMessage() + " (during re-init).");
                }
            }
            
            // encrypt/sign the bytes (should be one block-worth)
            if(length != 0)
            {
                // transfer bytes to o/p buffer
                if(length + mAccumulatorSize > mAccumulator.length)
                {
                    // The accumulator capacity bounds one operation. Larger input fails here
                    // rather than being truncated.
                    throw new LunaException("Too much data for a single-part operation");
                }

                System.arraycopy(buffer, offset, mAccumulator, mAccumulatorSize, length);
                mAccumulatorSize += length;
            }

            // flag that the op is complete
            mOperationActive = false;

            try
            {
                mSignature.update(mAccumulator, 0, mAccumulatorSize);
                // The result is the number of signature bytes written at outputOffset.
                result = mSignature.sign(output, outputOffset, output.length - outputOffset);
            }
            catch(SignatureException e)
            {
                throw new LunaException(e.getMessage());
            }
        }
        else if(mOperationReversed)
        {
            // raw RSA with the public key, then strip the PKCS#1 block type 01 padding
            
            // allocate a temporary buffer large enough to
                // decrypt into
            byte tempBuff[] = new byte[length + mAccumulatorSize + 11];

            // decrypt into tempBuff
            int numBytes = super.engineDoFinal(buffer, offset, length, tempBuff, 0);

            // unformat PKCS#1 block type 01. We use no padding in calling the HSM
            int i = 0;
            // The expected layout is one zero byte, 01, at least eight FF bytes, 00, then the data.
            // For example, 00 01, eight FF bytes, 00 41 42 leaves i at 11 and returns 2 bytes.
            if(tempBuff[i] == 0)
                i++;

            // unpad

            // check block type (ie MSB == 1 for s/w decryption)
            if(i == 1 && tempBuff[i] == 1)
            {
                // -1 is 0xFF as a signed byte.
                while(++i < numBytes && tempBuff[i] == -1)
                    ; // skip padding bytes
                if(i < 10 || i >= numBytes || tempBuff[i] != 0)
                {
                    // The FF run must hold at least eight bytes and end in a 00 separator within
                    // the block, otherwise the block is rejected.
                    throw new LunaException("LunaCipherRSAPKCS: Bad padding [2]");
                }
                else
                {
                    i++;
                    // return unpadded plain text
                    System.arraycopy(tempBuff, i, output, outputOffset, numBytes - i);
                    result = numBytes - i;
                }
            }
            else
            {
                // A block that does not start with 00 01 is rejected as bad padding.
                throw new LunaException("LunaCipherRSAPKCS: Bad padding [1]");
            }

            // TODO: Do we need to scrub the tempBuff?
        }
        else    // worth a call to super
	    {
            // Other combinations use LunaCipher's normal final step.
            result = super.engineDoFinal(buffer, offset, length, output, outputOffset);
	    }

        return result;
    }

    /**
     * This is set only by an encrypt-with-private-key init; the other paths never use it.
     */
    private Signature mSignature;
    private boolean mOperationReversed;
}
