package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA1-ECDSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA1withECDSA extends LunaSignatureECDSAWithDigest {
    /**
     * Passes the digest name SHA1 to the ECDSA-with-digest base class.
     */
    public LunaSignatureSHA1withECDSA() {
        super("SHA1");
    }
}
