package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA256-ECDSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA256withECDSA extends LunaSignatureECDSAWithDigest {
    /**
     * Passes the digest name SHA256 to the ECDSA-with-digest base class.
     */
    public LunaSignatureSHA256withECDSA() {
        super("SHA256");
    }
}
