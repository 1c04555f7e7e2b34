package com.bribeto.cryptox;

import com.bribeto.crypto.LunaTokenConstants;

/** This class provides the DES3 CBC cipher algorithm with PKCS5 padding. */

public class LunaCipherDES3CbcPad extends  LunaCipherDES3Cbc {
  /**
   * Same IV handling as the parent; only the mechanism and padding differ.
   */
  public LunaCipherDES3CbcPad()   {
    super(LunaTokenConstants.CKM_DES3_CBC_PAD,"CBC", "PKCS5Padding", 8, false);
  }
}
