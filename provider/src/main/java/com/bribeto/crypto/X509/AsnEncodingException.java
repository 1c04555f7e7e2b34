package com.bribeto.crypto.X509;

/**
 * Thrown when an ASN.1 structure can't be DER encoded
 */
public class AsnEncodingException extends RuntimeException {

    public AsnEncodingException(String message) {
        super(message);
    }
}
