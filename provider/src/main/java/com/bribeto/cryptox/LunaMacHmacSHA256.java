/*
 * Sets LunaMac to mechanism 593 with a 32-byte MAC result.
 */
package com.bribeto.cryptox;

public class LunaMacHmacSHA256 extends LunaMac {
    public LunaMacHmacSHA256() {
        // CKM_SHA256_HMAC
        super(593L, 32);
    }
}
