package com.bribeto.crypto;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * Luna implementation of a secret key object.
 */
public class LunaSecretKey extends LunaKey implements SecretKey
{
    private static final long serialVersionUID = 0;

    /**
     * Standard class constructor.
     *
     * @param keyHandle Handle to PKCS#11 resource.
     */
    public LunaSecretKey(int keyHandle)
    {
        super(keyHandle);
    }

    public LunaSecretKey(LunaTokenObject lunaTokenObject)
    {
        super(lunaTokenObject);
    }

    /**
     * <p>
     * Inject a secret key into the HSM by using a temporary wrapping key.
     * </p>
     *
     * @param key A secret key with a RAW encoding.
     *
     * @return A LunaSecretKey containing the key.
     */
    public static LunaSecretKey InjectSecretKey( SecretKey key )
        throws InvalidKeyException
        {
        // RAW only
        if ( key.getEncoded() == null || !key.getFormat().equalsIgnoreCase("RAW") )
            throw new InvalidKeyException("InjectSecretKey: unsupported format " + key.getFormat());

        long keyType = GetKeyType(key.getAlgorithm());
        byte[] raw = key.getEncoded();
        byte[] iv = { 8, '1', '2', '3', '4', '5', '6', '7', '8' };
        LunaAPI lapi = LunaTokenManager.getInstance().GetLunaAPI();

        int wrapK = getWrappingKey();
        if (wrapK <= 0)
            throw new InvalidKeyException("InjectSecretKey: unable to generate wrapping key.");

        byte[] wrappedBlob = new byte[(raw.length + 8) & ~7];
        LunaSession sess = LunaSession.GetNewInstance();
        try {
            if (!wrapKey(raw, wrappedBlob, iv, wrapK))
                throw new InvalidKeyException("InjectSecretKey: unable to encrypt key.");
            int keyHandle = lapi.UnwrapKey( sess.GetSessionHandle(), wrapK,
                    LunaTokenConstants.CKM_DES3_CBC_PAD, iv, wrappedBlob,
                    keyType, LunaTokenConstants.CKO_SECRET_KEY );
            if (keyHandle <= 0)
                throw new InvalidKeyException("InjectSecretKey: unable to unwrap key.");
            return new LunaSecretKey(keyHandle);
        }
        finally {
            lapi.DeleteKey( sess.GetSessionHandle(), wrapK );
            sess.Free();
        }
        }
}
