package com.bribeto.crypto;

import com.bribeto.cryptox.LunaJCEProvider;

import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

/**
 * Manages authentication state and token session for accessing Luna HSM partitions.
 * <p>
 * Provides mechanisms to log in/out of partitions, manage slot selection, 
 * configure session behaviors, and access underlying PKCS#11 resources.
 */
public class LunaTokenManager {

	/**
	 * Created lazily by getInstance and set back to null by the shutdown hook once its resources
	 * are freed.
	 */
	private static LunaTokenManager mClassInstance = null;

	private LunaAPI mLunaAPI = null;

	/**
	 * -1 in mSlot, mUserType and mMasterSessionHandle means "none". Logout and FreeAllResources
	 * reset all three together.
	 */
	private int mSlot = -1;
	private long mUserType = -1;
	private int mMasterSessionHandle = -1;

	/**
	 * Static, so the caching choice applies to every session in the JVM, not per manager.
	 */
	private static boolean mDoSessionCaching = true;
	private static boolean mDebugMode = false;

	private boolean mSecretKeysExtractable = false;

	/**
	 * Get an instance of the token manager
	 */
	public static synchronized LunaTokenManager getInstance(){

		if(mClassInstance == null){
			mClassInstance = new LunaTokenManager();
			// Adopts a slot whose fresh session already reports logged-in state, so a new manager
			// can work without calling Login. If no such slot is found, the manager starts with no
			// slot and no master session.
			mClassInstance.FindLoggedInSlot();
		}

		return mClassInstance;
	}
	
	/**
	 * Hook for cleaning up resources when the JVM is shutting down.
	 * Unloads libs and associated data if not already done
	 */
	private static class CleanupHook extends Thread {
		public void run(){
			
			if(mClassInstance != null){
				// Sessions are closed and the library finalized before the singleton is dropped. A
				// later getInstance would build and initialize a new manager.
				mClassInstance.FreeAllResources();
				mClassInstance = null;
			}
		}
	}
	
    /**
     *   Does nothing; resources are released by the shutdown hook.
     */
    public static void Terminate() {
    }

	/*
	 * Frees all the resources (sessions, etc.) allocated to this JVM
	 */
	private synchronized void FreeAllResources() {

	    // Close all open sessions
		LunaSession.CloseAllOpenSessions();

		// Check if we're still logged in for some reason
		if(mMasterSessionHandle != -1) {
			// Closing the master session ends this manager's login. Slot and user type are cleared
			// with it so GetSlot and the FIPS query see no slot.
			mLunaAPI.CloseSession(mMasterSessionHandle);
			mMasterSessionHandle = -1;
			mSlot = -1;
			mUserType = -1;
		}

	    // Free up pkcs #11 library we loaded
	    mLunaAPI.Finalize();
	    // Finalize runs unconditionally, so this method must run only once per manager. The hook
	    // nulls the instance afterwards.
	    mLunaAPI = null;
	}

	/*
	 * Instantiate a new LunaTokenManager
	 */
	private LunaTokenManager(){
	
		// Initialize Luna JNI/C code
		mLunaAPI = new LunaAPI();
		// If Initialize throws, the constructor fails before the shutdown hook is added, so no
		// hook ever sees a half-built manager.
		mLunaAPI.Initialize();
		
		// Add a shutdown hook to the JVM so we can free our allocated resources (sessions, etc.)
		// on normal exit
		Runtime.getRuntime().addShutdownHook(new CleanupHook());
	}

	/**
	 * Get access methods for the underlying LunaAPI class.  Can be used
	 * to manipulate the token directly at the pkcs#11 level.  Use for informational
	 * purposes or debugging only.  Manipulating the partition / token through this
	 * interface can corrupt your token!!!
	 * 
	 * @return instance of the LunaAPI
	 */
	public synchronized LunaAPI GetLunaAPI() {
		return mLunaAPI;
	}

	/**
	 * Returns the slot that this LunaTokenManager is currently using.
	 * 
	 * @return the slot number, -1 if not found
	 */
	protected synchronized int GetSlot() {
		// If we don't think we know our slot, try to find one
		if(mSlot == -1)
			FindLoggedInSlot();

		// Can still be -1 after the scan if no slot reports a logged-in session.
		return mSlot;
	}

	/**
	 * Returns the currently logged in slot
	 */
	public int GetLoginSlot(){
		return GetSlot();
	}

    /**
     * Returns the FIPS policy setting of the current slot
     * 
     * @return HSM policy 12 setting of the current slot, -1 if no slot is set
     */
    public synchronized long GetCurrentFIPSSetting()
    {
    	// With no slot there is no policy to read. -1 keeps this apart from the 0 and 1 values
    	// that SetSlot acts on.
    	if(mSlot == -1) return -1;

    	return mLunaAPI.GetHSMPolicySetting(mSlot, 12L);
    }

	/*
	 * Sets up the LunaTokenManager for a particular slot and, if the FIPS policy
	 * setting changes, reloads the provider algorithm tables accordingly.
	 */
	private synchronized void SetSlot(int slot) {

		// The old policy value must be read before mSlot is overwritten, because
		// GetCurrentFIPSSetting queries mSlot. Setting the same slot again reloads nothing.
		if (mSlot != slot) {
			
			// Save current setting so we can check if it's changed at the end
			long oldCurrentSetting = GetCurrentFIPSSetting();
			
			// Set new slot
			mSlot = slot;

			if (mSlot != -1) {
				// Policy 12 value 0 installs the DISALLOWED tables and 1 installs the ALLOWED
				// tables. Any other value, or an unchanged one, leaves the providers alone. For
				// example, old -1 (no slot) and new 1 installs the ALLOWED tables.
				long newCurrentSetting = mLunaAPI.GetHSMPolicySetting(slot, 12L);
				
				// If the setting changed to 0, install the tables that disallow
				// non-FIPS algorithms
				if (newCurrentSetting == 0L &&
				    newCurrentSetting != oldCurrentSetting) {

					// Providers are looked up by name and skipped if not registered. clear() comes
					// before putAll so no entry from the previous table survives.
					Provider jcaProvider = Security.getProvider("LunaJCAProvider");
				    Provider jceProvider = Security.getProvider("LunaJCEProvider");
				    
				    if (jcaProvider != null) {
				    	jcaProvider.clear();
				    	jcaProvider.putAll(LunaJCAProvider.HASHTABLE_NON_FIPS_DISALLOWED);
			    	}

			    	if (jceProvider != null) {
			    		jceProvider.clear();
			    		jceProvider.putAll(LunaJCEProvider.HASHTABLE_NON_FIPS_DISALLOWED);
			    	}
				} else if (newCurrentSetting == 1L &&
						newCurrentSetting != oldCurrentSetting) {

					Provider jcaProvider = Security.getProvider("LunaJCAProvider");
				    Provider jceProvider = Security.getProvider("LunaJCEProvider");
				    
				    if (jcaProvider != null) {
				    	jcaProvider.clear();
				    	jcaProvider.putAll(LunaJCAProvider.HASHTABLE_NON_FIPS_ALLOWED);
			    	}

			    	if (jceProvider != null) {
			    		jceProvider.clear();
			    		jceProvider.putAll(LunaJCEProvider.HASHTABLE_NON_FIPS_ALLOWED);
			    	}
				}
			}
		}
	}

	/**
	 * Get if LunaSAs will cache sessions
	 * 
	 * @return true if LunaSession instances will cache their connection to the HSM for
	 * later use, false if the session will be closed at the end of use.
	 */
	public static synchronized boolean DoSessionCaching() {
		return mDoSessionCaching;
	}

	/**
	 * Sets if LunaSAs will cache sessions
	 * 
	 * @param sessions true if all instances should cache sessions
	 */
	public static synchronized void SetDoSessionCaching(boolean sessions) {
		mDoSessionCaching = sessions;
	}

	/**
	 * Turn on or off debug mode
	 * 
	 * @param enable true if we should print out some debugging details to stderr
	 */
	public static synchronized void SetDebugMode(boolean enable) {
		mDebugMode = enable;
	}

	/**
	 * Get if debug mode is set.  Debug mode makes LunaSAs write out debugging details
	 * to stderr.
	 * @return true if debug is on, false if not
	 */
	public static synchronized boolean DebugMode() {
		return mDebugMode;
	}

	/**
	 * Check if the LunaSA JCE/JCA providers are set to generate extractable
	 * keys.
	 * 
	 * @return true if the providers will generate extractable keys, false otherwise
	 */
	public synchronized boolean SecretKeysAreExtractable() {
		return mSecretKeysExtractable;
	}

	/**
	 * Gets the maximum number of objects that can live in the partition or token
	 * 
	 * @return maximum number of objects allowed in the partition
	 * @exception ProviderException if the slot is not initialized (login)
	 */
	public synchronized int getMaxObjectCount() throws ProviderException {

		// Only the cached slot is checked. Unlike GetSlot this does not scan for a logged-in slot.
		if (mSlot == -1)
			throw new LunaException("LunaTokenManager: slot uninitialized");

		return mLunaAPI.GetMaxObjectCount(mSlot);
	}

	/**
	 * Get the number of objects currently in the partition / token
	 * 
	 * @return number of objects in the partition / token
	 * @exception ProviderException if the slot is not initialized (login)
	 */
	public synchronized int getCurrentObjectCount() throws ProviderException {

		if (mSlot == -1)
			throw new LunaException("LunaTokenManager: slot uninitialized");

		// Counts the handles GetKeyList returns for a fresh session, not the partition's stored
		// count.
		LunaSession session = LunaSession.GetNewInstance();

		try {
			return mLunaAPI.GetKeyList(session.GetSessionHandle()).length;
		} finally {
			session.Free();
		}
	}

	/**
	 * Check if we are logged into this process
	 * 
	 * @return true if we have successfully logged into the token, false otherwise
	 */
	public synchronized boolean isLoggedIn() {
		// Login state comes only from the master session handle; the HSM is not asked again.
		if (mMasterSessionHandle == -1)
			return false;
		else
			return true;

	}

	/**
	 * Login to the HSM.  This attempts to validate the PIN against
	 * the user on the HSM.
	 * 
	 * @param slot the slot of the HSM to use
	 * @param userType the user type to log in as
	 * @param password zero lengthed string or null to simply prove ability to connect to the slot
	 * @exception ProviderException if an error occurs
	 */
	public synchronized void Login(int slot, int userType, String password) throws ProviderException {
		Login(slot, (long)userType, password);
	}
	
	/**
	 * Login to the HSM.  This attempts to validate the PIN against
	 * the user on the HSM.
	 * 
	 * @param slot the slot of the HSM to use
	 * @param userType the user type to log in as
	 * @param password zero lengthed string or null to simply prove ability to connect to the slot
	 * @exception ProviderException if an error occurs
	 */
	public synchronized void Login(int slot, long userType, String password) throws ProviderException {

		// If we already have a master session, check whether it is still logged in
		if (mMasterSessionHandle != -1) {
			// If we are logged in twice, return without doing anything
			if (slot == mSlot && userType == mUserType && mLunaAPI.CheckSessionState(mMasterSessionHandle) == 1)
				return;

			// Reached when the slot or user type differs, or the session is no longer logged in.
			// The master session and every other session in this JVM are closed before the new
			// login.
			mLunaAPI.CloseSession(mMasterSessionHandle);
			mMasterSessionHandle = -1;
			LunaSession.CloseAllOpenSessions();
		}

		// Clear any slot information
		mSlot = -1;
		// Cleared before opening so that a failed OpenSession or Login leaves no slot or user type
		// recorded.
		mUserType = -1;

		// Open the master session for this process
		mMasterSessionHandle = mLunaAPI.OpenSession(slot);

		// A null password is sent as an empty string.
		String mpassword = "";
		if (password != null)
			mpassword = password;

		// Login to the HSM
		try {
			mLunaAPI.Login(mMasterSessionHandle, userType, mpassword);
		} catch (LunaCryptokiException e) {
			// On a failed login the new master session is closed, leaving the manager logged out.
			mLunaAPI.CloseSession(mMasterSessionHandle);
			mMasterSessionHandle = -1;

			// CKR 160 is rethrown with a PIN message. Every other code propagates unchanged.
			if (e.GetCKRValue() == LunaTokenConstants.CKR_PIN_INCORRECT)
				throw new LunaCryptokiException("LunaTokenManager: PIN is incorrect. (" + e.GetCKRValue() + ")");
			else
				throw e;
		}

		// Set the slot number and user type
		SetSlot(slot);
		// Reached only after a successful login, so a failed login never swaps the provider
		// tables.
		mUserType = userType;
	}

	/**
	 * Login to the HSM.  This attempts to validate the PIN against
	 * the user on the HSM.
	 * 
	 * @param label the partition label of the HSM to use
	 * @param password zero lengthed string or null to simply prove ability to connect to the slot
	 * @exception ProviderException if an error occurs
	 */
	public synchronized void Login(String label, String password) throws ProviderException {

		// Slots are numbered from 1 to GetNumberOfSlots inclusive.
		int maxSlot = mLunaAPI.GetNumberOfSlots();
		String partnum = "";

		// Go through all slots, get the partition label, check if equal
		for (int s = 1; s <= maxSlot; s++) {
			// The catching variant is used so a slot that errors is skipped rather than ending the
			// search.
			if (IsTokenPresentCatchesLunaException(s)) {
				// prune off the trailing spaces
				partnum = mLunaAPI.GetTokenLabel(s).trim();
				// Matches the trimmed label as it stands or with spaces turned into underscores;
				// e.g. "my part" matches "my_part". The first match wins and logs in as user type
				// 1.
				if (partnum.compareTo(label) == 0 || partnum.replace(' ', '_').compareTo(label) == 0) {
					Login(s, 1L, password);
					return;
				}
			}
		}

		throw new LunaException("Specified token label not found!!!");
	}

	/**
	 * Login to the HSM.  This attempts to validate the PIN against
	 * the user on the HSM.
	 * 
	 * @param slot the slot of the HSM to use
	 * @param password zero lengthed string or null to simply prove ability to connect to the slot
	 * @exception ProviderException if an error occurs
	 */
	public synchronized void Login(int slot, String password) throws ProviderException {
		Login(slot, 1L, password);
	}
	
	/**
	 * Login to the first HSM found.  This attempts to validate the PIN against
	 * the user on the HSM.
	 *
	 * @param password zero lengthed string or null to simply prove ability to connect to the slot
	 * @exception ProviderException if an error occurs
	 */
	public synchronized void Login(String password) throws ProviderException {

		int number_of_slots = mLunaAPI.GetNumberOfSlots();

		for (int s = 1; s <= number_of_slots; s++) {
			// Unlike the label search, an error from any slot propagates here.
			if (IsTokenPresent(s)) {
				Login(s, 1L, password);
				return;
			}
		}
		
		throw new LunaException("No tokens present on login attempt");			
	}	

	/**
	 * Logout of the partition.  Logs out and closes the master session and
	 * all other open sessions in this JVM.
	 * 
	 * @exception ProviderException if an error occurs
	 */
	public synchronized void Logout() throws ProviderException {

		// Without a master session nothing is done. Other open sessions are not closed in that
		// case.
		if (mMasterSessionHandle != -1) {
			// Logout and close our master session
			mLunaAPI.Logout(mMasterSessionHandle);
			mLunaAPI.CloseSession(mMasterSessionHandle);

			// Close all open sessions
			LunaSession.CloseAllOpenSessions();

			// Clear master session handle
			mMasterSessionHandle = -1;
			// Clear our slot settings
			mSlot = -1;
			// Clear out user type
			mUserType = -1;
		}

	}

	/**
	 * Gets number of slots present on the PKCS#11 bus, whether
     * there is a token attached or not.
	 * 
	 * @return the number of slots, including partitions
	 * @exception ProviderException if an error occurs
	 */
	public int GetNumberOfSlots() throws ProviderException {
		return mLunaAPI.GetNumberOfSlots();
	}

	/**
	 * Checks if there is a particular slot with a valid token in it
	 * 
	 * @param slot slot number to check
	 * @return true if there is a partition currently at the slot, false otherwise
	 * @exception ProviderException if an error occurs
	 */
	public boolean IsTokenPresent(int slot) throws ProviderException {

		// Only a native result of exactly 1 counts as present.
		if (mLunaAPI.IsTokenPresent(slot) == 1)
			return true;

		return false;
	}

	/**
	 * Checks if there is a particular slot with a valid token in it
	 * 
	 * @param slot slot number to check
	 * @return true if there is a partition currently at the slot, false otherwise
	 * @exception ProviderException if an error occurs
	 */
	public boolean IsTokenPresentCatchesLunaException(int slot) throws ProviderException {

		boolean return_value = false;

		try {
			if (mLunaAPI.IsTokenPresent(slot) == 1)
				return_value = true;
		} catch (LunaCryptokiException e) {
			// Only LunaCryptokiException is turned into "absent"; other exceptions still
			// propagate.
			return_value = false;
		}

		return return_value;
	}

	/**
	 * Gets the partition label
	 * 
	 * @param slot slot number of the partition to query
	 * @return the partition label string
	 * @exception ProviderException if an error occurs
	 */
	public String GetTokenLabel(int slot) throws ProviderException {
		// Trailing padding is trimmed, matching the form Login(label) compares against.
		return mLunaAPI.GetTokenLabel(slot).trim();
	}

	/**
	 * Gets the partition serial number
	 *
	 * @param slot slot number of the partition to query
	 * @return the serial number string
	 * @exception ProviderException if an error occurs
	 */
	public String GetTokenSerialNumber(int slot) throws ProviderException {
		return mLunaAPI.GetTokenSerialNumber(slot).trim();
	}

	/**
	 * Sets whether keys will be extractable
	 */
	public synchronized void SetSecretKeysExtractable(boolean extractable) {
		mSecretKeysExtractable = extractable;
	}

	/*
	 * Goes through all the slots, and if one is logged in, connect to it.
      * Also check the FIPS setting and if in non-FIPS mode adjust the JCE/JCA
      * providers accordingly.
	 */
	private synchronized void FindLoggedInSlot() {

		try {
			// Every exception is swallowed so that getInstance never fails because of this scan.
			int number_of_slots = mLunaAPI.GetNumberOfSlots();

			for (int s = 1; s <= number_of_slots; s++) {
				int handle = -1;
				try {
					handle = mLunaAPI.OpenSession(s);

					// The probe session becomes the master session and is kept open; sessions on
					// other slots are closed.
					if (mLunaAPI.CheckSessionState(handle) == 1) {
						mMasterSessionHandle = handle;
						// May swap provider tables at startup to match this slot's policy.
						// mUserType stays -1 here.
						SetSlot(s);

						return;
					}
				} catch (LunaException slexc) {
					// do nothing
				} catch (LunaCryptokiException prexc) {
					// do nothing
				} finally {
					// Not logged in, or the check failed: close this connection, keep looking till
					// we see a slot
					if (handle != -1 && handle != mMasterSessionHandle)
						mLunaAPI.CloseSession(handle);
				}
			}

		} catch (Exception e) {
			// do nothing
		}

	}

    /*
     * Sets the LunaTokenManager for a particular slot and the application IDs we will use for
     * all future sessions.  The user type is set to 1; no login is performed.
     */
    public synchronized void SetApplicationID(int slot, int appID1, int appID2)
    throws ProviderException {

        // Set the slot number and application IDs
        SetSlot(slot);
        // Uses user type 1, the same as the Login overloads that take no user type. The master
        // session is untouched, so isLoggedIn is unaffected.
        mUserType = 1L;

        mLunaAPI.SetAppIDs(appID1, appID2);
    }
    
    /**
     * Gets the High Availability (HA) status of the appliance that "owns" the partition that this LunaTokenManager is bound to
     *
     * @return the HAStatus object
     */
    public synchronized LunaHAStatus GetHAStatus()
    {
    	// Passes -1 when no slot is set.
    	return new LunaHAStatus(mSlot);
    }

    /**
     * Gets the High Availability (HA) status of appliance that "owns" the partition at the specified slot
     *
     * @return the HAStatus object
     */
    public synchronized LunaHAStatus GetHAStatus(int slot)
    {
    	return new LunaHAStatus(slot);
    }
}
