package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA1-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA1withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name SHA1 to the RSA-with-digest base class.
     */
    public LunaSignatureSHA1withRSA() {
        super("SHA1");
    }
}
