package com.bribeto.crypto;

import java.security.ProviderException;

/**
 * <p> The Luna Token Manager is a WRAPPER class calling LunaSlotManager !!!
 * 
 * <p>This class is a singleton; use {@link #getInstance()} to obtain it.
 * 
 * @deprecated use LunaSlotManager instead
 * 
 * @see com.bribeto.crypto.LunaSlotManager
 * @see com.bribeto.crypto.LunaAPI
 */
@Deprecated
public class LunaTokenManager {
	
     // The singleton class instance
    private static LunaTokenManager mClassInstance = new LunaTokenManager();
    /**
     * The singleton exists from class load, but lsm is set only by getInstance. Instance methods
     * rely on getInstance having been called first.
     */
    private static LunaSlotManager lsm = null;
    
    /**
     * Returns the singleton instance, obtaining the slot manager on first use.
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
	public static synchronized LunaTokenManager getInstance() {
    	if(lsm == null) {
    		lsm = LunaSlotManager.getInstance();
    	}
    	return mClassInstance;
    }
    
    private LunaTokenManager() {
    }

    /**
     * Does nothing.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see LunaSlotManager
     */
    @Deprecated
    public static void Terminate() {
    }

    /**
     * Returns the LunaAPI object if any operation requires a pass through to the HSM and not through the JCA mechanisms.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
	 * @return LunaAPI
	 */
	@Deprecated
	public LunaAPI GetLunaAPI() {
		return lsm.getLunaAPI();
	}
    
    /**
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
	@Deprecated
	public int GetLoginSlot() {
		// Returns -1 when there is no default slot.
		return lsm.getDefaultSlot();
	}
	
	 /**
     * Get status HSM FIPS mode status. Can be used to determine if the HSM is set to FIPS or Standard mode.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @return 0 if the HSM is set in FIPS mode, 1 is FIPS is disabled, and -1 if not logged in.
     */
	@Deprecated
	public long GetCurrentFIPSSetting() {
		// Returns -1 when no slot is active; otherwise 0 for FIPS and 1 for non-FIPS, as last
		// computed by the slot manager.
		return lsm.getFIPSSetting();
	}
    
    /**
     * Gets/Sets whether or not to catch handles in a cache or fully open/close
     * HSM sessions on every cryptographic operation.
     * 
     * Default is true.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
    @Deprecated
	public static boolean DoSessionCaching() { return LunaSlotManager.isSessionCachingEnabled(); }
	/**
	 * @deprecated use LunaSlotManager instead
	 * 
	 * @see com.bribeto.crypto.LunaSlotManager
	 */
	@Deprecated
	public static void SetDoSessionCaching(boolean enable) { LunaSlotManager.enableSessionCaching(enable); }


    /**
     * Debug mode is no longer supported; this does nothing.
     * 
     * @deprecated unavailable
     * 
     */
    @Deprecated
	public static void SetDebugMode(boolean debug) { }
    /**
	 * Debug mode is no longer supported; always returns false.
	 * 
	 * @deprecated unavailable
	 */
	@Deprecated
	public static boolean DebugMode() { return false; }
	
	/**
	 * Gets whether the object that are created by the C_Generate HSM calls
	 * should be eligible for having their contents extracted off violation.
	 * 
	 * <p>This corresponds to the CKA_EXTRACTABLE HSM object indicator.
	 * 
	 * @deprecated use LunaSlotManager instead
	 * 
	 * @see com.bribeto.crypto.LunaSlotManager
	 */
    @Deprecated
	public boolean SecretKeysAreExtractable() { return lsm.areSecretKeysExtractable(); }
    
    /**
     * Returns the maximum number of objects that the HSM partition can store.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @return The maximum number of objects that this partition is permitted to store.
     * @throws LunaCryptokiException
     */
    @Deprecated
	public int getMaxObjectCount() throws ProviderException { return lsm.getMaxObjectCountAsInt(); }
    
    /**
     * Returns the current number of objects loaded onto the token on the
     * current slot.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @return The number of objects session objects currently residing on the token.
     * @throws LunaCryptokiException
     */
    @Deprecated
	public int getCurrentObjectCount() throws ProviderException { return lsm.getCurrentObjectCount(); }

    /**
     * Gets the status of if we are currently logged into any slot.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @return True if we are logged into any slot. False, otherwise.
     */
    @Deprecated
	public boolean isLoggedIn() { return lsm.isLoggedIn(); }
    /**
     * <p>Login to a slot as a specific role. If that role is already
     * logged in on the slot, then exit. Otherwise, log out of the default slot
     * and then login with the new role.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param slot The slot number
     * @param role The PKCS user type
     * @param password The password to use
     * @exception ProviderException
     */
    @Deprecated
	public void Login(int slot, int role, String password) throws ProviderException {
		// Nothing happens when this role is already logged in on the slot. Otherwise the default
		// slot is logged out first, even when it is a different slot. The boolean from login is
		// discarded, so failure shows only as an exception. The role is read as unsigned, so the
		// vendor user types such as 0x80000001 keep their value.
		UserRole roleEn = UserRole.getRole(role & 0xFFFFFFFFL);
		
    	if(!alreadyLoggedIn(slot, roleEn)) {
    		lsm.logout();
    		lsm.login(slot, roleEn, password);
    	}
    }
   
	/**
	 * <p>Login to a slot as a specific role. If that role is already
	 * logged in on the slot, then exit. Otherwise, log out of the default slot
	 * and then login with the new role.
	 * 
	 * @deprecated use LunaSlotManager instead, and specify a UserRole instead of a long.
	 * 
	 * @see com.bribeto.crypto.LunaSlotManager
	 */
    @Deprecated
	public void Login(int slot, long role, String password) throws ProviderException {
    	// Same flow as the int overload; only the role lookup differs.
    	UserRole roleEn = UserRole.getRole(role);
    	
    	if(!alreadyLoggedIn(slot, roleEn)) {
    		lsm.logout();
    		lsm.login(slot, roleEn, password);
    	}
    }
    
    /**
     * Login as the crypto officer to the slot whose token has the given label.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param  label The HSM's textual label
     * @param password Crypto Officer PIN
     * @throws ProviderException
     */
	@Deprecated
    public void Login(String label, String password) throws ProviderException {
    	// findSlotFromLabel throws when no token matches, before anything is logged out.
    	int slot = lsm.findSlotFromLabel(label);

    	if(!alreadyLoggedIn(slot, UserRole.CRYPTO_OFFICER)) {
    		lsm.logout();
    		lsm.login(slot, password);
    	}
    }

	/**
	 * Login to a slot as the crypto officer, unless already logged in.
	 * 
	 * @deprecated use LunaSlotManager instead
	 * 
	 * @see com.bribeto.crypto.LunaSlotManager
	 * @param slot The slot number you wish to login to.
	 * @param password The password to use.
	 */
	@Deprecated
	public void Login(int slot, String password) throws ProviderException {
    	// Logs in as crypto officer, after logging out the default slot.
    	if(!alreadyLoggedIn(slot, UserRole.CRYPTO_OFFICER)) {
    		lsm.logout();
    		lsm.login(slot, password);
    	}
    }
    
    /**
     * <p>Login as the crypto officer, unless already logged in to the default slot.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param password The password to use.
     * @throws ProviderException
     */
    @Deprecated
	public void Login(String password) throws ProviderException {
    	// With no default slot this is -1, which matches no active slot, so login goes ahead. The
    	// login that follows takes the first slot accepting the password, which may differ from
    	// the slot checked here.
    	int slot = lsm.getDefaultSlot();
    	
    	if(!alreadyLoggedIn(slot, UserRole.CRYPTO_OFFICER)) {
    		lsm.logout();
    		lsm.login(password);
    	}
    }
  

	/**
	 * Returns false for a slot that is not active.
	 */
	private boolean alreadyLoggedIn(int slot, UserRole role) {
		LunaSlot tempSlot = lsm.getSlot(slot);
		if(tempSlot == null) {
			return false;
		} else {
			return tempSlot.isLoggedIn(role);
		}
	}

    /**
     * <p>Logout of all users on the default slot.
     * <p>This also cleans up any resources assocaited with sessions, etc.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
    @Deprecated
	public void Logout() throws ProviderException {
    	// Only the default slot is logged out.
    	lsm.logout();
	}
    
    /**
     * Returns the number of slots on the system.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @throws ProviderException
     */
    @Deprecated
	public int GetNumberOfSlots() throws ProviderException {
    	return lsm.getNumberOfSlots();
    }
    
    /**
     * 
     * @param tokenSlot The HSM's token slot.
     * @return TRUE if a token is available in the indicated slot
     */
    @Deprecated
	public boolean IsTokenPresent(int tokenSlot) throws ProviderException {
    	return lsm.isTokenPresent(tokenSlot);
    }
    
    /**
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
    @Deprecated
	public boolean IsTokenPresentCatchesLunaException(int tokenSlot) throws ProviderException {
    	// Returns false instead of throwing when the probe fails.
    	return lsm.isTokenPresentClean(tokenSlot);
    }
    
    /**
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param tokenSlot The HSM's token slot.
     * @return The HSM's label
     * @throws ProviderException
     */
    @Deprecated
	public String GetTokenLabel(int tokenSlot) throws ProviderException {
    	return lsm.getTokenLabel(tokenSlot);
    }

    /**
     * Gets the white-space trimmed token serial number of a specific token slot.
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param tokenSlot The HSM's token slot.
     * @return The HSM's serial number
     * @throws ProviderException 
     */
    @Deprecated
	public String GetTokenSerialNumber(int tokenSlot) throws ProviderException {
    	return lsm.getTokenSerialNumber(tokenSlot);
    }

    /**
     * Sets whether the object that are created by the C_Generate HSM calls
     * should be eligible for having their contents extracted off violation.
     * <p>This corresponds to the CKA_EXTRACTABLE HSM object indicator.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param extractable If true, then all generated keys will be created such that they 
     * could be extracted from the HSM.
     */
    @Deprecated
	public void SetSecretKeysExtractable(boolean extractable) { lsm.setSecretKeysExtractable(extractable); }

    /**
     * <p>Makes the given slot the default slot and sets the application IDs
     * to be used to create a RPV relationship.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     * @param tokenSlot The slot to make the default
     * @param appid1 The first application ID
     * @param appid2 The second application ID
     */
    @Deprecated
	public void SetApplicationID(int tokenSlot, int appid1, int appid2) throws ProviderException {
		// The result of setDefaultSlot is ignored, so the application IDs are set even when the
		// slot could not become the default.
		lsm.setDefaultSlot(tokenSlot);
		lsm.setApplicationId(appid1, appid2);
	}
    
    /**
     * Gets the Luna HA status of the current HA group and allows the user to
     * determine if the HA group is ready for use.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
    @Deprecated
	public LunaHAStatus GetHAStatus(){
    	// Requires a default slot to be set.
    	return lsm.getHAStatus();
    }
    
    /**
     * Gets the Luna HA status of the current HA group and allows the user to
     * determine if the HA group is ready for use.
     * 
     * @deprecated use LunaSlotManager instead
     * 
     * @see com.bribeto.crypto.LunaSlotManager
     */
    @Deprecated
	public LunaHAStatus GetHAStatus(int slot){
    	return lsm.getHAStatus(slot);
    }
}
