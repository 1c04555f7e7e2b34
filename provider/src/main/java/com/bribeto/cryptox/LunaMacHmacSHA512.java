/*
 * Sets LunaMac to mechanism 625 with a 64-byte MAC result.
 */
package com.bribeto.cryptox;

public class LunaMacHmacSHA512 extends LunaMac {
    public LunaMacHmacSHA512() {
        // CKM_SHA512_HMAC
        super(625L, 64);
    }
}
