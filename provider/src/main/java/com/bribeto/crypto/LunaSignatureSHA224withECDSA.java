package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA224-ECDSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA224withECDSA extends LunaSignatureECDSAWithDigest {
    /**
     * Passes the digest name SHA224 to the ECDSA-with-digest base class.
     */
    public LunaSignatureSHA224withECDSA() {
        super("SHA224");
    }
}
