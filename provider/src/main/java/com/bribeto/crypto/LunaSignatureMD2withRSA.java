package com.bribeto.crypto;

/**
 * Class providing a Signature implementation for MD2-RSA using RSA Cryptoki mechanisms.
 */
public class LunaSignatureMD2withRSA extends LunaSignatureRSAWithDigest {
    /**
     * Passes the digest name MD2 to the RSA-with-digest base class.
     */
    public LunaSignatureMD2withRSA() {
        super("MD2");
    }
}
