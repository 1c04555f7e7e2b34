/*
 * Sets up triple-DES CBC encryption and decryption on the base cipher, handling the IV parameters
 * itself. Both parameter-taking init overloads store the parameters in mAlgParams, set
 * mKeepParams, and then call the key-only init. That init makes a random 8-byte IV when encrypting
 * without kept parameters, rejects other modes that have no parameters, clears mKeepParams and
 * passes on to the base init. The padded subclass reuses all of this with its own mechanism id and
 * padding.
 */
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

/** This class provides the DES3 CBC cipher algorithm. */

public class LunaCipherDES3Cbc extends LunaCipher {
  /**
   * Lets subclasses choose another mechanism id, mode, padding, block size and single-part flag
   * while keeping this IV handling.
   */
  protected LunaCipherDES3Cbc(long algId, String algMode,
                             String algPadding, int blockSize,
                             boolean mustBeSinglepart) {
    super(algId, algMode, algPadding, blockSize, mustBeSinglepart);
  }
  public LunaCipherDES3Cbc()   {
    // Mechanism id 307 as named in the comment, CBC mode with no padding, 8-byte blocks, and false
    // for the single-part flag.
    super(307L /* CKM_DES3_CBC */, "CBC", "NoPadding",  8, false);
  }
  protected void engineInit(int opMode, Key key, AlgorithmParameterSpec paramSpec,
                       SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {
    // A null spec clears mAlgParams, so the key-only init then draws a random IV for encryption
    // and rejects any other mode.
    if (paramSpec != null) {
      try {
        // Provider lookup failures are rethrown as LunaException carrying the cause's message, not
        // as a checked exception.
        mAlgParams = AlgorithmParameters.getInstance("IV", "LunaJCAProvider");
      } catch (NoSuchAlgorithmException nsae) {
        throw new LunaException("LunaCipherDES3Cbc." +
                                "Caught NoSuchAlgorithmException: " + nsae.getMessage());
      } catch (NoSuchProviderException nspe) {
        throw new LunaException("LunaCipherDES3Cbc." +
                                "Caught NoSuchProviderException: "+ nspe.toString());
      }
      try {
        // The IV parameters object decides whether the spec is acceptable; a rejected spec becomes
        // InvalidAlgorithmParameterException.
        mAlgParams.init(paramSpec);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException
          ("LunaCipherDES3Cbc.Bad paramSpec." + e.getMessage());
      }
    } else {
      mAlgParams = null;
    }
    // Set so that the key-only init keeps these parameters for an encrypt instead of replacing
    // them with a fresh IV.
    mKeepParams = true;
    engineInit(opMode, key, sr);
  }

  /**
   * Caches the IvParameterSpec class, loaded on first use by the AlgorithmParameters overload.
   */
  static Class ivParameterSpecClass;

  protected void engineInit(int opMode, Key key, AlgorithmParameters algParams,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    if (algParams != null) {
      try {
      // only checks that the parameters hold an IV
        algParams.getParameterSpec(ivParameterSpecClass == null
                ? (ivParameterSpecClass =
                  classForName("javax.crypto.spec.IvParameterSpec"))
                : ivParameterSpecClass);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException
          ("LunaCipherDES3Cbc.Bad params." + e.getMessage());
      }
    }
    // The caller's object is stored as given; null here means a random IV on encrypt and rejection
    // for any other mode.
    mAlgParams = algParams;
    mKeepParams = true;
    engineInit(opMode,key,sr);
  }

  protected void engineInit(int opMode, Key key, SecureRandom sr)
                 throws InvalidKeyException, ProviderException {

    // With no parameters, only encryption may go ahead, using a fresh random IV. Decryption always
    // needs the IV that was used to encrypt. An encrypt init with the key alone gets a fresh IV
    // too, rather than the one of an earlier init.
    if (mAlgParams == null || (opMode == Cipher.ENCRYPT_MODE && !mKeepParams)) {
      // Any mode other than ENCRYPT_MODE, including wrap and unwrap, fails here when no parameters
      // are stored.
      if (opMode != Cipher.ENCRYPT_MODE) {
        throw new InvalidKeyException
          ("LunaCipherDES3Cbc.Need to specify params.");
      }
      // The IV length matches the 8-byte block; the caller's SecureRandom is used when given, else
      // a new default one.
      byte[] ivBytes = new byte[8];
      (sr != null ? sr : new SecureRandom()).nextBytes(ivBytes);
      try {
        mAlgParams = AlgorithmParameters.getInstance("IV", "LunaJCAProvider");
      } catch (NoSuchAlgorithmException nsae) {
        throw new LunaException("LunaCipherDES3Cbc." +
                                "Caught NoSuchAlgorithmException: " + nsae.getMessage());
      } catch (NoSuchProviderException nspe) {
        throw new LunaException("LunaCipherDES3Cbc." +
                                "Caught NoSuchProviderException: "+ nspe.toString());
      }
      try {
        // Failures are reported as InvalidKeyException because this overload does not declare
        // InvalidAlgorithmParameterException.
        mAlgParams.init(new IvParameterSpec(ivBytes));
      } catch (Exception e) {
        throw new InvalidKeyException
          ("LunaCipherDES3Cbc.Bad paramSpec." + e.getMessage());
      }
    }
    // Cleared after every init so the next key-only init decides afresh: after init(DECRYPT, key,
    // ivSpec), a later init(DECRYPT, key) keeps that IV, while init(ENCRYPT, key) draws a new one.
    mKeepParams = false;
    super.engineInit(opMode, key, sr);
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lazy class lookup
   * needs no checked handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
