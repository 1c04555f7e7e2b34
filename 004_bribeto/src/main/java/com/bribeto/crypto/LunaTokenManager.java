/*
 * Keeps one process-wide connection to the HSM library: a single instance owns the LunaAPI, a
 * master session that marks the logged-in state, and the slot and user type of that session.
 * getInstance builds the object, initializes the library, registers a shutdown hook that frees
 * everything, and then scans the slots for one that already has a logged-in session. The Login
 * overloads all lead to Login(int, long, String), which replaces any master session and ends in
 * SetSlot. SetSlot swaps the algorithm tables of the registered Luna providers to match the new
 * slot's policy 12. Methods that change state synchronize on the instance, while the caching and
 * debug flags are static and shared.
 */
package com.bribeto.crypto;

import com.bribeto.cryptox.LunaJCEProvider;

import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

public class LunaTokenManager {
    private static LunaTokenManager mClassInstance;
    private static boolean mDoSessionCaching = true;
    private static boolean mDebugMode;
    private LunaAPI mLunaAPI;
    private int mSlot;
    private long mUserType;
    /**
     * -1 means there is no master session; isLoggedIn and the main Login test this value, and
     * FindLoggedInSlot or Login set it to a live handle.
     */
    private int mMasterSessionHandle;
    private boolean mSecretKeysExtractable;

    /**
     * Runs at JVM shutdown and tears down the current instance so its sessions and the library are
     * released; nulling the field keeps a later run from freeing the same instance again.
     */
    private static class CleanupHook extends Thread {
        public void run() {
            if (mClassInstance != null) {
                mClassInstance.FreeAllResources();
                mClassInstance = null;
            }
        }
    }
    /**
     * Creates the instance lazily; the slot scan runs here and again in GetSlot, so an instance
     * made while nothing is logged in keeps slot -1 until Login or a later GetSlot call finds a
     * slot.
     */
    public static synchronized LunaTokenManager getInstance() {
        if (mClassInstance == null) {
            mClassInstance = new LunaTokenManager();
            mClassInstance.FindLoggedInSlot();
        }
        return mClassInstance;
    }
    
    public static void Terminate() {
    }
    
    /**
     * Cached LunaSession objects are closed before the master session, and the library is
     * finalized last; afterwards mLunaAPI is null, so this instance cannot be used again.
     */
    private synchronized void FreeAllResources() {
        LunaSession.CloseAllOpenSessions();
        if (mMasterSessionHandle != -1) {
            mLunaAPI.CloseSession( mMasterSessionHandle );
            mMasterSessionHandle = -1;
            mSlot            = -1;
            mUserType        = -1;
        }
        mLunaAPI.Finalize();
        mLunaAPI = null;
    }
    
    /**
     * Private so that only getInstance creates it; slot, user type and session start at -1, and
     * the library is initialized before the shutdown hook is added.
     */
    private LunaTokenManager() {
        mLunaAPI = new LunaAPI();
        mSlot = -1;
        mUserType = -1;
        mMasterSessionHandle = -1;
        mSecretKeysExtractable = false;
        mLunaAPI.Initialize();
        Runtime.getRuntime().addShutdownHook( new CleanupHook() );
    }
    
    public synchronized LunaAPI GetLunaAPI() {
        return mLunaAPI;
    }
    
    /**
     * Repeats the logged-in-slot scan whenever no slot is known, so it can still return -1 if no
     * slot has a session in state 1.
     */
    protected synchronized int GetSlot() {
        if (mSlot == -1) FindLoggedInSlot();
        return mSlot;
    }
    
    /**
     * Retrieve the login slot that is currently logged in under the current token manager instance.
     * 
     * @return The login slot, if logged in, or -1 otherwise.
     * 
     */
    public int GetLoginSlot() { 
        return GetSlot(); 
    }
    
    /**
     * Reads policy 12 of the current slot and returns -1 when no slot is set; SetSlot relies on
     * this -1 to treat a first slot as a change.
     */
    public synchronized long GetCurrentFIPSSetting() {
        if (mSlot != -1)
        	return mLunaAPI.GetHSMPolicySetting(mSlot, 12L);
        else
        	return -1;
    }
    
    /**
     * Acts only when the slot actually changes. The old slot's policy is read before mSlot is
     * overwritten and is then compared with the new slot's value. Example: old slot 2 and new slot
     * 3 both have policy 0, so the providers are left alone; if slot 3 has policy 1 instead, both
     * providers are cleared and given the non-FIPS-allowed tables. Policy values other than 0 or 1
     * change nothing.
     */
    private synchronized void SetSlot(int pSlot) {
        if ( mSlot != pSlot ) {
        	long currentFIPSSetting = this.GetCurrentFIPSSetting();
            mSlot = pSlot;
            Provider jcaProvider, jceProvider;
            if (mSlot != -1) {
            	// Policy 12: 1 allows non-FIPS algorithms, 0 disallows them
            	long fipsSetting = mLunaAPI.GetHSMPolicySetting(mSlot, 12L);
            	if ((fipsSetting == 1L) && (fipsSetting != currentFIPSSetting)) { 
            		jcaProvider = Security.getProvider("LunaJCAProvider");
            		jceProvider  = Security.getProvider("LunaJCEProvider");
            		if (jcaProvider != null){
            			// clear() runs before putAll so that entries from the other table do not
            			// linger in the provider.
            			jcaProvider.clear(); 
            			jcaProvider.putAll(LunaJCAProvider.HASHTABLE_NON_FIPS_ALLOWED);
            		}
            		if (jceProvider != null){
            			jceProvider.clear(); 
            			jceProvider.putAll(LunaJCEProvider.HASHTABLE_NON_FIPS_ALLOWED);
            		}
            	} else if ((fipsSetting == 0L) && (fipsSetting != currentFIPSSetting)) {
            		jcaProvider = Security.getProvider("LunaJCAProvider");
            		jceProvider  = Security.getProvider("LunaJCEProvider");
            		if (jcaProvider != null){
            			jcaProvider.clear(); 
            			jcaProvider.putAll(LunaJCAProvider.HASHTABLE_NON_FIPS_DISALLOWED);
            		}
            		if (jceProvider != null){
            			jceProvider.clear(); 
            			jceProvider.putAll(LunaJCEProvider.HASHTABLE_NON_FIPS_DISALLOWED);
            		}
            	}	
            }
        }
    }
    
    public static synchronized boolean DoSessionCaching() { 
        return mDoSessionCaching; 
    }
    
    public static synchronized void SetDoSessionCaching( boolean doCaching ) { 
        mDoSessionCaching = doCaching; 
    }
    
    public static synchronized void SetDebugMode( boolean debug ) { 
        mDebugMode = debug; 
    }
    
    public static synchronized boolean DebugMode() { 
        return mDebugMode; 
    }
    
    public synchronized boolean SecretKeysAreExtractable() { 
        return mSecretKeysExtractable; 
    }
    
    /**
     * Reads mSlot directly, without the lazy scan in GetSlot, so it throws until a login or scan
     * has set a slot.
     */
    public synchronized int getMaxObjectCount() throws ProviderException {
        if ( mSlot == -1) 
            throw new LunaException( "LunaTokenManager: slot uninitialized" );
        return mLunaAPI.GetMaxObjectCount( mSlot );
    }
    
    /**
     * This routine determines the number of objects actually in HSM
     * 
     * @return number of objects in the HSM
     * @exception ProviderException
     */
    public synchronized int getCurrentObjectCount() throws ProviderException {
        if ( mSlot == -1)
            throw new LunaException( "LunaTokenManager: slot uninitialized" );
        
        // The count is the length of the key list seen through a temporary session, and that
        // session is freed even when the listing throws.
        LunaSession ls = LunaSession.GetNewInstance();
        try {
            return mLunaAPI.GetKeyList(ls.GetSessionHandle()).length;
        } finally {
            ls.Free();
        }
    }
    
    /**
     * Reports only that a master handle is held; unlike the early return in Login, it does not ask
     * the library whether the session is still logged in.
     */
    public synchronized boolean isLoggedIn() {
        return mMasterSessionHandle == -1 ? false : true;
    }
    
    public synchronized void Login( int pSlot, int userType, String pin )
    throws ProviderException
    {
    	Login( pSlot, (long) userType, pin);
    }
    
    /**
     * A repeat call for the same slot and user type, on a master session whose state is 1, returns
     * without doing anything. Otherwise the old master session and every cached session are closed
     * before a fresh session is opened on pSlot.
     */
    public synchronized void Login( int pSlot, long userType, String pin )
    throws ProviderException
    {
        if ( mMasterSessionHandle != -1 ) {
            // first check to see what is logged in already. if it is already the specified slot
            // then assume that we are already logged in.
            if (pSlot == mSlot && userType == mUserType && mLunaAPI.CheckSessionState(mMasterSessionHandle) == 1) {
                return;
            }
            
            // close the existing session
            mLunaAPI.CloseSession( mMasterSessionHandle );
            mMasterSessionHandle = -1;
            // Close all cached sessions
            LunaSession.CloseAllOpenSessions();
        }
        // These are cleared first, so a failed open or login leaves the manager with no slot.
        // Because mSlot is reset to -1, the later SetSlot compares against -1 and reloads the
        // provider tables whenever the new policy is 0 or 1.
        mSlot            = -1;
        mUserType        = -1;
        mMasterSessionHandle = mLunaAPI.OpenSession( pSlot );
        
        String pinVal = "";
        if (pin != null) pinVal = pin;
        
        try {
            mLunaAPI.Login( mMasterSessionHandle, userType, pinVal );
        } catch (LunaCryptokiException e) {
            // If we fail, close the session.
            mLunaAPI.CloseSession( mMasterSessionHandle );
            mMasterSessionHandle = -1;
            // The failed session is closed before the error is rethrown; an incorrect PIN gets a
            // message with the return code, and other library errors pass through unchanged.
            if (e.GetCKRValue() == LunaTokenConstants.CKR_PIN_INCORRECT) {
                throw new LunaCryptokiException("LunaTokenManager: PIN is incorrect. (" + e.GetCKRValue() + ")");
            } else throw e;
        }
        // Slot and user type are recorded only after the login has succeeded.
        SetSlot( pSlot );
        mUserType        = userType;
    }
    
    /**
     * Labels are matched after trimming and turning each space into an underscore, so a token
     * labelled "My Token " matches "My_Token". The first present slot that matches is used, with
     * user type 1.
     */
    public synchronized void Login( String pTokenLabel, String pin )
    throws ProviderException
    {
        int numSlots = mLunaAPI.GetNumberOfSlots();
        for ( int i=1; i<=numSlots; ++i ) {
            if ( IsTokenPresent( i ) ) {
                if ( mLunaAPI.GetTokenLabel( i ).trim().replace(' ', '_').compareTo(pTokenLabel) == 0 ) {
                    Login( i, 1L, pin );
                    return;
                }
            }
        }
        throw new LunaException( "Specified token label not found" );
    }

    public synchronized void Login(int pSlot, String pin)
    throws ProviderException
    {
        Login(pSlot, 1L, pin);
    }

    /**
     * Logs in as user type 1 to the lowest-numbered slot that reports a token, without looking at
     * labels.
     */
    public synchronized void Login( String pin )
    throws ProviderException
    {
        int numSlots = mLunaAPI.GetNumberOfSlots();
        for ( int i=1; i<=numSlots; ++i ) {
            if ( IsTokenPresent( i ) ) {
                Login( i, 1L, pin );   
                return;
            }
        }
        throw new LunaException( "No tokens present on login attempt" );
    }
    
    /**
     * Does nothing when there is no master session; the provider tables loaded by the last SetSlot
     * stay in place, because mSlot is reset directly and not through SetSlot.
     */
    public synchronized void Logout() throws ProviderException {
        if ( mMasterSessionHandle != -1 ) {
            mLunaAPI.Logout( mMasterSessionHandle );
            mLunaAPI.CloseSession( mMasterSessionHandle );
            LunaSession.CloseAllOpenSessions();
            mMasterSessionHandle = -1;
            mSlot            = -1;
            mUserType        = -1;
        }
    }
    
    
    public int GetNumberOfSlots() throws ProviderException {
        return mLunaAPI.GetNumberOfSlots();
    }
    
    public boolean IsTokenPresent( int pSlot ) throws ProviderException {
        return mLunaAPI.IsTokenPresent( pSlot ) == 1;
    }
    
    public String GetTokenLabel( int pSlot ) throws ProviderException {
        return mLunaAPI.GetTokenLabel( pSlot ).trim();
    }
    
    public String GetTokenSerialNumber( int pSlot ) throws ProviderException {
        return mLunaAPI.GetTokenSerialNumber( pSlot ).trim();
    }
    
    public synchronized void SetSecretKeysExtractable( boolean extractable ) {
        mSecretKeysExtractable = extractable;
    }
    
    /**
     * Scans slots from 1 up to the slot count and opens a session on each; the first session in
     * state 1 becomes the master session. A LunaException skips just that slot, and any other
     * exception ends the scan silently.
     */
    private synchronized void FindLoggedInSlot() {
    	try {
            int numSlots = mLunaAPI.GetNumberOfSlots();
            for ( int i = 1; i <= numSlots; ++i ) {
        		int session = -1;
        		try {
	        			session = mLunaAPI.OpenSession( i );
	        			if ( mLunaAPI.CheckSessionState( session ) == 1 ) {
		        			mMasterSessionHandle = session;
		        			SetSlot( i );
		        			return;
	        			}
        		} catch (LunaException e) {
        		    // slots that cannot be opened are skipped
        		} finally {
        		    // a session that did not become the master session is closed
        		    if ( session != -1 && session != mMasterSessionHandle )
        		        mLunaAPI.CloseSession( session );
        		}
            }
    	} catch (Exception e) {
    	    // no logged-in slot could be determined
		}
    }
    
    /**
     * Sets the slot and user type 1 without opening a master session, so isLoggedIn is unchanged;
     * SetSlot still swaps the provider tables if the policy differs.
     */
    public synchronized void SetApplicationID( int explicit_slot, int high, int low )
    throws ProviderException {
    	SetSlot(explicit_slot);
    	mUserType = 1L;
    	mLunaAPI.SetAppIDs(high, low);

    }
}
