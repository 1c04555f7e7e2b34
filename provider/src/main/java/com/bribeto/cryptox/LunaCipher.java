package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaKeyRsa;
import com.bribeto.crypto.LunaPrivateKeyRsa;
import com.bribeto.crypto.LunaPublicKeyRsa;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenConstants;
import com.bribeto.crypto.LunaTokenManager;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
*This class represents a Cipher object.  It cannot be instantiated
*directly, but instead must be inherited by specific cipher mechanism
*classes.
*<p>
*The Cipher object acquires a session for itself (held in member variable
*mSession) when an operation is initialized.  Updates go directly to the
*token.  On completion of the operation (a DoFinal), the session is freed
*and the operation is considered closed.  If an error occurs during the
*DoFinal, the operation is aborted completely.
*<p>
*If the object is destroyed while an operation is in progress, the
*finalizer disposes of the open operation and the allocated mSession object.
*<p>
*See each Do and Update method for further details of how this was done.
*@see javax.crypto.Cipher
*@see javax.crypto.NullCipher
*@see javax.crypto.CipherSpi
*/
public
abstract class LunaCipher extends CipherSpi
{

    /************************************************************************\
    *  DATA
    \************************************************************************/

    /**
    *The mechanism for this cipher object.
    */
    protected       long             mMechType;

    /**
    *The Session for this Cipher - when an operation is initialized a new
    *session object will be created and stored in this member.  It is freed
    *once the operation is finished.
    */
    private         LunaSession     mSession;

    /**
    *The AlgorithmParameters for this Cipher object.
    */
    protected       AlgorithmParameters     mAlgParams;

    /**
    *Set when an init given parameters, or the restart after a final, goes on to the
    *three-argument engineInit, so that mAlgParams is kept; an encrypt init with the key
    *alone takes new parameters instead.
    */
    protected       boolean         mKeepParams;

    /**
    *The block size for this Cipher object.
    */
    private         int             mBlockSize;

    /**
    *Is padding needed by this Cipher object?
    */
    private         boolean         mIsPadded;

    /**
    *Is this Cipher object a cipher block chaining one?
    */
    private         boolean         mIsCBC;

    /**
    *Is this object currently in mid-multi-part oepration?
    */
    private         boolean         mIsMultipart;

    /**
    *Is this a single-part operation cipher?
    */
    private         boolean         mMustBeSinglepart;

    /**
    *The size of this cipher's accumulator.
    */
    protected       int             mAccumulatorSize;

    /**
    *The accumulator for single-part only cipher objects.
    */
    protected       byte[]          mAccumulator;

    /**
    *Should we complete any operations? (i.e. is we have an operation "in progress")
    */
    protected       boolean         mOperationActive;

    /**
    *The operation mode that this cipher is in (encrypt, decrypt, etc..),
    *which is set by engineInit(...).
    */
    protected       int             mOpMode;

    /**
    *The mode based on mOpMode that is sent to the API.
    */
    private         int             mCipherMode;

    /**
    *The LunaKey for this Cipher object.
    */
    protected       LunaKey         mKey;



    /************************************************************************\
    *  METHODS
    \************************************************************************/

    /**
    *Constructor.
    */
    public
    LunaCipher
    (
        long            mechType,            // IN:  mechanism for object
        String          mode,                // IN:  desired chaining mode
        String          padding,             // IN:  desired padding type
        int             blockSize,           // IN:  the block size
        boolean         mustBeSinglepart     // IN:  is single-part only operation
    )
    {
        // The constructor never fails on an unsupported mode or padding. Those errors are only
        // printed below, and mIsCBC or mIsPadded keep their default of false.
        mMechType = mechType;
        mAlgParams = null;
        mBlockSize = blockSize;
        mSession = null;
        mOperationActive = false;
        mMustBeSinglepart = mustBeSinglepart;
        mAccumulatorSize = 0;
        mAccumulator = null;
        if (mMustBeSinglepart) {
            // Single-part ciphers get a fixed 512-byte accumulator. All data given to one
            // single-part operation must fit in it. Multi-part ciphers leave mAccumulator null.
            mAccumulator = new byte[512];
        }
        try {
            // This runs from the constructor, so a subclass override of engineSetMode or
            // engineSetPadding would see that subclass's own fields still at their defaults.
            this.engineSetMode(mode);
        }
        catch (NoSuchAlgorithmException e) {
            // An unknown mode is reported on standard error only, and the object is still built.
            System.err.println ("LunaCipher."+
                                "Caught NoSuchAlgorithmException: "+
                                e.getMessage());
        }
        try {
            this.engineSetPadding(padding);
        }
        catch (NoSuchPaddingException e2) {
            // An unknown padding is reported on standard error only, and the object is still
            // built.
            System.err.println ("LunaCipher."+
                                "Caught NoSuchPaddingException: "+
                                e2.getMessage());
        }
    }
    /* LunaCipher() */



    /**
    *This override of the Object.finalize() method will dispose of
    *the operation, as well as the session object we created for it.
    */
    public
    void
    finalize ()
    throws   Throwable
    {
        // Ends any token operation still open and frees the held session. It does nothing when no
        // session is held.
        this.complete ();

        super.finalize ();
    }



    /**
    *This method will shutdown an active operation.
    */
    private
    void
    complete ()
    {
        //if we hold a session, dispose of it
        if (mSession != null) {
            //if there is an active operation
            if (mOperationActive) {
                // The flag is cleared before CipherFinal. If CipherFinal throws, a later call to
                // complete only frees the session and does not finalize the same operation twice.
                LunaAPI theAPI = LunaTokenManager.getInstance().GetLunaAPI ();
                mOperationActive = false;
                //do a CipherFinal on the session to stop it; its output is dropped, but the
                //buffer must hold it, such as the padded last block of an encryption
                theAPI.CipherFinal (mCipherMode,
                                    mSession.GetSessionHandle(), //session handle
                                    new byte[512],             //data out
                                    0);
            }
            // The session is freed whether or not an operation was active. Nulling it makes a
            // second complete, such as from finalize, do nothing.
            mSession.Free();
            mSession = null;
        }
    }
    /*complete()*/



    /************************************************************************\
    *  ENGINE METHODS
    *
    *  The following methods provide the actual functionallity for this class,
    *  and is what correspond to the methods in the base CipherSpi class.
    \************************************************************************/

    /**
    *Sets the mode of this cipher.
    */
    protected
    void
    engineSetMode
    (
        String      mode     // IN: the requested mode
    )
    throws NoSuchAlgorithmException
    {
        // Set mode to requested mode (if supported)
        if (mode.equals("CBC")) {
            // "CBC" and "ECB" must match exactly, including case. Only "NONE" is matched ignoring
            // case, and like ECB it leaves mIsCBC false.
            mIsCBC = true;
        } else if (mode.equals("ECB")) {
            mIsCBC = false;
        } else if (mode.compareToIgnoreCase("NONE") == 0) {
            mIsCBC = false;
        } else {
            // A null mode never gets here, because mode.equals throws NullPointerException first.
            throw new NoSuchAlgorithmException(
                "LunaCipher: Mode specified ("+mode+") is unsupported.");
        }
    }
    /* engineSetMode() */



    /**
    *Sets this cipher's padding method.
    */
    protected
    void
    engineSetPadding
    (
        String      padding  // IN: the requested padding
    )
    throws  NoSuchPaddingException
    {
        // Set pad to requested pad (if supported)
        if (padding.equals("PKCS5Padding")) {
            // Names match case-sensitively. The four padded names all set the same flag, so this
            // string does not tell them apart. The token operation is chosen by mMechType.
            mIsPadded = true;
        } else if (padding.equals("PKCS1v1_5")) {
            mIsPadded = true;
        } else if (padding.equals("PKCS1Padding")) {
            mIsPadded = true;
        } else if (padding.equals("OAEPWithSHA1AndMGF1Padding")) {
            mIsPadded = true;
        } else if (padding.equals("NoPadding")) {
            mIsPadded = false;
        } else {
            throw new NoSuchPaddingException(
                "LunaCipher: Padding specified ("+padding+") is unsupported.");
        }
    }
    /* engineSetPadding() */



    /**
    *Returns the initialization vector (IV) for this Cipher object.
    */
    protected
    byte[]
    engineGetIV ()
    {
        IvParameterSpec     ivSpec;
        byte[]              theIV;

        // A cipher without parameters, such as ECB, has no IV.
        if (mAlgParams == null) { return null; }

        try {
            // The IvParameterSpec class is looked up once and cached in the static field.
            ivSpec = (IvParameterSpec) mAlgParams.getParameterSpec(ivParameterSpecClass == null ? ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec") : ivParameterSpecClass);
            theIV = ivSpec.getIV();
        }
        catch (InvalidParameterSpecException e) {
            System.err.println("LunaCipher.Caught InvalidParameterSpecException: "+
                               e.getMessage());
            // Parameters that cannot be read as an IvParameterSpec give null instead of an
            // exception.
            return null;
        }

        return theIV;
    }
    /* engineGetIV() */



    /**
    *Returns the length in bytes that an output buffer would need to be in order
    *to hold the encryption/decryption of <i>inputLen</i> bytes with this Cipher 
    *object. 
    */
    protected
    int
    engineGetOutputSize
    (
        int     inputLen            // IN: number of bytes to be encrypted/decrypted
    )
    {
        //maybe wasteful, but RSA paddings make calculating this problematic.
        if ((mMechType == 9  ||
                                mMechType == LunaAPI.CKM_RSA_PKCS  ||
                                mMechType == 3))
        { return 512; }

        // Mechanisms 9, 1 and 3 always report 512, whatever the input. Every other mechanism
        // allows two blocks beyond the input, so 100 bytes with a 16-byte block give 132.
        return  (inputLen + (2 * this.engineGetBlockSize ()));
    }
    /* engineGetOutputSize() */



    /**
    *Returns the block length of this Cipher object.
    */
    protected
    int
    engineGetBlockSize ()
    { return mBlockSize; }
    /* engineBlockSize() */



    /**
    *Returns the parameters used with this Cipher object.
    */
    protected
    AlgorithmParameters
    engineGetParameters ()
    { return mAlgParams; }
    /* engineGetParameters() */



    /**
    *Initializes this Cipher object with an encryption or decryption key, a 
    *cryptographic strength source of random bits based on the 
    *mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
    */
    protected
    void
    engineInit
    (
        int             opmode,          // IN:  the operation mode of this cipher
        Key             key,             // IN:  the key for this operation
        SecureRandom    random           // IN:  the source of random bits used in this operation
    )
    throws  InvalidKeyException,
            ProviderException
    {
        // Order matters here. First the previous operation is closed. Then state is reset, a
        // session is taken for encrypt or decrypt only, the key is resolved, the parameters are
        // encoded, and finally the token operation starts.
        LunaAPI     theAPI;
        byte[]      algParamsData;


        // if this init was called during an operation, then we
        // need to close the initialized operation and dispose of
        // the allocated Session, also one kept by an init that failed
        complete();


        // get API handle
        theAPI = LunaTokenManager.getInstance().GetLunaAPI();
        // set the op mode and reset the multi-part flag
        mOpMode = opmode;
        // A new operation counts as single-part until engineUpdate sends data to the token.
        mIsMultipart = false;
        // reset the single-part accumulator to 0 bytes
        mAccumulatorSize = 0;
        // The token mode is 1 only for ENCRYPT_MODE. DECRYPT_MODE and the wrap and unwrap modes
        // all send 0.
        mCipherMode = 0;
        if (mOpMode == Cipher.ENCRYPT_MODE) { mCipherMode = 1; }

        // a session is only needed for encrypt or decrypt operations
        if (mOpMode == Cipher.ENCRYPT_MODE || mOpMode == Cipher.DECRYPT_MODE) {
            // Wrap and unwrap modes take no session here. engineWrap and engineUnwrap open their
            // own session on each call.
            mSession = LunaSession.GetNewInstance();
        }

        //get the key object
        if (key instanceof LunaKey) {
            // LunaKey is tested first so that a token key which also implements SecretKey or an
            // RSA interface is used as it is and not injected again. Non-RSA public and private
            // keys fall through to the rejection below.
            mKey = (LunaKey) key;
        } else if (key instanceof SecretKey) {
            //take the external key and turn it into a LunaSecretKey
            mKey = LunaSecretKey.InjectSecretKey((SecretKey) key);
        } else if (key instanceof RSAPrivateKey) {
            //take the external key and turn it into a LunaPrivateKey
            mKey = (LunaPrivateKeyRsa) LunaKey.InjectPrivateKey((PrivateKey) key);
        } else if (key instanceof RSAPublicKey) {
            //take the external key and turn it into a LunaPublicKey
            RSAPublicKey rpk = (RSAPublicKey) key;
            mKey = new LunaPublicKeyRsa(rpk.getPublicExponent(),
                                        rpk.getModulus());
        } else {
            throw new InvalidKeyException ("LunaCipher.Init invalid key type.");
        }

        // create byte array for parameters
        algParamsData = new byte[0];
        if (mAlgParams != null) {
            try {
                // The parameters go to the token in the "Luna" encoding. With no parameters set,
                // an empty array is sent. An IOException becomes an unchecked LunaException.
                algParamsData = mAlgParams.getEncoded("Luna");
            } catch (java.io.IOException e) {
                throw new LunaException ("Unexpected IOException");
            }
        }

        //initialize if an encrypt or decrypt mode
        if (mOpMode == Cipher.ENCRYPT_MODE || mOpMode == Cipher.DECRYPT_MODE) {
            // In wrap and unwrap modes no token operation starts, and mOperationActive stays
            // false.
            theAPI.CipherInit
            (
                mCipherMode,
                mSession.GetSessionHandle(),    //session handle
                mMechType,                      //cipher mechanism
                mKey.GetKeyHandle(),            //key handle
                algParamsData                   //parameter data
            );

            //now we're in an operation (mid-multi-part even if single-part op)
            mOperationActive = true;
        }

    }
    /* engineInit() */



    /************************************************************************\
    *  UPDATE AND FINAL OPERATIONS
    \************************************************************************/

    /**
    *Continues a multi-part update of data, and enciphers or deciphers the
    *result. This method is used on input too large to be processed in one
    *call, when multiple calls are required.
    */
    protected
    byte[]
    engineUpdate
    (
        byte[]      input,              // IN:  the input data
        int         inputOffset,        // IN:  where to start reading in "input"
        int         inputLen            // IN:  the number of bytes from which to process data
    )
    {
        // The output is staged in a buffer of inputLen plus 512 bytes. For example, 100 input
        // bytes get a 612-byte buffer.
        byte[]          returnBuffer, buffer = new byte[inputLen + 512];
        int             written = 0;

        try {
            written = this.engineUpdate(input, inputOffset, inputLen, buffer, 0);
        }
        catch (ShortBufferException e) {
            throw new LunaException ("Unexpected ShortBufferException");   //shouldn't happen
        }

        // Returns null, not an empty array, when nothing was produced. This is always the case for
        // single-part ciphers, which only buffer here.
        returnBuffer = null;
        if (written > 0) {
            returnBuffer = new byte[written];
            System.arraycopy(buffer, 0, returnBuffer, 0, written);
        }

        return returnBuffer;
    }
    /* engineUpdate() */



    /**
    *Continues a multi-part update of data, and enciphers or deciphers the
    *result. This method is used on input too large to be processed in one
    *call, when multiple calls are required.
    */
    protected
    int
    engineUpdate
    (
        byte[]      input,              // IN:  the input data
        int         inputOffset,        // IN:  where to start reading in "input"
        int         inputLen,           // IN:  the number of bytes from which to process data
        byte[]      output,             // OUT: the buffer to store the result in
        int         outputOffset        // IN:  where to start writting in "output"
    )
    throws  ShortBufferException,
            ProviderException
    {
        LunaAPI         theAPI;
        int             numWritten = 0;

        //if we weren't in an operation, start one.
        if (!mOperationActive) {
            // With no active operation, for example after a doFinal, this restarts one with the
            // last mode, key and parameters. The caller's random source is not kept, so null is
            // passed.
            try {
                mKeepParams = true;
                this.engineInit(mOpMode, mKey, null);
            }
            catch (InvalidKeyException e) {
                // InvalidKeyException cannot be thrown from here, so it is rethrown unchecked.
                throw new LunaException (e.getMessage()+" (during re-init).");
            }
        }

        theAPI = LunaTokenManager.getInstance().GetLunaAPI();

        //if a single-part only operation, add to accumulator
        if (mMustBeSinglepart) {
            //if too much data, throw an exception
            if ((inputLen + mAccumulatorSize) > mAccumulator.length) 
            { throw new LunaException ("Too much data for a single-part operation"); }

            //copy over the data to be included and adjust size accordingly
            System.arraycopy(input, inputOffset, mAccumulator, mAccumulatorSize, inputLen);
            // Single-part ciphers only buffer here and return 0, and the token sees the data at
            // doFinal. For example, two updates of 300 bytes fail on the second, because 600 >
            // 512.
            mAccumulatorSize += inputLen;
            //now there is data to be processed in the accumulator on the final call
        }
        //else we're doing a multi-part operation, so do an update
        else {
            // Once set, the next doFinal with data takes the update-plus-final path instead of a
            // one-shot Cipher call.
            mIsMultipart = true;    //we may not have been multi-part, now we are multi-part
            numWritten = theAPI.CipherUpdate
            (
                mCipherMode,                            //cipher mode (encrypt/decrypt)
                mSession.GetSessionHandle(),            //session handle
                input,                                  //data in
                inputOffset,                            //offset into data
                inputLen,                               //size of data to process
                output,                                 //data out
                outputOffset                            //offset to place data
            );
        }

        return numWritten;
    }
    /* engineUpdate() */



    /**
    *Encrypts or decrypts data in a single-part operation (ending a multi-part
    *operation if a multi-part operation has been started), or may finish the
    *encryption or decryption of data that was started with previous calls to 
    *update. Upon completion, the Cipher object is reset for further use.
    */
    protected
    byte[]
    engineDoFinal
    (
        byte[]      input,           // IN: the input data
        int         inputOffset,     // IN: where to start reading in "input"
        int         inputLen         // IN: the number of bytes from which to process data
    )
    {
        byte[]          returnBuffer, buffer = new byte[inputLen + 512];
        int             written = 0;

        try {
            written = this.engineDoFinal(input, inputOffset, inputLen, buffer, 0);
        }
        catch (ShortBufferException e) {
            throw new LunaException ("Unexpected ShortBufferException");   //shouldn't happen
        }

        // Unlike engineUpdate, this always returns an array, which is empty when nothing was
        // written.
        returnBuffer = new byte[written];
        System.arraycopy(buffer, 0, returnBuffer, 0, written);

        return returnBuffer;
    }
    /* engineDoFinal() */



    /**
    *Encrypts or decrypts data in a single-part operation (ending a multi-part
    *operation if a multi-part operation has been started), or may finish the
    *encryption or decryption of data that was started with previous calls to 
    *update. Upon completion, the Cipher object is reset for further use.
    */
    protected
    int
    engineDoFinal
    (
        byte[]      input,           // IN:  the input data
        int         inputOffset,     // IN:  where to start reading in "input"
        int         inputLen,        // IN:  the number of bytes from which to process data
        byte[]      output,          // OUT: the buffer to store the result in
        int         outputOffset     // IN:  where to start writting in "output"
    )
    throws  ShortBufferException,
            ProviderException
    {
        LunaAPI         theAPI;
        int             numWritten = 0;

        //if we weren't in an operation, start one.
        if (!mOperationActive) {
            // With no active operation and no input there is nothing to finish. It returns 0
            // without opening a session or a token operation.
            if (inputLen == 0) return 0;

            try {
                // Re-init with the last mode, key and parameters. This dispatches to the
                // subclass's three-argument engineInit.
                mKeepParams = true;
                this.engineInit(mOpMode, mKey, null);
            }
            catch (InvalidKeyException e) {
                throw new LunaException (e.getMessage()+" (during re-init).");
            }
        }

        // Branch order matters. Single-part ciphers always go through the accumulator. Otherwise,
        // zero input means a bare final, input with no earlier updates means one Cipher call, and
        // input after updates means an update followed by a final.
        theAPI = LunaTokenManager.getInstance().GetLunaAPI();

        //try this operation, but if it fails complete the operation
        //so a CipherFinal is performed and the session is released.
        try {
            //if a single-part only operation, process the accumulator
            if (mMustBeSinglepart) {
                // New input is appended to what earlier updates buffered, under the same 512-byte
                // cap. The whole accumulator then goes to the token in one call. mAccumulatorSize
                // is reset only by engineInit, and the next operation runs engineInit because
                // mOperationActive is cleared here.
                if (inputLen != 0) {
                    //if too much data, throw an exception
                    if ((inputLen + mAccumulatorSize) > mAccumulator.length)
                    { throw new LunaException ("Too much data for a single-part operation"); }

                    //copy over the data to be included and adjust size accordingly
                    System.arraycopy(input, inputOffset, mAccumulator, mAccumulatorSize, inputLen);
                    mAccumulatorSize += inputLen;
                }

                //clear the operation active flag to keep us out of trouble
                mOperationActive = false;
                //do the single-part operation
                numWritten = theAPI.Cipher
                (
                    mCipherMode,                            //cipher mode (encrypt/decrypt)
                    mSession.GetSessionHandle(),            //session handle
                    mAccumulator,                           //data in
                    0,                                      //offset into data
                    mAccumulatorSize,                       //size of data to process
                    output,                                 //data out
                    outputOffset                            //offset to place data
                );
            }
            //else if there is no data, just finalize the operation
            else if (inputLen == 0) {
                //clear the operation active flag to keep us out of trouble
                mOperationActive = false;
                // Zero input also lands here when no update was made, so the final runs on an
                // operation that received no data.
                numWritten = theAPI.CipherFinal
                (
                    mCipherMode,                            //cipher mode (encrypt/decrypt)
                    mSession.GetSessionHandle(),            //session handle
                    output,                                 //buffer for finailized output data
                    outputOffset                            //offset to place data
                );
            }
            //else if we weren't mid multi-part operation do a single-part operation
            else if (!mIsMultipart) {
                //clear the operation active flag to keep us out of trouble
                mOperationActive = false;
                //a single call which is like doing an update and a final
                numWritten = theAPI.Cipher
                (
                    mCipherMode,                            //cipher mode (encrypt/decrypt)
                    mSession.GetSessionHandle(),            //session handle
                    input,                                  //data in
                    inputOffset,                            //offset into data
                    inputLen,                               //size of data to process
                    output,                                 //data out
                    outputOffset                            //offset to place data
                );
            }
            //else its a call to perform an update and a final.
            else {
                // The update writes first, and the final appends right after its bytes. For
                // example, 32 bytes from the update at offset 0 put the final output at offset 32,
                // and 32 plus the final's count is returned.
                int         tempNumWritten;

                //call the update which should be the first part of the finalize
                tempNumWritten = theAPI.CipherUpdate
                (
                    mCipherMode,                            //cipher mode (encrypt/decrypt)
                    mSession.GetSessionHandle(),            //session handle
                    input,                                  //data in
                    inputOffset,                            //offset into data
                    inputLen,                               //size of data to process
                    output,                                 //data out
                    outputOffset                            //offset to place data
                );

                //clear the operation active flag to keep us out of trouble
                mOperationActive = false;

                //do a finalize to move any remaining data from the stream into the out buffer
                numWritten = tempNumWritten + theAPI.CipherFinal
                (
                    mCipherMode,                            //cipher mode (encrypt/decrypt)
                    mSession.GetSessionHandle(),            //session handle
                    output,                                 //buffer for finailized output data
                    outputOffset + tempNumWritten           //dest offset to same as previous offset
                                                            //plus number of previously written bytes 
                );
            }
        }
        catch (RuntimeException ex) {
            // complete calls CipherFinal only while mOperationActive is still set. That is true
            // only when the CipherUpdate of the update-plus-final path failed, because every other
            // path clears the flag before its token call. Either way the session is freed and the
            // exception is rethrown unchanged.
            complete();
            throw ex;
        }


        //throw the session away, we're done with it.
        mSession.Free();
        // On success the session is released here instead of by complete, because the flag is
        // already false. The next update or doFinal then re-inits with a new session.
        mSession = null;

        return numWritten;
    }

    /**
    *Returns the key size of a LunaKey, a SecretKey whose format is RAW, or
    *a RSAKey in number of bits. If the key is a LunaSecretKey then we use
    *GetSmallAttribute() (DESede keys are 192 bits), otherwise we assume the
    *length is the encodedKey.length * 8 (or for RSA keys, we use the
    *modulus' bitlength).
    */
    protected
    int
    engineGetKeySize
    (
       Key key  // IN: the key
    )
    throws  InvalidKeyException
    {
        // A session is opened on every call, even when only the Java key object is inspected. It
        // is freed however the method ends.
        LunaAPI     theAPI = LunaTokenManager.getInstance().GetLunaAPI();
        LunaSession curSession = LunaSession.GetNewInstance();
        int         keySize = 0;

        try {
            // handle secret keys
            if (key instanceof LunaSecretKey) {
                // Token key types are tested before the generic interfaces so that Luna keys are
                // sized from the token. DESede Luna keys report 192 bits without a query. A Luna
                // secret key with handle -1 reports 0.
                if (((LunaSecretKey)key).getAlgorithm().equals("DESede")) keySize = 192;
                else if (((LunaKey) key).GetKeyHandle() != -1) {
                    // value length attribute, in bytes
                    keySize =
                    (
                        ((int) theAPI.GetSmallAttribute
                        (
                            curSession.GetSessionHandle(),
                            ((LunaKey) key).GetKeyHandle(),
                            353L
                        )
                    ) * 8);
                }
            }
            else if (key instanceof SecretKey && ((SecretKey)key).getFormat().equalsIgnoreCase("RAW")) {
                // A raw key's size is its encoded length times 8, so 16 bytes give 128.
                keySize = ((SecretKey) key).getEncoded().length * 8;
            }
            else if (key instanceof LunaKeyRsa) {
                // For example, a 2048-bit modulus gives 2048.
                keySize = ((LunaKeyRsa) key).GetModulusLength();
            }
            //handle RSA keys
            else if (key instanceof RSAKey) {
                keySize = ((RSAKey) key).getModulus().bitLength();
            }
            //handle everything else
            else {
                throw new InvalidKeyException (
                    "LunaCipher: This isn't a LunaSecretKey, a LunaRsaKey "+
                    "or a properly encoded SecretKey or RSAKey object, can't get the keysize.");
            }
        }
        finally {
            //dispose of the session
            curSession.Free();
        }

        return keySize;
    }
    /* engineGetKeySize() */



    /**
    *Unwrap a previously wrapped key whose bytes are represented by the 
    *argument wrappedKey.
    */
    protected
    Key
    engineUnwrap
    (
        byte[]  wrappedKey,         // IN: the wrapped key
        String  wrappedKeyAlgorithm,// IN: the algorithm being wrapped
        int     wrappedKeyType      // IN: the type of that key
    )
    throws  InvalidKeyException,
            ProviderException
    {
        // The unwrapping key, mechanism and parameters are the ones left by the last init.
        LunaAPI		theAPI;
        LunaSession	curSession;
        Key			unwrappedKey = null;
        long		unwrappedKeyHandle = -1;
        long        targetObjectClass;
        byte[]      algParamsData;


        // get API handle
        theAPI = LunaTokenManager.getInstance().GetLunaAPI();

        // create a session
        curSession = LunaSession.GetNewInstance();
        
        try {
            // create byte array for parameters
            algParamsData = new byte[0];
            if (mAlgParams != null) {
                // If encoding fails, the empty array stays, and the token is called without
                // parameters.
                try { algParamsData = mAlgParams.getEncoded("Luna"); }
                catch (java.io.IOException e) {}
            }

            // object class of the key to create
            if (wrappedKeyType == Cipher.SECRET_KEY) {
                targetObjectClass = LunaTokenConstants.CKO_SECRET_KEY;
            } else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
                targetObjectClass = LunaTokenConstants.CKO_PRIVATE_KEY;
            } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
                targetObjectClass = LunaTokenConstants.CKO_PUBLIC_KEY;
            } else {
                // Only the three Cipher key types are accepted. Any other value stops here before
                // the token is called.
                throw new InvalidKeyException ("invalid key type");
            }

            //get the handle to the unwrapped key
            unwrappedKeyHandle = theAPI.UnwrapKey
            (
                curSession.GetSessionHandle(),          //session handle
                mKey.GetKeyHandle(),                    //key handle to unwrap with
                mMechType,                              //cipher mechanism
                algParamsData,                          //parameter data
                wrappedKey,                             //data being unwrapped
                LunaKey.GetKeyType(wrappedKeyAlgorithm),//type of key to create
                targetObjectClass                       //type of final object to create
            );

            //find the key that matches this key's handle
            unwrappedKey = LunaKey.LocateKeyByHandle((int) unwrappedKeyHandle);
        }
        finally {
            // dispose of the session
            curSession.Free();
        }

        return unwrappedKey;
    }
    /* engineUnwrap() */



    /**
    *Wrap a key. 
    */
    protected
    byte[]
    engineWrap
    (
        Key     key         // IN: the key to be wrapped
    )
    throws  InvalidKeyException,
            ProviderException
    {
        LunaAPI     theAPI;
        LunaSession curSession;
        byte[]      theKeyData, algParamsData;

        // Only token keys can be wrapped, because only the key's handle is passed to the token.
        // mKey from the last init is the wrapping key.
        if ( ! (key instanceof LunaKey)) {
            throw new InvalidKeyException("LunaCipher.Wrap can only wrap a LunaKey.");
        }

        // get API handle
        theAPI = LunaTokenManager.getInstance().GetLunaAPI();
        // init our variables
        curSession = LunaSession.GetNewInstance();
        theKeyData = null;
        algParamsData = new byte[0];

        if (mAlgParams != null) {
            // If encoding fails, the empty array stays, and the token is called without
            // parameters.
            try { algParamsData = mAlgParams.getEncoded("Luna"); }
            catch (java.io.IOException e) {}
        }

        try {
            theKeyData = theAPI.WrapKey (
                            curSession.GetSessionHandle(),          //session handle
                            mKey.GetKeyHandle(),                    //key handle to wrap with
                            mMechType,                              //cipher mechanism
                            algParamsData,                          //parameter data
                            ((LunaKey) key).GetKeyHandle());        //key being wrapped
        }
        finally {
            //get rid of our session
            curSession.Free();
        }

        return theKeyData;
    }
    /* engineWrap() */

    static Class ivParameterSpecClass;
    /**
     * Turns a missing class into the unchecked NoClassDefFoundError, so the lazy IvParameterSpec
     * lookups need no checked handling. If two threads race on the static field, both store the
     * same Class.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

}
