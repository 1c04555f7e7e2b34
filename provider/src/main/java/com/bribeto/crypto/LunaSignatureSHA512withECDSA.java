package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA512-ECDSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA512withECDSA extends LunaSignatureECDSAWithDigest {
    /**
     * Passes the digest name SHA512 to the ECDSA-with-digest base class.
     */
    public LunaSignatureSHA512withECDSA() {
        super("SHA512");
    }
}
