package com.bribeto.cryptox;

public class LunaSecretKeyFactoryPBEWithMD2AndDES extends LunaSecretKeyFactoryPBE {
    // Secret key factory for PBE with MD2 and DES.
    //
    // --- LunaSecretKeyFactoryPBEWithMD2AndDES -----------------------------
    //
    public LunaSecretKeyFactoryPBEWithMD2AndDES() {
        // CKM_PBE_MD2_DES_CBC
        super(928L);
    }
}
