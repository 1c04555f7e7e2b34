package com.bribeto.cryptox;

/** This class provides the RC2 CBC cipher algorithm with PKCS5 padding. */

public class LunaCipherRC2CbcPad extends LunaCipherRC2Cbc {
  public LunaCipherRC2CbcPad()   {
      // Same RC2 parameter handling as the parent; only the mechanism and padding differ.
      super(261L /* CKM_RC2_CBC_PAD */, "CBC", "PKCS5Padding", 8, false);
  }
}
