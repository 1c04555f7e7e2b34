package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA256-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA256withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name SHA256 to the RSA-with-digest base class.
     */
    public LunaSignatureSHA256withRSA() {
        super("SHA256");
    }
}
