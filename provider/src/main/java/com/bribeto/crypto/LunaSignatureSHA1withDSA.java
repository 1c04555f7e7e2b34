package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA1-DSA. The token computes the SHA-1 digest
 * itself (mechanism 18L, CKM_DSA_SHA1); the r and s values are DER-encoded as for Raw DSA.
 */
public class LunaSignatureSHA1withDSA extends LunaSignatureRawDSA {
    /**
     * Passes the mechanism CKM_DSA_SHA1 to the Raw DSA base class.
     */
    public LunaSignatureSHA1withDSA() {
        super(18L);
    }
}
