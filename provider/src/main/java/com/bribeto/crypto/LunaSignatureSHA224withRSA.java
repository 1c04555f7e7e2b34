package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA224-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA224withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name SHA224 to the RSA-with-digest base class.
     */
    public LunaSignatureSHA224withRSA() {
        super("SHA224");
    }
}
