package com.bribeto.cryptox;

/** This class provides the DES CBC cipher algorithm with PKCS5 padding. */

public class LunaCipherDESCbcPad extends LunaCipherDESCbc {
  /**
   * Same IV handling as the parent; only the mechanism and padding differ.
   */
  public LunaCipherDESCbcPad()   {
      super(293L /* CKM_DES_CBC_PAD */, "CBC", "PKCS5Padding", 8, false);
  }
}
