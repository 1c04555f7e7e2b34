/*
 * Binds the PBE cipher to the triple-DES CBC padded mechanism with PKCS5 padding.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaTokenConstants;

public class LunaCipherPBEWithSHA1AndDESede extends LunaCipherPBE {
  public LunaCipherPBEWithSHA1AndDESede() {
    super(LunaTokenConstants.CKM_DES3_CBC_PAD,"CBC", "PKCS5Padding", 8, false);
  }
}
