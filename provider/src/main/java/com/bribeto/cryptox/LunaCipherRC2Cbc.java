/*
 * Sets up RC2 CBC on the base cipher, with parameters that hold an effective key size and an IV.
 * The parameter-taking inits store RC2CBC parameters in mAlgParams, set mKeepParams, and then call
 * the key-only init. That init builds default parameters when encrypting without kept ones,
 * refuses other modes that have no parameters, clears mKeepParams and passes on to the base init.
 * The padded subclass reuses this with its own mechanism id and padding.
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
import javax.crypto.spec.RC2ParameterSpec;

/** This class provides the RC2 CBC cipher algorithm. */

public class LunaCipherRC2Cbc extends  LunaCipher  {
  /**
   * Lets subclasses pass their own mechanism id, mode, padding, block size and single-part flag
   * while keeping this parameter handling.
   */
  protected LunaCipherRC2Cbc(long algId, String algMode,
                             String algPadding, int blockSize,
                             boolean mustBeSinglepart) {
    super(algId,algMode,algPadding,blockSize,mustBeSinglepart);
  }
  public LunaCipherRC2Cbc()   {
    // Mechanism id 258 as named in the comment, CBC mode, no padding, 8-byte blocks, single-part
    // flag false.
    super(258L /* CKM_RC2_CBC */, "CBC", "NoPadding",  8, false);
  }
  protected void engineInit(int opMode, Key key, AlgorithmParameterSpec paramSpec,
                       SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {
    // A null spec clears mAlgParams, which leads to default parameters on encrypt and to rejection
    // in any other mode.
    if (paramSpec != null) {
      try {
        // Lookup failures for the RC2CBC parameters are rethrown as LunaException with the cause's
        // message.
        mAlgParams = AlgorithmParameters.getInstance("RC2CBC", "LunaJCAProvider");
      } catch (NoSuchAlgorithmException nsae) {
        throw new LunaException("LunaCipherRC2Cbc." +
                                "Caught NoSuchAlgorithmException: " + nsae.getMessage());
      } catch (NoSuchProviderException nspe) {
        throw new LunaException("LunaCipherRC2Cbc." +
                                "Caught NoSuchProviderException: "+ nspe.toString());
      }
      try {
        // The spec is not checked here; the RC2CBC parameters object decides whether it is
        // acceptable, and a rejection becomes InvalidAlgorithmParameterException.
        mAlgParams.init(paramSpec);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException
          ("LunaCipherRC2Cbc.Bad paramSpec." + e.getMessage());
      }
    } else {
      mAlgParams = null;
    }
    // Kept so that an encrypt uses these parameters rather than the generated defaults.
    mKeepParams = true;
    engineInit(opMode, key, sr);
  }

  /**
   * Caches the RC2ParameterSpec class after its first load.
   */
  static Class rc2ParameterSpecClass;

  protected void engineInit(int opMode, Key key, AlgorithmParameters algParams,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    RC2ParameterSpec rc2Spec;

    if (algParams != null) {
      try {
        // Parameters of another kind fail to convert and are reported as
        // InvalidAlgorithmParameterException.
        rc2Spec = (RC2ParameterSpec)
          algParams.getParameterSpec(rc2ParameterSpecClass == null
                ? (rc2ParameterSpecClass =
                   classForName("javax.crypto.spec.RC2ParameterSpec"))
                : rc2ParameterSpecClass);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException
          ("LunaCipherRC2Cbc.Bad params." + e.getMessage());
      }

      // An RC2ParameterSpec can be built without an IV; CBC needs one, so that case is refused
      // here before it reaches the base init.
      if ((rc2Spec.getIV()) == null) 
        throw new InvalidAlgorithmParameterException
          ("LunaCipherRC2Cbc: IV needed for CBC mode.");
    }

    // Stored as given; null here leads to default parameters on encrypt.
    mAlgParams = algParams;
    mKeepParams = true;
    engineInit(opMode,key,sr);
  }

  protected void engineInit(int opMode, Key key, SecureRandom sr)
                 throws InvalidKeyException, ProviderException {

    // With no parameters, only encryption may go ahead. A random 8-byte IV is paired with a fixed
    // effective key size. An encrypt init with the key alone gets them too, rather than the
    // parameters of an earlier init.
    if (mAlgParams == null || (opMode == Cipher.ENCRYPT_MODE && !mKeepParams)) {
      // Any mode other than ENCRYPT_MODE, wrap and unwrap included, fails when no parameters are
      // stored.
      if (opMode != Cipher.ENCRYPT_MODE) {
        throw new InvalidKeyException
          ("LunaCipherRC2Cbc.Need to specify params.");
      }
      // The IV is 8 bytes to match the block, drawn from the caller's SecureRandom if given, else
      // from a new default one.
      byte[] ivBytes = new byte[8];
      (sr != null ? sr : new SecureRandom()).nextBytes(ivBytes);
      // Every generated parameter set uses this effective key size in bits; a caller who wants
      // another size has to pass parameters.
      int effectiveKeyBits = 256;
      try {
        mAlgParams = AlgorithmParameters.getInstance("RC2CBC", "LunaJCAProvider");
      } catch (NoSuchAlgorithmException nsae) {
        throw new LunaException("LunaCipherRC2Cbc." +
                                "Caught NoSuchAlgorithmException: " + nsae.getMessage());
      } catch (NoSuchProviderException nspe) {
        throw new LunaException("LunaCipherRC2Cbc." +
                                "Caught NoSuchProviderException: "+ nspe.toString());
      }
      try {
        // Failures become InvalidKeyException because this overload does not declare
        // InvalidAlgorithmParameterException.
        mAlgParams.init(new RC2ParameterSpec(effectiveKeyBits, ivBytes));
      } catch (Exception e) {
        throw new InvalidKeyException
          ("LunaCipherRC2Cbc.Bad paramSpec." + e.getMessage());
      }
    }
    // Reset after every init: after init(ENCRYPT, key, spec), a later init(ENCRYPT, key) gets a
    // new IV with 256 effective bits, while init(DECRYPT, key) reuses the stored spec.
    mKeepParams = false;
    super.engineInit(opMode, key, sr);
  }

  /**
   * Wraps ClassNotFoundException as NoClassDefFoundError, so the lazy class lookup throws only
   * unchecked errors.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
