package com.bribeto.cryptox;

import com.bribeto.crypto.LunaException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
*This class implements the Cipher Spi class for AES with CBC encryption/decryption.
*<p>
*For information on what values are supported by the various methods
*see LunaCipher.
*@see javax.crypto.NullCipher
*@see com.bribeto.cryptox.LunaCipher
*/
public
class LunaCipherAESCbc extends LunaCipher
{

    /************************************************************************\
    *  METHODS
    \************************************************************************/

    /**
    *Constructor.
    */
    protected
    LunaCipherAESCbc 
    (
        long            mechType,            // IN:  mechanism for object
        String          mode,                // IN:  desired chaining mode
        String          padding,             // IN:  desired padding type
        int             blockSize,           // IN:  the block size
        boolean         mustBeSinglepart     // IN:  is a single part only operation
    )
    {
        // Lets subclasses choose the mechanism and padding while keeping this class's IV handling,
        // as LunaCipherAESCbcPad does.
        super (mechType, mode, padding, blockSize, mustBeSinglepart);
    }


    public
    LunaCipherAESCbc ()
    {
        // The public default is unpadded CBC with 16-byte blocks and multi-part operations
        // allowed.
        super (4226L, "CBC", "NoPadding", 16, false);
    }



    /************************************************************************\
    *  ENGINE METHODS
    *
    *  The following methods provide the actual functionallity for this class,
    *  and is what correspond to the methods in the base CipherSpi class.
    \************************************************************************/

    /**
    *Initializes this Cipher object with an encryption or decryption key, a
    *cryptographic strength source of random bits based on the
    *mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
    */
    protected
    void
    engineInit
    (
        int                     opmode,          // IN: the operation mode of this cipher
        Key                     key,             // IN: the key for this operation
        AlgorithmParameterSpec  paramSpec,       // IN: parameters for this operation
        SecureRandom            random           // IN: the source of random bits used in this operation
    )
    throws  InvalidKeyException,
            InvalidAlgorithmParameterException,
            ProviderException
    {
        //set the IV if one is provided
        if (paramSpec != null) {
            try {
                // Each init with a spec builds a new parameters object. A null spec clears
                // mAlgParams, so the three-argument init generates an IV for encryption and
                // rejects decryption.
                mAlgParams = AlgorithmParameters.getInstance ("IV", "LunaJCAProvider");
            }
            catch (NoSuchAlgorithmException e1) {
                throw new LunaException("LunaCipherAESCbc."+
                                    "Caught NoSuchAlgorithmException: "+
                                    e1.getMessage());
            }
            catch (NoSuchProviderException e2) {
                throw new LunaException("LunaCipherAESCbc."+
                                    "Caught NoSuchProviderException: "+
                                    e2.toString());
            }

            //give the algorithm parameter a the iv parameter spec
            try {
                // A spec the "IV" parameters cannot accept is reported as
                // InvalidAlgorithmParameterException, and mAlgParams is left uninitialized.
                mAlgParams.init ( paramSpec );
            }
            catch (InvalidParameterSpecException e3) {
                throw new InvalidAlgorithmParameterException ("LunaCipherAESCbc."+
                                                              "Bad paramSpec." +
                                                e3.getMessage());
            }
        }
        else { mAlgParams = null; }

        //call the other engineInit
        mKeepParams = true;
        this.engineInit(opmode, key, random);
    }
    /* engineInit() */



    /**
    *Initializes this Cipher object with an encryption or decryption key, a
    *cryptographic strength source of random bits based on the
    *mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
    */
    protected
    void
    engineInit
    (
        int                     opmode,          // IN: the operation mode of this cipher
        Key                     key,             // IN: the key for this operation
        AlgorithmParameters     params,          // IN: parameters for this operation
        SecureRandom            random           // IN: the source of random bits used in this operation
    )
    throws  InvalidKeyException,
            InvalidAlgorithmParameterException,
            ProviderException
    {
        // we only need to do this one step to check that this is
        // the proper parameters needed
        if (params != null) {
            try {
                // The result is discarded. The call only proves that params can be read as an
                // IvParameterSpec before they are kept.
                params.getParameterSpec(ivParameterSpecClass == null ? ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec") : ivParameterSpecClass);
            }
            catch (InvalidParameterSpecException e1) {
                throw new InvalidAlgorithmParameterException ("LunaCipherAESCbc."+
                                                              "Bad params."+
                                                              e1.getMessage());
            }
        }

        // Null params are stored as null, with the same effect as a null spec in the overload
        // above.
        mAlgParams = params;

        //call the other engineInit
        mKeepParams = true;
        this.engineInit(opmode, key, random);
    }
    /* engineInit() */



    /**
    *Initializes this Cipher object with an encryption or decryption key and a
    *cryptographic strength source of random bits based on the
    *mode: cipher.ENCRYPT_MODE or cipher.DECRYPT_MODE.
    */
    protected
    void
    engineInit
    (
        int             opmode,          // IN: the operation mode of this cipher
        Key             key,             // IN: the key for this operation
        SecureRandom    random           // IN: the source of random bits used in this operation
    )
    throws  InvalidKeyException,
            ProviderException
    {
        // if no algorithm params specified, or an encrypt init with the key alone would reuse
        // those of an earlier init
        if (mAlgParams == null || (opmode == Cipher.ENCRYPT_MODE && !mKeepParams)) {

            // An IV is generated only for encryption. Decryption must be given the sender's IV, so
            // it is refused without one. The generated IV stays in mAlgParams for getIV and
            // getParameters.
            if (opmode == Cipher.ENCRYPT_MODE) {
                // create them
                IvParameterSpec    defaultIv;
                // 16 bytes, the same as the block size given to the superclass.
                byte[]              iv = new byte[16];
                // When the caller passes no random source, a new SecureRandom is used.
                SecureRandom        ivRandom = (random != null) ? random : new SecureRandom();
                ivRandom.nextBytes(iv);
                defaultIv = new IvParameterSpec (iv);
                try {
                    mAlgParams = AlgorithmParameters.getInstance ("IV", "LunaJCAProvider");
                }
                catch (NoSuchAlgorithmException e1) {
                    throw new LunaException("LunaCipherAESCbc."+
                                        "Caught NoSuchAlgorithmException: "+
                                        e1.getMessage());
                }
                catch (NoSuchProviderException e2) {
                    throw new LunaException("LunaCipherAESCbc."+
                                        "Caught NoSuchProviderException: "+
                                        e2.toString());
                }

                //give the algorithm parameter a default iv parameter spec
                try {
                    mAlgParams.init (defaultIv);
                }
                catch (Exception exc) {
                    // Reported as InvalidKeyException because this overload may only declare
                    // InvalidKeyException and ProviderException.
                    throw new InvalidKeyException ("LunaCipherAESCbc."+
                                                              "Bad paramSpec." +
                                                exc.getMessage());
                }
            }
            else {
                //this wasn't encrypt mode, so we need to get some algorithm params!
                throw new InvalidKeyException("LunaCipherAESCbc."+
                                              "Need to specify params.");
            }

        }
        mKeepParams = false;

        //call the superclass' engineInit
        super.engineInit (opmode, key, random);
    }
    /* engineInit() */

    static Class ivParameterSpecClass;
    /**
     * This class keeps its own cached IvParameterSpec class, separate from the one in LunaCipher.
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
