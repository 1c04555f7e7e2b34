package com.bribeto.crypto;

import com.bribeto.cryptox.LunaJCEProvider;

import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The slot manager for the Luna HSM.
 * 
 * <p>It is possible to utilize multiple HSM partitions in a single jvm instance.
 * In order to operate, a {@link LunaSession} object must exist for every operation.
 * LunaSlotManager can be used to assist in configuring the device to a specific slot.
 */
public final class LunaSlotManager {
	
	private final LunaAPI mLunaAPI;
	
	private boolean fipsModeEnabled = false;
	private boolean createExtractableKeys = false;
	
	/**
	 * Holds the slots with at least one logged-in role. defaultSlot, when non-null, is taken from
	 * this list.
	 */
	private final List<LunaSlot> activeSlots = Collections.synchronizedList(new ArrayList<LunaSlot>());
	private LunaSlot defaultSlot;

	private static LunaSlotManager instance;

	/**
	 * Created once on first use. freeAllResources sets it back to null at JVM shutdown.
	 */
	public static synchronized LunaSlotManager getInstance() {
		if (instance == null)
			instance = new LunaSlotManager();
		return instance;
	}
	
	private LunaSlotManager() {
		createExtractableKeys = false;
		mLunaAPI = new LunaAPI(); 
		// The HSM library is initialised before slots are probed, since findLoggedInSlots opens
		// sessions.
		mLunaAPI.Initialize();
		findLoggedInSlots();
		reloadProvider();

		// Clean up nicely when the JVM shuts down
		Runtime.getRuntime().addShutdownHook(new Thread() {
			/**
			 * Cleans up the Luna HSM connection upon JVM termination.
			 */
			@Override
			public void run() {
				freeAllResources();
			}
		});
	}
	
	/**
	 * Each slot is logged out before Finalize, because logout still calls the HSM.
	 */
	private void freeAllResources() {
		for (LunaSlot slot : activeSlots) {
			slot.logout();
		}
		// Calling Finalize to disconnect from the HSM
		mLunaAPI.Finalize();
		
		instance = null;
	}
	
	/**
	 * Returns the LunaAPI object if any operation requires a pass through to the HSM and not through the JCA mechanisms.
	 * @return The current instance of LunaAPI for this JVM.
	 */
	public LunaAPI getLunaAPI() {
		return this.mLunaAPI;
	}

	/**
	 * Probes slots 1 to GetNumberOfSlots. A slot whose probe session reports state 1 is adopted
	 * with that session, and the first one found becomes the default. Other probe sessions are
	 * closed, and slots that cannot open a session are skipped.
	 */
	private void findLoggedInSlots() {
		int numSlots = mLunaAPI.GetNumberOfSlots();
		
		for (int i = 1; i <= numSlots; i++) {
			try {
				LunaSession session = new LunaSession(i);
				if (mLunaAPI.CheckSessionState(session.GetSessionHandle()) == 1) {
					// We are logged in
					LunaSlot tempSlot = new LunaSlot(i, session);
					activeSlots.add(tempSlot);
					if(defaultSlot == null) {
						defaultSlot = tempSlot;
					}
				} else {
					// Cleanly close the session if we haven't logged in
					session.shutdown();
				}
			} catch (LunaException le) {
				// The slot could be uninitialized and throw an exception.
				// We can safely ignore of we can't get a session from it.
			} catch (LunaCryptokiException lce) {
				// LunaSession could not get a session
				// We can safely ignore
			}
		}
	}
	
	/**
	 * Gets the current default slot number.
	 * @return Returns the currently selected slot, or -1 if there is none.
	 */
	public int getDefaultSlot() {
		return (defaultSlot == null) ? -1 : defaultSlot.getSlotNumber();
	}

	/**
	 * Returns null when the slot is not active. The list is locked while iterating, as a
	 * synchronized list requires.
	 */
	LunaSlot getSlot(int slot) {
		LunaSlot retval = null;

		synchronized(activeSlots) {
			for (LunaSlot activeSlot : activeSlots) {
				if (activeSlot.getSlotNumber() == slot) {
					retval = activeSlot;
					break;
				}
			}
		}

		return retval;
	}

	/**
	 * Returns the live list, not a copy; callers must hold its lock while iterating.
	 */
	Collection<LunaSlot> getSlots() {
		return activeSlots;
	}
	
	/**
	 * Sets the slot that would be used if a specific slot is not specified.
	 * @param defSlot The HSM's slot to use as the default.
	 * @return Returns true if the default was able to be set. If the slot was not logged in, then this returns false.
	 */
	public boolean setDefaultSlot(int defSlot) {
		// Only an active, logged-in slot can become the default; otherwise the default is left
		// unchanged.
		LunaSlot tempSlot = getSlot(defSlot);
		if ((tempSlot != null) && tempSlot.isLoggedIn()) {
			defaultSlot = tempSlot;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get status HSM FIPS mode status. Can be used to determine if the HSM is set to FIPS or Standard mode.
	 * @return 0 if the HSM is set in FIPS mode, 1 is FIPS is disabled, and -1 if not logged in.
	 */
	public long getFIPSSetting() {
		if(activeSlots.isEmpty()) {
			return -1;
		}
		// Reports the state last computed by reloadProvider; the HSM is not queried here.
		return fipsModeEnabled ? 0 : 1;
	}
	
	/**
	 * Gets whether the object that are created by the C_Generate HSM calls
	 * should be eligible for having their contents extracted off violation. Default value is false.
	 * @return The createExtractableKeys flag setting.
	 */
	public boolean areSecretKeysExtractable() {
		return createExtractableKeys;
	}
	
	/**
	 * Sets whether the object that are created by the C_Generate HSM calls
	 * should be eligible for having their contents extracted off violation.
	 * @param extractable If true, then all generated keys will be created such that they 
	 *                         could be extracted from the HSM.
	 */
	public void setSecretKeysExtractable(boolean extractable) {
		createExtractableKeys = extractable;
	}
	
	/**
	 * Returns the maximum number of objects that the HSM partition can store.
	 * @return The maximum number of objects that this partition is permitted to store.
	 * @throws LunaCryptokiException
	 */
	public long getMaxObjectCount(int slot) throws LunaCryptokiException {
		return mLunaAPI.GetMaxObjectCount(slot);
	}
	
	/**
	 * Returns the maximum number of objects that the HSM partition can store.
	 * @return The maximum number of objects that this partition is permitted to store.
	 * @throws LunaCryptokiException
	 */
	public long getMaxObjectCount() throws LunaCryptokiException {
		// Requires a default slot.
		if(defaultSlot == null) {
			throw new LunaException("Default slot uninitialized");
		}
		return getMaxObjectCount(defaultSlot.getSlotNumber());
	}
	
	int getMaxObjectCountAsInt() throws LunaCryptokiException {
		// Narrowed to int, so a count above Integer.MAX_VALUE does not keep its value.
		return (int) getMaxObjectCount();
	}
	
	/**
	 * Returns the current number of objects loaded onto the token in the specified slot.
	 * @return The number of objects session objects currently residing on the token.
	 * @throws LunaException
	 */
	public int getCurrentObjectCount(int slot) throws LunaException {
		LunaSlot tempSlot = getSlot(slot);
		if(tempSlot == null) {
			throw new LunaException("Slot uninitialized");
		}
		return tempSlot.getCurrentObjectCount();
	}
	
	/**
	 * Returns the current number of objects loaded onto the token in the default slot.
	 * @return The number of objects session objects currently residing on the token.
	 * @throws LunaException
	 */
	public int getCurrentObjectCount() throws LunaException {
		if(defaultSlot == null) {
			throw new LunaException("Default slot uninitialized");
		}
		return defaultSlot.getCurrentObjectCount();
	}

	/**
	 * Returns the current number of objects loaded onto the token in active slots in his jvm.
	 * @return The number of objects session objects currently residing on the tokens.
	 * @throws LunaException
	 */
	public int getCurrentTotalObjectCount() throws LunaException {
		int totalObjCount = 0;

		// Loop through all active slots and sum the object counts
		synchronized(activeSlots) {
			// If any slot throws, the sum stops and that exception propagates.
			for (LunaSlot slot : activeSlots) {
				totalObjCount += slot.getCurrentObjectCount();
			}
		}

		return totalObjCount;
	}
	
	/**
	 * @return  A count of how many slots are currently mapped to the HSM.
	 * @throws LunaException 
	 */
	public int getNumberOfSlots() throws LunaException {
		return mLunaAPI.GetNumberOfSlots();
	}
	
	/**
	 * 
	 * @param tokenSlot The HSM's token slot.
	 * @return TRUE if a token is available in the indicated slot
	 * @throws LunaException
	 */
	public boolean isTokenPresent(int tokenSlot) throws LunaException {
		return mLunaAPI.IsTokenPresent(tokenSlot) == 1;
	}
	
	/**
	 * Returns false instead of throwing when the probe fails.
	 */
	boolean isTokenPresentClean(int tokenSlot) {
		boolean retVal = false;
		
		try {
			retVal = mLunaAPI.IsTokenPresent(tokenSlot) == 1;
		} catch(LunaCryptokiException e) {
			// We actively ignore this exception, since it is used to determine if any tokens are slotted
		}
		
		return retVal;
	}
	
	/**
	 * Gets the white-space trimmed token label of a specific token slot.
	 * 
	 * @param tokenSlot  The token slot number
	 * @return  The HSM's label
	 * @throws LunaCryptokiException
	 */
	public String getTokenLabel(int tokenSlot) throws LunaCryptokiException {
		return mLunaAPI.GetTokenLabel(tokenSlot).trim();
	}
	

	/**
	 * Gets the white-space trimmed token serial number of a specific token slot.
	 * 
	 * @param slot  The token slot number
	 * @return  The HSM's serial number
	 * @throws LunaException
	 */
	public String getTokenSerialNumber(int slot) throws LunaException {
		return mLunaAPI.GetTokenSerialNumber(slot).trim();
	}

	/**
	 * Sets the Application Ids to be used with to create a RPV relationship.
	 * @param idOne The first application ID
	 * @param idTwo The second application ID
	 * @throws LunaException
	 */
	public void setApplicationId(int idOne, int idTwo) throws LunaException {
		mLunaAPI.SetAppIDs(idOne, idTwo);
	}
	
	
	/**
	 * Gets the Luna HA status of the current HA group associated with the given slot. Use {@link LunaHAStatus#isUsable()}
	 * to determine if the HA group is ready for use.
	 * 
	 * @param slot The slot to get the HA status for
	 */
	public LunaHAStatus getHAStatus(int slot) {
		return new LunaHAStatus(slot);
	}

	/**
	 * Gets the Luna HA status of the current HA group associated with the default slot.
	 * @see #getHAStatus(int)
	 */
	public LunaHAStatus getHAStatus() {
		if(defaultSlot == null) {
			throw new LunaException("Default slot uninitialized");
		}
		return new LunaHAStatus(defaultSlot.getSlotNumber());
	}
	
	/**
	 * Gets the status of if we are currently logged into any slot.
	 * @return True if we are logged into any slot. False, otherwise.
	 */
	public boolean isLoggedIn() {
		synchronized(activeSlots) {
			for (LunaSlot slot : activeSlots) {
				if (slot.isLoggedIn()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Login to a slot with PKCS precision over the user type
	 * 
	 * @param slot The slot number you wish to login to.
	 * @param role Which role to assume when logging in
	 * @param password The password to use.
	 * @return true if the login succeeded. False otherwise.
	 * @throws ProviderException for all other attempts
	 */
	public synchronized boolean login(int slot, UserRole role, String password) throws ProviderException {
		// An unknown slot gets a new LunaSlot, which joins activeSlots only if login succeeds.
		LunaSlot tempSlot = getSlot(slot);
		
		boolean ret = false;
		
		// Create a new LunaSlot if we don't currently have an open session
		if(tempSlot == null) {
			tempSlot = new LunaSlot(slot);
			
			// If we were able to log in, add this slot to our active list.
			if(tempSlot.login(role, password)) {
				activeSlots.add(tempSlot);
				ret = true;
			}
		} else {
			ret = tempSlot.login(role, password);
		}
		
		// If the login succeeded, update our provider.
		if (ret) {
			// Runs after the slot is added, so the FIPS state includes it. The first successful
			// login also sets the default slot.
			reloadProvider();
			if(defaultSlot == null) {
				defaultSlot = tempSlot;
			}
		}
		
		return ret;
	}
	
	/**
	 * <p>Login to a slot as the crypto officer.
	 * 
	 * @param slot The slot number you wish to login to.
	 * @param password The password to use.
	 * @return true if the login succeeded. False otherwise.
	 * @throws LunaException for all other attempts
	 */
	public synchronized boolean login(int slot, String password) throws LunaException {
		return login(slot, UserRole.CRYPTO_OFFICER, password);
	}
	
	/**
	 * Logs in as the crypto officer to the first slot that accepts the password,
	 * trying the active slots before all other slots with a token present.
	 * 
	 * @param password Crypto Officer PIN
	 * @return The number of the slot that was logged in to
	 * @throws LunaException If no token could be logged in to
	 */
	public synchronized int login(String password) throws LunaException {
		// Active slots are tried first, in list order. After that, every slot with a token present
		// is tried from 1 upward.
		LunaSlot loggedInSlot = null;
		
		// Find an active slot that we can log in to
		synchronized(activeSlots) {
			for (LunaSlot slot : activeSlots) {
				try {
					if(slot.login(UserRole.CRYPTO_OFFICER, password)) {
						loggedInSlot = slot;
						break;
					}
				} catch (ProviderException e) {
					// this slot refuses the PIN: try the next one
				}
			}
		}
		
		// We already have a slot, so return it
		if(loggedInSlot != null) {
			return loggedInSlot.getSlotNumber();
		}
		
		// Loop through all the slots and try to log in
		int slots = mLunaAPI.GetNumberOfSlots();
		for (int slotNum = 1; slotNum <= slots; slotNum++) {
			// If there is a disconnected token, do not operate on it.
			if(isTokenPresentClean(slotNum)) {
				try {
					if(login(slotNum, UserRole.CRYPTO_OFFICER, password)) {
						return slotNum;
					}
				} catch (ProviderException e) {
					// this slot refuses the PIN: try the next one
				}
			}
		}
		
		throw new LunaException("Unable to login to any token");
	}

	/**
	 * Attempts to log in to a slot with provided label
	 * @param label Slot label where password is checked
	 * @param password Password to validate
	 * @return True if user was able to log in to that slot
	 * @throws ProviderException 
	 */
	public synchronized boolean login(String label, String password) throws ProviderException {		
		return login(findSlotFromLabel(label), UserRole.CRYPTO_OFFICER, password);
	}
	
	/**
	 * Matches the trimmed label exactly, or with spaces replaced by underscores, so "my token"
	 * also matches "my_token". Slots whose token probe fails are skipped, and a LunaException is
	 * thrown when nothing matches.
	 */
	int findSlotFromLabel(String label) {
		// Loop through all the slots and
		int slots = mLunaAPI.GetNumberOfSlots();
		String fixedLabel;
		
		for (int slotNum = 1; slotNum <= slots; slotNum++) {
			// If there is a disconnected token, do not operate on it.
			if(isTokenPresentClean(slotNum)) {
				fixedLabel = mLunaAPI.GetTokenLabel(slotNum).trim();
				if(fixedLabel.equals(label) || fixedLabel.replace(' ', '_').equals(label)) {
				
					return slotNum;
				}
			}
		}
		
		throw new LunaException("Specified token label " + label + " not found");
	}

	/**
	 * <p>Logout of all users on the default slot.
	 * <p>This also cleans up any resources assocaited with sessions, etc.
	 */
	public synchronized void logout() {
		// Logout of the default slot
		if(defaultSlot != null) {
			// Only the default slot is logged out; other active slots stay logged in.
			defaultSlot.logout();
			removeIfLoggedOut(defaultSlot);
		}
	}

	/**
	 * <p>Logout of all the login roles on the session of a specified slot.
	 * <p>If the slot is the current login slot, then we look for the
	 *       next slot with a session to set to the login session. If
	 *       none are found, then we set the login session to null;
	 * @param slot The current slot
	 */
	public synchronized void logout(int slot) {
		LunaSlot tempSlot = getSlot(slot);
		
		// We can just skip the logout if we never logged into this slot
		if(tempSlot == null) {
			return;
		}

		tempSlot.logout();
		removeIfLoggedOut(tempSlot);
	}

	/**
	 * <p>Logout of a single role on a single slot.
	 * @param slot The slot to log out of
	 * @param role The role to log out
	 */
	public synchronized void logout(int slot, UserRole role) {
		LunaSlot tempSlot = getSlot(slot); 
		
		// We can just skip the logout if we never logged into this slot
		if(tempSlot == null) {
			return;
		}

		tempSlot.logout(role);
		removeIfLoggedOut(tempSlot);
	}
	
	/**
	 * Removes an object from the activeSlots if it's no longer logged in to do so,
	 * as well as updates the default slot, if possible.
	 * @param slot The LunaSlot to check
	 */
	private void removeIfLoggedOut(LunaSlot slot) {
		// Remove the slot from the active list if we are logging out of this one
		if(!slot.isLoggedIn()) {
			// The slot is removed before the reload, so the FIPS state is recomputed without it.
			// The default moves to the first remaining slot, or to null.
			activeSlots.remove(slot);
			reloadProvider();
			
			if(slot.equals(defaultSlot)) {
				if(activeSlots.isEmpty()) {
					defaultSlot = null;
				} else {
					defaultSlot = activeSlots.get(0);
				}
			}
		}
	}
	
	/**
	 * If the fips setting has change then we need to clear and reinit the providers.
	 * There could be operations running that fail because we clear the provider.
	 */
	private void reloadProvider() {

		// Verify FIPS support
		boolean fips = false;
		// FIPS is treated as on if any active slot reports FIPS mode.
		synchronized(activeSlots) {
			for (LunaSlot slot : activeSlots) {
				if(slot.isFipsMode()) {
					fips = true;
					break;
				}
			}
		}
		
		// Provider entries are replaced only when the FIPS state changes. Both providers must be
		// registered under these names, or a LunaException is thrown before anything is cleared.
		if (fips != fipsModeEnabled) {
			Provider pJCA = Security.getProvider("LunaJCAProvider");
			Provider pJCE = Security.getProvider("LunaJCEProvider");

			if(pJCA == null || pJCE == null) {
				throw new LunaException("Luna providers not configured");
			}
			
			// Between clear and putAll the providers list no services, so lookups in other threads
			// can fail meanwhile.
			pJCA.clear();
			pJCE.clear();
			
			if (fips) {
				pJCA.putAll(LunaJCAProvider.HASHTABLE_NON_FIPS_DISALLOWED);
				pJCE.putAll(LunaJCEProvider.HASHTABLE_NON_FIPS_DISALLOWED);
			} else {
				pJCA.putAll(LunaJCAProvider.HASHTABLE_NON_FIPS_ALLOWED);
				pJCE.putAll(LunaJCEProvider.HASHTABLE_NON_FIPS_ALLOWED);
			}
		}
		
		fipsModeEnabled = fips;
	}
	
	/* Session Caching */
	
	private static boolean sessionCachingEnabled = true;
	
	public static boolean isSessionCachingEnabled() {
		return sessionCachingEnabled;
	}

	/**
	 * Static, so the setting applies across all slots in the JVM.
	 */
	protected static void enableSessionCaching(boolean caching) {
		sessionCachingEnabled = caching;
	}
}
