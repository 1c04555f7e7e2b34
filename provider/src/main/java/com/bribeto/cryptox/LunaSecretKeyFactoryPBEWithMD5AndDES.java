package com.bribeto.cryptox;

public class LunaSecretKeyFactoryPBEWithMD5AndDES extends LunaSecretKeyFactoryPBE {
    // Secret key factory for PBE with MD5 and DES.
    //
    // --- LunaSecretKeyFactoryPBEWithMD5AndDES -----------------------------
    //
    public LunaSecretKeyFactoryPBEWithMD5AndDES() {
        // CKM_PBE_MD5_DES_CBC
        super(929L);
    }
}
