/*
 * Sets LunaMac to mechanism 609 with a 48-byte MAC result.
 */
package com.bribeto.cryptox;

public class LunaMacHmacSHA384 extends LunaMac {
    public LunaMacHmacSHA384() {
        // CKM_SHA384_HMAC
        super(609L, 48);
    }
}
