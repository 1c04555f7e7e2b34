package com.bribeto.crypto;

import java.security.ProviderException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the information about a single slot.
 * This class handles the session factory and the authentication for all the sessions associated with it.
 */
final class LunaSlot implements Comparable<LunaSlot> {
	
	/**
	 * mSlot is the slot number. masterSessions holds one logged-in session per role. The slot
	 * counts as logged in while that map is non-empty.
	 */
	private final int mSlot;
	private final LunaSessionFactory sessFactory;
	private final Map<UserRole, LunaSession> masterSessions = Collections.synchronizedMap(new HashMap<UserRole, LunaSession>());
	
	private static final LunaAPI lapi = new LunaAPI();
	
	protected LunaSlot(int slotNumber) {
		mSlot = slotNumber;
		sessFactory = new LunaSessionFactory(mSlot);
	}
	
	/**
	 * Adopts a session the HSM already reports as logged in. It is recorded under USER whatever
	 * role it actually holds.
	 */
	protected LunaSlot(int slotNumber, LunaSession session) {
		this(slotNumber);
		masterSessions.put(UserRole.USER, session);
	}
	
	/**
	 * Returns the current slot number.
	 * @return Current slot number.
	 */
	protected int getSlotNumber() {
		return mSlot;
	}
	
	/**
	 * Gets whether or not the luna token is running in FIPS mode.
	 * @return True if we are in a FIPS enabled state. False, otherwise.
	 * @throws LunaException
	 */
	protected boolean isFipsMode() {
		// Policy setting 12 reports 0 when the HSM is in FIPS mode
		return lapi.GetHSMPolicySetting(mSlot, 12L) == 0L;
	}
	
	/**
	 * Returns the current number of objects loaded onto the token in the specified slot.
	 * @return The number of objects session objects currently residing on the token.
	 * @throws LunaException
	 */
	protected synchronized int getCurrentObjectCount() throws LunaException {
		if (masterSessions.size() == 0) {
			throw new LunaException("Not logged in to slot " + mSlot);
		}
		
		// Any logged-in session can list objects, so the first from the map is used; a HashMap
		// gives no fixed order.
		LunaSession session = masterSessions.values().toArray(new LunaSession[0])[0];
		return lapi.GetKeyList(session.GetSessionHandle()).length;
	}
	
	/**
	 * Gets if we are currently logged in to this slot.
	 * @return true if logged in. False otherwise.
	 */
	protected boolean isLoggedIn() {
		return masterSessions.size() > 0;
	}
	
	/**
	 * Returns whether the specified role is logged in to the slot
	 * @param role The role to check
	 * @return Boolean pertaining to whether the given role login session is alive
	 */
	protected boolean isLoggedIn(UserRole role) {
		return masterSessions.containsKey(role);
	}
	
	/**
	 * Attempt to login to the current slot, synchronized
	 * @param role The user role
	 * @param password The user's password
	 * @return true, if successful
	 * @throws LunaException In any other case
	 */
	protected synchronized boolean login(UserRole role, String password) throws LunaException{
		LunaSession session = masterSessions.get(role);
		
		// Check if we are already logged in to the requested role
		if (session != null) {
			// A stored session is reused only while CheckSessionState returns 1. Otherwise it is
			// dropped and a fresh login is tried.
			if (lapi.CheckSessionState(session.GetSessionHandle()) == 1) {
				return true;
			} else {
				masterSessions.remove(role); // session is invalid, remove it
			}
		}
		
		// Null passwords have to be set to "" for this to work.
		if (password == null) {
			password =  "";
		}
		
		// Create a new session and attempt to login
		session = new LunaSession(mSlot);
		int sessHandle = session.GetSessionHandle();
		try {
			// The session joins masterSessions only after Login succeeds, so a failed attempt
			// leaves no entry for the role.
			lapi.Login(sessHandle, role.getPkcsUserType(), password);
			masterSessions.put(role, session);
			return true;
		} catch (LunaCryptokiException e) {
			session.shutdown(); // close session on bad login attempt
			// An incorrect PIN becomes a LunaException; every other HSM error is rethrown as is.
			if (e.GetCKRValue() == LunaTokenConstants.CKR_PIN_INCORRECT) {
				throw new LunaException("PIN is incorrect", e);
			}
			throw (e); // NOSONAR
		}
	}

	/**
	 * This one-argument form always logs in as crypto officer.
	 */
	protected synchronized boolean login(String password) throws ProviderException {
		return login(UserRole.CRYPTO_OFFICER, password);
	}
	
	/**
	 * Logout of all role sessions associated with this slot.
	 */
	protected synchronized void logout() {
		// Every role session is logged out and shut down. The map is then emptied, and the factory
		// closes its active and cached sessions.
		for (LunaSession session : masterSessions.values()) {
			lapi.Logout(session.GetSessionHandle());
			session.shutdown();
		}
		
		masterSessions.clear();
		closeAllSessions(LunaSessionManager.ACTIVE_SESSION + LunaSessionManager.CACHED_SESSION);
	}
	
	/**
	 * Logs out of a particular role session.
	 * @param role The role of the session.
	 */
	protected synchronized void logout(UserRole role) {
		// Removed first, so a second call for the same role returns early.
		LunaSession session = masterSessions.remove(role);
		
		// Verify the user is logged in if they could simply be trying to clean up
		if (session == null)
			return;
		
		lapi.Logout(session.GetSessionHandle());
		session.shutdown();
		
		// If the role we just logged out with was the only authenticated role, then close all sessions.
		if (masterSessions.size() == 0) {
			closeAllSessions(LunaSessionManager.ACTIVE_SESSION + LunaSessionManager.CACHED_SESSION);
		}
	}
	
	/**
	 * Retrieves a session from the cache, or creates a new one if there isn't a cached copy available.
	 * @return A {@link LunaSession} object matching our requirements.
	 */
	LunaSession getSession() {
		return sessFactory.getSession();
	}

	/**
	 * Frees a session for use in another session usage instance. This method pushes the session into our cache, if caching is enabled, 
	 * otherwise the session is freed to the HSM with the C_CloseSession API call.
	 * @param session The session to add to the cache.
	 */
	void free(LunaSession session) {
		sessFactory.free(session);
	}

	/**
	 * Closes all the currently cached sessions.
	 * @param type Which sessions to close: ACTIVE_SESSION, CACHED_SESSION, or both added together.
	 * @return A boolean that tells whether or not there are outstanding uncached sessions on the factory.
	 */
	boolean closeAllSessions(int type) {
		return sessFactory.closeAllSessions(type);
	}

	int activeSessionCount() { return sessFactory.activeSessionCount(); }
	int cachedSessionCount() { return sessFactory.cachedSessionCount(); }
	
	/**
	 * Depends only on mSlot, matching equals: 31 * (2 + slot), so slot 1 gives 93.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 2;
		result = prime * (result + mSlot);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || !(obj instanceof LunaSlot)) {
			return false;
		}
		
		return ((LunaSlot)obj).getSlotNumber() == mSlot;
	}

	@Override
	public int compareTo(LunaSlot o) {
		// Orders slots by ascending slot number.
		return mSlot - o.getSlotNumber();
	}
	
	
}
