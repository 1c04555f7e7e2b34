package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for MD5-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureMD5withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name MD5 to the RSA-with-digest base class.
     */
    public LunaSignatureMD5withRSA() {
        super("MD5");
    }
}
