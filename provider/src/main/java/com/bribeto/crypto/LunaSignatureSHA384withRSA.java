package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA384-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA384withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name SHA384 to the RSA-with-digest base class.
     */
    public LunaSignatureSHA384withRSA() {
        super("SHA384");
    }
}
