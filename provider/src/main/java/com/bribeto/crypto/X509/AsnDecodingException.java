package com.bribeto.crypto.X509;

/**
 * Thrown when DER encoded data can't be decoded into the expected ASN.1 structure
 */
public class AsnDecodingException extends RuntimeException {

    public AsnDecodingException(String message) {
        super(message);
    }

    public AsnDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
