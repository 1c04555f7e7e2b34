package com.bribeto.cryptox;

import javax.crypto.SecretKeyFactorySpi;

public abstract class LunaSecretKeyFactory extends javax.crypto.SecretKeyFactorySpi {
    // Base class for the Luna secret key factories.
    // mechType is the Luna mechanism that is applied to this SecretKeyFactory.
    protected long mMechType;
    //
    // --- LunaSecretKeyFactory -----------------------------------------------
    //
    // Constructor
    protected LunaSecretKeyFactory(long mechType) {
        // Set once by each subclass constructor and read whenever a key is generated.
        mMechType = mechType;
    }
}
