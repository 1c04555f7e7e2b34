package com.bribeto.crypto;

import java.security.InvalidKeyException;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Luna implementation of a password-based secret key: a DES or DESede key
 * generated on the token from a password, a salt and an iteration count,
 * with the IV the token derived alongside it.
 */
public class LunaSecretKeyPBE extends LunaSecretKey
{
    private static final long serialVersionUID = 0;

    /**
     * The IV the token produced with the key.
     */
    private byte[] mIv;

    protected LunaSecretKeyPBE(int keyHandle, byte[] iv)
    {
        super(keyHandle);
        mIv = iv;
    }

    /**
     * @return The IV the token produced with the key.
     */
    public byte[] getIv()
    {
        return mIv;
    }

    /**
     * <p>
     * Generate a PBE key on the HSM.
     * </p>
     *
     * @param key A PBE key whose algorithm names the PBE mechanism.
     * @param paramSpec The salt and iteration count; when null, those of the key.
     *
     * @return A LunaSecretKeyPBE containing the key.
     */
    public static LunaSecretKeyPBE InjectPBEKey( PBEKey key, PBEParameterSpec paramSpec )
        throws InvalidKeyException
        {
        byte[] salt = key.getSalt();
        int iterationCount = key.getIterationCount();
        if (paramSpec != null)
            { salt = paramSpec.getSalt();
              iterationCount = paramSpec.getIterationCount(); }

        long mechType = LunaPBEKey.AlgorithmToMechType(key.getAlgorithm());
        if (mechType == 0L)
            throw new InvalidKeyException("InjectPBEKey: unsupported algorithm " + key.getAlgorithm());
        if (key.getPassword() == null || salt == null)
            throw new InvalidKeyException("InjectPBEKey: a password and a salt are needed.");

        byte[] iv = new byte[8];
        LunaAPI lapi = LunaTokenManager.getInstance().GetLunaAPI();
        LunaSession sess = LunaSession.GetNewInstance();
        try {
            int keyHandle = lapi.GeneratePBEKey( sess.GetSessionHandle(), mechType,
                    key.getPassword(), salt, iterationCount, iv );
            return new LunaSecretKeyPBE(keyHandle, iv);
        }
        finally {
            sess.Free();
        }
        }
}
