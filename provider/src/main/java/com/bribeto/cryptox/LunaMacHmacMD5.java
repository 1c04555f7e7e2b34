/*
 * Sets LunaMac to mechanism 529 with a 16-byte MAC result.
 */
package com.bribeto.cryptox;

public class LunaMacHmacMD5 extends LunaMac {
    public LunaMacHmacMD5() {
        // CKM_MD5_HMAC
        super(529L, 16);
    }
}
