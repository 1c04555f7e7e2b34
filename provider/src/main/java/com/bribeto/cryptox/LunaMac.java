/*
 * Computes a MAC on the token by holding every update in memory and running one whole sign
 * operation when the MAC is finished. engineInit fixes the key and empties the buffer, each
 * engineUpdate appends to it, and engineDoFinal opens a fresh session, signs the full buffer with
 * the subclass's mechanism and frees the session. complete ends any open token operation and
 * clears local state, and engineReset uses it without a session.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaAPI;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaSecretKey;
import com.bribeto.crypto.LunaSession;
import com.bribeto.crypto.LunaTokenManager;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public class LunaMac extends javax.crypto.MacSpi {
    /**
     * Set only by engineInit; engineDoFinal casts it to LunaKey for its handle, so init must come
     * first.
     */
    private Key mKey;
    private boolean mOperationActive;
    private long mMechType;
    private int mMacLength;
    /**
     * Whole message since the last init or reset; the token sees it only at engineDoFinal.
     */
    protected byte[] mByteArray;
    //
    // --- debug state ---
    private boolean isInitialized = false;
    /**
     * Debug counters, printed only when engineDoFinal fails.
     */
    private int updateCalls = 0;
    //
    // --- LunaMac ------------------------------------------------------------
    //
    public LunaMac(long mechType, int macLength) {
        mMechType = mechType;
        mMacLength = macLength;
        mOperationActive = false;
        mByteArray = new byte[0];
    }
    //
    // --- LunaMac ------------------------------------------------------------
    //
    private void complete(LunaSession session) {
        // SignFinal is sent only with a session and an open operation, to end that operation on
        // the token; its result and any exception are dropped.
        if (session != null && mOperationActive) {
            LunaAPI luna = LunaTokenManager.getInstance().GetLunaAPI(); 
            // Mark operation as inactive
            mOperationActive = false;
            // Finalize
            byte[] temp = new byte[mMacLength];
            try {
                luna.SignFinal(session.GetSessionHandle(), temp, 0, mMacLength);
            } catch (Exception ex) { }
        }
        mOperationActive = false;
        mByteArray = new byte[0];
        isInitialized = false;
        updateCalls = 0;
    }
    //
    // --- javax.crypto.MacSpi ------------------------------------------------
    //
    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, ProviderException {
        isInitialized = true;
        mByteArray = new byte[0];
        // Luna keys are kept as given, any other SecretKey is copied to the token by
        // InjectSecretKey, and params are ignored.
        if (key instanceof LunaSecretKey)
            mKey = key;
        else if (key instanceof SecretKey)
            mKey = LunaSecretKey.InjectSecretKey((SecretKey) key);
        else throw new InvalidKeyException("LunaMac.Init invalid key type.");
        // Mark operation as active
        mOperationActive = true;
    }

    protected void engineUpdate(byte singleByte) {
        byte[] temp = new byte[1];
        temp[0] = singleByte;

        engineUpdate(temp, 0, 1);
    }

    protected void engineUpdate(byte[] data, int pos, int len) throws ProviderException {
    	updateCalls++;
        // Each call copies the whole buffer: with 3 bytes held and len 2, temp has 5, the old
        // bytes at 0-2 and the new ones at 3-4.
        byte[] temp = new byte[len + mByteArray.length];
        if (mByteArray.length > 0) {
            System.arraycopy(mByteArray, 0, temp, 0, mByteArray.length);
            System.arraycopy(data, pos, temp, mByteArray.length, len);
        }
        else System.arraycopy(data, pos, temp, 0, len);
        mByteArray = temp;
    }

    protected byte[] engineDoFinal() throws ProviderException {
        byte[] signature = new byte[mMacLength];
        int sigLength = 0;
        // Get the initialized LunaAPI instance
        LunaAPI luna = LunaTokenManager.getInstance().GetLunaAPI(); 
        // the api uses this to actually do the work so we grab a session for it
        LunaSession session = LunaSession.GetNewInstance();

        try {
            // Mark operation as active
            mOperationActive = true;
            // Initialize
            byte[] params = new byte[0];
            luna.SignInit(session.GetSessionHandle(),
                          mMechType, 
                          ((LunaKey)mKey).GetKeyHandle(), 
                          params);

            // The full buffered message goes to the token in one SignUpdate.
            luna.SignUpdate(session.GetSessionHandle(), mByteArray, 0, mByteArray.length);
            luna.SignFinal(session.GetSessionHandle(),  signature, 0, mMacLength);
            mOperationActive = false;
        } catch (RuntimeException re) {
    		// The operation is still marked active here, so complete sends SignFinal to close it
    		// before the session is freed and the error rethrown.
    		System.err.println("[MAC] isInitialized: " + isInitialized + ", updateCalls: " + updateCalls + ".");
    		complete(session);
            session.Free();
            throw re;
        }
        // Release object held by session   
        session.Free();
        session = null;
        // Return the signature as byte array
        return signature;
    }

    //
    // Reset discards the buffered data and marks the operation as complete,
    // so the same key can be used for a new MAC.
    //
    protected void engineReset() throws ProviderException {
        // With no session, complete skips SignFinal and only clears the buffer and counters.
        complete(null);
    }

    protected int engineGetMacLength() {
        return mMacLength;
    }
}
