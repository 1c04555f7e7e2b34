package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for SHA384-ECDSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureSHA384withECDSA extends LunaSignatureECDSAWithDigest {
    /**
     * Passes the digest name SHA384 to the ECDSA-with-digest base class.
     */
    public LunaSignatureSHA384withECDSA() {
        super("SHA384");
    }
}
