/*
 * Sets up single-DES ECB on the base cipher with no IV. Both parameter-taking init overloads
 * refuse non-null parameters, set mAlgParams to null, and go on through the key-only init to the
 * base init.
 */
package com.bribeto.cryptox;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/** This class provides the DES ECB cipher algorithm. */

public class LunaCipherDESEcb extends LunaCipher {
  public LunaCipherDESEcb()   {
    // Mechanism id 289 as named in the comment, ECB mode, no padding, 8-byte blocks, single-part
    // flag false.
    super(289L /* CKM_DES_ECB */, "ECB", "NoPadding", 8, false);
  }

  protected void engineInit(int opMode, Key key, AlgorithmParameterSpec paramSpec,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    if (paramSpec != null)
      throw new InvalidAlgorithmParameterException
        ("LunaCipherDESEcb.ECB mode doesn't use params.");

    // Cleared so that parameters from an earlier init on this object do not reach the base init.
    mAlgParams = null;
    engineInit(opMode, key, sr);
  }

  protected void engineInit(int opMode, Key key, AlgorithmParameters algParams,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    if (algParams != null)
      throw new InvalidAlgorithmParameterException
        ("LunaCipherDESEcb.ECB mode doesn't use params.");

    // Matches the spec overload, so either parameter path reaches the base init with mAlgParams
    // null.
    mAlgParams = null;
    engineInit(opMode, key, sr);
  }

  /**
   * Only delegates; called directly, it leaves mAlgParams untouched.
   */
  protected void engineInit(int opMode, Key key, SecureRandom sr)
          throws InvalidKeyException, ProviderException {
    super.engineInit(opMode, key, sr);
  }
}
