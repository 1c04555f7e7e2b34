package com.bribeto.crypto;

/**
 * Dummy replacement class for HSM Exception
 *
 *
 */
public class LunaCryptokiException extends Exception {

    /**
     * No message or cause is recorded, so getMessage() returns null.
     */
    public LunaCryptokiException() {

    }

}
