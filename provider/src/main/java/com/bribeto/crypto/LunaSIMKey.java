/*
 * Turns one HSM key into an opaque SIM blob and turns a blob back into a key. The key constructors
 * convert the key to a LunaKey and pass it, alone, to SIMExtract, which stores the result in
 * mBlob. getKey sends that blob to SIMInsert with any auth secrets and expects exactly one key
 * back. Both static operations pack the secrets into one byte buffer plus a per-secret length
 * array, borrow a session and free it in a finally block.
 */
package com.bribeto.crypto;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;

public class LunaSIMKey implements Key {

    /**
     * Null until a constructor sets it. getKey rejects a null blob, and getEncoded hands out this
     * same array rather than a copy.
     */
    private byte[] mBlob;

    /**
     * Nothing ever sets the blob after this constructor, so getKey on such an instance always
     * throws and toString reports length 0.
     */
    public LunaSIMKey() {
        mBlob = null;
    }

    /**
     * The caller's array is kept as given and not checked here; it is only parsed when getKey
     * passes it to SIMInsert.
     */
    public LunaSIMKey(byte[] blob) throws InvalidKeyException {
        mBlob = blob;
    }

    public LunaSIMKey(Key key) throws InvalidKeyException {
        Initialize(key, 0, 0, 0, null);
    }

    /**
     * A null password extracts with no secrets and type 0. Otherwise it uses one secret with count
     * 1, options 1 and type 1, the type that getKey(char[]) uses for the same password.
     */
    public LunaSIMKey(Key key, char[] password) throws InvalidKeyException {
        if (password == null)
            Initialize(key, 0, 0, 0, null);
        else {
            List<String> authSecretList = new ArrayList<String>(1);
            authSecretList.add(new String(password));
            Initialize(key, 1, 1, 1, authSecretList);
        }
    }

    /**
     * No secret list is passed, so secretType 1 or 5 makes SIMExtract throw.
     */
    public LunaSIMKey(Key key, int authSecretCount, int simOptions, int secretType) throws InvalidKeyException {
        Initialize(key, authSecretCount, simOptions, secretType, null);
    }

    /**
     * The count comes from the list itself, so SIMExtract's count check always matches, and the
     * type is fixed at 1; a null list fails at size().
     */
    public LunaSIMKey(Key key, int simOptions, Collection<String> authSecretList) throws InvalidKeyException {
        Initialize(key, authSecretList.size(), simOptions, 1, authSecretList);
    }

    /**
     * PBEKey is tested before SecretKey because every PBEKey is also a SecretKey and needs its own
     * conversion.
     */
    private void Initialize(Key key, int authSecretCount, int simOptions, long secretType, Collection<String> authSecretList) throws InvalidKeyException {

        LunaKey lunaKey = null;

        if (key == null)
            throw new InvalidKeyException("LunaSIMKey- Key parameter is null");

        if (key instanceof LunaKey)
            lunaKey = (LunaKey) key;
        else if (key instanceof PBEKey)
            lunaKey = LunaSecretKeyPBE.InjectPBEKey((PBEKey) key, null);
        else if (key instanceof SecretKey)
            lunaKey = LunaSecretKey.InjectSecretKey((SecretKey) key);
        else if (key instanceof PrivateKey)
            lunaKey = (LunaKey) LunaKey.InjectPrivateKey((PrivateKey) key);
        else
            throw new InvalidKeyException("LunaSIMKey- Unsupported key class: " + key.getClass().getName());

        mBlob = SIMExtract(new LunaKey[]{lunaKey}, authSecretCount, simOptions, secretType, authSecretList);
    }

    public LunaKey getKey() throws InvalidKeyException {
        return getKey(0, null);
    }

    public LunaKey getKey(char[] authSecret) throws InvalidKeyException {
        if (authSecret == null) {
            return getKey(0, null);
        } else {
            List<String> authSecretList = new ArrayList<String>(1);
            authSecretList.add(new String(authSecret));

            return getKey(1, authSecretList);
        }
    }

    public LunaKey getKey(int secretType, Collection<String> authSecretList) throws InvalidKeyException {
        return getKey((long) secretType, authSecretList);
    }

    /**
     * The secret-list check runs before the uninitialized-blob check, so a null list with type 1,
     * 2, 5 or 6 reports the list error even when mBlob is null.
     */
    public LunaKey getKey(long secretType, Collection<String> authSecretList) throws InvalidKeyException {
        if ((secretType == 1 || secretType == 2 || secretType == 5 || secretType == 6) && (authSecretList == null))
            throw new InvalidKeyException("LunaSIMKey- authSecretList can't be null for " +
                    "CKA_SIM_PASSWORD, " +
                    "CKA_SIM_CHALLENGE, " +
                    "CKA_SIM_PORTABLE_PASSWORD or " +
                    "CKA_SIM_PORTABLE_CHALLENGE");

        if (secretType == -1 || mBlob == null)
            throw new InvalidKeyException("LunaSIMKey- Uninitialized key");

        LunaKey[] lunaKeys = SIMInsert(secretType, authSecretList, mBlob);
        if (lunaKeys.length > 1) {
            throw new InvalidKeyException("LunaSIMKey- Multiple keys in the " +
                    "provided key blob, use the static " +
                    "LunaSIMKey.SIMInsert() method instead.");
        }

        return lunaKeys[0];
    }

    public String toString() {
        return "LunaSIMKey: blobLength=" + (mBlob == null ? 0 : mBlob.length);
    }

    public String getAlgorithm()
    {
        return "Unknown";
    }

    public byte[] getEncoded()
    {
        // This is the internal array itself, so changing it changes what getKey later sends to the
        // HSM.
        return mBlob;
    }

    public String getFormat()
    {
        return "SIM";
    }

    /**
     * Each secret's bytes use the platform default charset, are recorded in list order and are
     * appended to one buffer. For example, "ab" and "xyz" give lengths [2, 3] and a 5-byte buffer.
     * The session comes from the default slot, and each handle returned is resolved through
     * LocateKeyByHandle.
     */
    public static LunaKey[] SIMInsert(long secretType, Collection<String> authSecretList, byte[] blob) throws InvalidKeyException {
        if ((secretType == 1 || secretType == 2 || secretType == 5 || secretType == 6) && (authSecretList == null))
            throw new InvalidKeyException("authSecretList can't be null for CKA_SIM_PASSWORD, CKA_SIM_CHALLENGE, CKA_SIM_PORTABLE_PASSWORD or CKA_SIM_PORTABLE_CHALLENGE");

        int authSecretCount = authSecretList == null ? 0 : authSecretList.size();
        int[] authSecretLengths = new int[authSecretCount];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (authSecretList != null) {
            int index = 0;
            for (String s : authSecretList) {
                int len = s.getBytes().length;
                authSecretLengths[index++] = len;
                baos.write(s.getBytes(), 0, len);
            }
        }

        LunaAPI lapi = LunaSlotManager.getInstance().getLunaAPI();
        LunaSession sess = LunaSessionManager.getSession();
        try {
            int[] keyHandles = lapi.SIMInsert(
                    sess.GetSessionHandle(),
                    authSecretCount,
                    secretType,
                    authSecretLengths,
                    baos.toByteArray(),
                    blob
            );

            LunaKey[] retVal = new LunaKey[keyHandles.length];

            for (int i = 0; i < keyHandles.length; i++) {
                retVal[i] = LunaKey.LocateKeyByHandle(keyHandles[i]);
            }

            return retVal;
        } finally {
            sess.Free();
        }
    }

    /**
     * Here only types 1 and 5 require a list, whereas SIMInsert also requires one for types 2 and
     * 6. For those two types authSecretCount must equal the list size. The session is taken from
     * the first key.
     */
    public static byte[] SIMExtract(LunaKey[] lunaKeys, int authSecretCount, int simOptions, long secretType, Collection<String> authSecretList) throws InvalidKeyException {
        if ((secretType == 1 || secretType == 5) && (authSecretList == null))
            throw new InvalidKeyException("authSecretList can't be null for CKA_SIM_PASSWORD or CKA_SIM_PORTABLE_PASSWORD");

        if ((secretType == 1 || secretType == 5) && (authSecretCount != authSecretList.size()))
            throw new InvalidKeyException("authSecretCount (" + authSecretCount + ") and authSecretList.size (" + authSecretList.size() + ") don't match");

        if (lunaKeys == null || lunaKeys.length < 1)
            throw new IllegalArgumentException("Must supply at least one key in lunaKeys");

        int authSecretLengths[] = new int[authSecretCount];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int keyHandles[] = new int[lunaKeys.length];

        for (int i = 0; i < lunaKeys.length; i++) {
            // The handles are collected before the session is opened, so the HSM call receives
            // them in the same order as lunaKeys.
            keyHandles[i] = lunaKeys[i].GetKeyHandle();
        }

        if (authSecretList != null) {
            int index = 0;
            for (String s : authSecretList) {
                int len = s.getBytes().length;
                authSecretLengths[index++] = len;
                baos.write(s.getBytes(), 0, len);
            }
        }

        LunaAPI lapi = LunaSlotManager.getInstance().getLunaAPI();
        LunaSession sess = LunaSessionManager.getSession(lunaKeys[0]);
        try {
            return lapi.SIMExtract(
                    sess.GetSessionHandle(),
                    keyHandles,
                    authSecretCount,
                    simOptions,
                    secretType,
                    authSecretLengths,
                    baos.toByteArray()
            );
        } finally {
            sess.Free();
        }
    }
}
