package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA512-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA512withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name SHA512 to the RSA-with-digest base class.
     */
    public LunaSignatureSHA512withRSA() {
        super("SHA512");
    }
}
