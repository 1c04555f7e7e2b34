package com.bribeto.cryptox;

public class LunaSecretKeyFactoryPBEWithSHA1AndDESede extends LunaSecretKeyFactoryPBE {
    // Secret key factory for PBE with SHA1 and DESede.
    //
    // --- LunaSecretKeyFactoryPBEWithSHA1AndDESede -------------------------
    //
    public LunaSecretKeyFactoryPBEWithSHA1AndDESede() {
        // CKM_PBE_SHA1_DES3_EDE_CBC
        super(936L);
    }
}
