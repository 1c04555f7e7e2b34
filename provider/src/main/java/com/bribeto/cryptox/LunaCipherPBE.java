/*
 * Runs password-based encryption by turning the given key into a token PBE key and taking the IV
 * from that key. The two parameter-taking init overloads only record a pending PBEParameterSpec
 * and then call the key-only init. That init resolves the key, consumes and clears the pending
 * spec, builds IV parameters from the key's IV and passes the resolved key to the base init.
 * Subclasses supply only the mechanism id, mode, padding and block size.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaException;
import com.bribeto.crypto.LunaSecretKeyPBE;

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

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/** This abstract class provides the common password based cipher algorithm. */

public abstract class LunaCipherPBE extends LunaCipher {
  /**
   * ivBlockSize goes to the base as its block size argument; subclasses fix every value.
   */
  protected LunaCipherPBE(long algId, String algMode, String algPadding,
                          int ivBlockSize, boolean mustBeSinglepart) {
    super(algId,algMode,algPadding,ivBlockSize,mustBeSinglepart);    
  }

  /**
   * The salt and iteration count given with the key, cleared once the key is resolved. The
   * AlgorithmParameters overload leaves this unchanged when given null.
   */
  private PBEParameterSpec mPBEParameterSpec = null;

  protected void engineInit(int opMode, Key key, AlgorithmParameterSpec paramSpec,
                       SecureRandom sr) throws InvalidKeyException,
                       InvalidAlgorithmParameterException, ProviderException {
    // A null spec is accepted and stored, which drops any spec left pending from before.
    if (paramSpec == null || paramSpec instanceof PBEParameterSpec) {
      mPBEParameterSpec = (PBEParameterSpec) paramSpec;
    } else {
      throw new InvalidAlgorithmParameterException
          ("LunaCipherPBE.Init requires a PBEParameterSpec.");
    }
    // Cleared here; the key-only init rebuilds it from the resolved key's IV.
    mAlgParams = null;
    engineInit(opMode, key, sr);
  }

  /**
   * Caches the PBEParameterSpec class once it has been loaded.
   */
  static Class pbeParameterSpecClass;

  protected void engineInit(int opMode, Key key, AlgorithmParameters algParams,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    if (algParams != null) {
      try {
        // The parameters must convert to a PBEParameterSpec, otherwise
        // InvalidAlgorithmParameterException is thrown.
        mPBEParameterSpec = (PBEParameterSpec)algParams.getParameterSpec(
          pbeParameterSpecClass == null
              ? (pbeParameterSpecClass =
                classForName("javax.crypto.spec.PBEParameterSpec"))
              : pbeParameterSpecClass);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException
          ("LunaCipherPBE.Bad params." + e.getMessage());
      }
    }
    mAlgParams = null;
    engineInit(opMode, key, sr);
  }


  protected void engineInit(int opMode, Key key, SecureRandom sr)
                 throws InvalidKeyException, ProviderException {

    LunaSecretKeyPBE pbeKey;
    try {
      // A key already of the token type keeps its own salt and count, so any pending spec is
      // refused.
      if (key instanceof LunaSecretKeyPBE) {
        if (mPBEParameterSpec != null) {
          throw new InvalidKeyException
            ("LunaCipherPBE.This key has already been generated "+
             "on the token, the salt and iterationCount can't be written "+
             "over with a new PBEParameterSpec.");
        }
        pbeKey = (LunaSecretKeyPBE) key;
      } else if (key instanceof PBEKey) {
        // A generic PBEKey is injected together with the pending spec, which may be null.
        pbeKey = LunaSecretKeyPBE.InjectPBEKey((PBEKey) key, mPBEParameterSpec);
      } else if (key instanceof SecretKey) {
        // Any other SecretKey is first translated by the factory for its own algorithm name from
        // LunaJCEProvider, and the result must be a PBEKey for the cast to succeed.
        pbeKey = LunaSecretKeyPBE.InjectPBEKey
          ((PBEKey) SecretKeyFactory.getInstance(key.getAlgorithm(), "LunaJCEProvider").
              translateKey((SecretKey) key),
              mPBEParameterSpec);
      } else {
        throw new InvalidKeyException
          ("LunaCipherPBE.Init requires a PBEKey or a SecretKey.");
      }
      // Cleared only once a key has been resolved, so an exception thrown above leaves the pending
      // spec in place for the next init.
      mPBEParameterSpec = null;

      mAlgParams = AlgorithmParameters.getInstance("IV", "LunaJCAProvider");

    } catch (NoSuchAlgorithmException nsae) {
      throw new LunaException("LunaCipherPBE." +
          "Caught NoSuchAlgorithmException: " + nsae.getMessage());
    } catch (NoSuchProviderException nspe) {
      throw new LunaException("LunaCipherPBE." +
                              "Caught NoSuchProviderException: "+ nspe.toString());
    }

    try {
      // The IV comes from the resolved key in every mode, so no random IV is drawn and mKeepParams
      // plays no part.
      mAlgParams.init(new IvParameterSpec(pbeKey.getIv()));
    } catch (Exception e) {
      throw new InvalidKeyException
        ("LunaCipherPBE.Bad paramSpec." + e.getMessage());
    }

    // The resolved token key, not the caller's key, is what the base init receives.
    super.engineInit(opMode, pbeKey, sr);
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError for the lazy class
   * lookup.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
