/*
 * Sets LunaMac to mechanism 545 with a 20-byte MAC result.
 */
package com.bribeto.cryptox;

public class LunaMacHmacSHA1 extends LunaMac {
    public LunaMacHmacSHA1() {
        // CKM_SHA_1_HMAC
        super(545L, 20);
    }
}
