/*
 * Binds the PBE cipher to mechanism 293, CBC with PKCS5 padding.
 */
package com.bribeto.cryptox;

public class LunaCipherPBEWithMD2AndDES extends LunaCipherPBE {
  public LunaCipherPBEWithMD2AndDES() {
    super(293L /* CKM_DES_CBC_PAD */,"CBC", "PKCS5Padding", 8, false);
  }
}
