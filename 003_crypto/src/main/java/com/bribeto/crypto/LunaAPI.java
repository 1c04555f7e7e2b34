package com.bribeto.crypto;

/**
 * Dummy replacement class for HSM API
 *
 *
 */
public class LunaAPI {

    /**
     * Never throws despite the declared exception, so initialization always appears to succeed.
     */
    public void Initialize() throws LunaCryptokiException {
        // do nothing
    }

    public void Finalize() throws Exception {

    }

}
