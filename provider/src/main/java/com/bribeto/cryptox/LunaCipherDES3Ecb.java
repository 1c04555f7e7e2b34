/*
 * Sets up triple-DES ECB on the base cipher, which takes no IV. Both parameter-taking init
 * overloads reject any non-null parameters, clear mAlgParams, and then pass on through the
 * key-only init to the base init.
 */
package com.bribeto.cryptox;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/** This class provides the DES3 ECB cipher algorithm. */

public class LunaCipherDES3Ecb extends LunaCipher {
  public LunaCipherDES3Ecb()   {
    // Mechanism id 306 as named in the comment, ECB mode, no padding, 8-byte blocks, single-part
    // flag false.
    super(306L /* CKM_DES3_ECB */, "ECB", "NoPadding", 8, false);
  }

  protected void engineInit(int opMode, Key key, AlgorithmParameterSpec paramSpec,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    if (paramSpec != null) 
      throw new InvalidAlgorithmParameterException
        ("LunaCipherDES3Ecb.ECB mode doesn't use params.");

    // Cleared so that parameters left by an earlier init of this object are not carried into this
    // one.
    mAlgParams = null;
    engineInit(opMode, key, sr);
  }

  protected void engineInit(int opMode, Key key, AlgorithmParameters algParams,
                            SecureRandom sr)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
                 ProviderException {

    if (algParams != null) 
      throw new InvalidAlgorithmParameterException
        ("LunaCipherDES3Ecb.ECB mode doesn't use params.");

    // Same clearing as the spec overload, so both parameter paths reach the base init with
    // mAlgParams null.
    mAlgParams = null;
    engineInit(opMode, key, sr);
  }

  /**
   * Adds nothing to the base init; unlike the parameter overloads, this path leaves mAlgParams as
   * it is.
   */
  protected void engineInit(int opMode, Key key, SecureRandom sr)
          throws InvalidKeyException, ProviderException {
    super.engineInit(opMode, key, sr);
  }    
}
