package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA1-RSA with X9.31 formatting. The token
 * computes the digest itself, so all input goes to it with mechanism 0xC (CKM_SHA1_RSA_X9_31).
 */
public class LunaSignatureSHA1withRSAX9_31 extends LunaSignatureRSA {
    /**
     * Passes the mechanism CKM_SHA1_RSA_X9_31 to the RSA base class.
     */
    public LunaSignatureSHA1withRSAX9_31() {
        super(0xCL);
    }
}
