package com.bribeto.crypto;

public final class LunaSessionManager {
    private static final LunaSlotManager lsm = LunaSlotManager.getInstance();

    /**
     * These are distinct bits, so adding them (1 + 2 = 3) gives the same result as OR when both
     * kinds are selected.
     */
    final static int ACTIVE_SESSION = 1;
    final static int CACHED_SESSION = 2;

    /**
     * Returns a count of all sessions on all slots.
     */
    public static int getTotalSessionCount() {
        int count = 0;
        for (LunaSlot slot: lsm.getSlots()) {
            count += getSessionCount(slot.getSlotNumber());
        }
        return count;
    }

    /**
     * Returns a count of all sessions on the default slot.
     */
    public static int getSessionCount() {
        return getSessionCount(lsm.getDefaultSlot());
    }

    /**
     * Returns a count of all sessions on the given slot.
     */
    public static int getSessionCount(int slot) {
        // The count comes from the native library, not from the factory's active and cached
        // bookkeeping.
        return lsm.getLunaAPI().TotalOpenSessionCount(slot);
    }

    /**
     * Obtains a new session instance.
     */
    public static LunaSession getSession() {
        // A default slot of -1 means there is no usable token, so no session can be opened.
        if (lsm.getDefaultSlot() == -1)
            throw new LunaException("No logged in tokens available");

        return getSession(lsm.getDefaultSlot());
    }

    /**
     * Obtains a new session instance
     */
    public static LunaSession getSession(int slot) {
        LunaSlot lunaSlot = lsm.getSlot(slot);
        if (lunaSlot == null) {
            throw new LunaException("Slot " + slot + " uninitialized");
        }
        return lunaSlot.getSession();
    }

    /**
     * Obtains a new session whose slot bears the key.
     */
    public static LunaSession getSession(LunaKey key) {
        return key.getSession();
    }

    /**
     * Frees the session.  The caller is responsible for ensuring that there are no other
     * uses of the session being freed.
     */
    public static void free(LunaSession session) {
        // The session is returned to the factory of the slot it was opened on.
        lsm.getSlot(session.getSlot()).free(session);
    }

    /**
     * Shuts down active sessions on the indicated slot.
     *
     * @throws LunaException If there are no preloaded tokens with the requested slot.
     */
    static boolean closeActiveSessions(int slot) throws LunaException {
        return closeSessions(slot, ACTIVE_SESSION);
    }

    /**
     * Shutsdown active sessions on all preloaded slots.
     */
    static boolean closeAllActiveSessions() {
        return closeSessions(ACTIVE_SESSION);
    }

    /**
     * Shuts down cached sessions on indicated slot.
     *
     * @throws LunaException If there is no preloaded token on the indicated slot.
     */
    public static boolean closeCachedSessions(int slot) throws LunaException {
        return closeSessions(slot, CACHED_SESSION);
    }

    /**
     * Shuts down cached sessions on all preloaded slots.
     */
    public static boolean closeAllCachedSessions() {
        return closeSessions(CACHED_SESSION);
    }

    /**
     * Shuts down all sessions on indicated slot.
     */
    public static boolean closeAllSessions(int slot) {
        return closeSessions(slot, ACTIVE_SESSION + CACHED_SESSION);
    }

    /**
     * Shutdown all sessions on all preloaded slots.
     */
    public static boolean closeAllSessions() {
        return closeSessions(ACTIVE_SESSION + CACHED_SESSION);
    }

    /**
     * An unknown slot is an error here, whereas the all-slots variant simply visits the registered
     * slots.
     */
    private static boolean closeSessions(int slot, int type) {
        LunaSlot lunaSlot = lsm.getSlot(slot);
        if (lunaSlot == null) {
            throw new LunaException("Slot " + slot + " uninitialized");
        }
        return lunaSlot.closeAllSessions(type);
    }

    private static boolean closeSessions(int type) {
        boolean success = true;
        for (LunaSlot lunaSlot: lsm.getSlots()) {
            success &= lunaSlot.closeAllSessions(type);
        }
        return success;
    }

    /**
     * Safely forces all HSM sessions to be closed on the indicated slot.
     *
     * This is a hard-reset for all open handles to the HSM library.
     */
    public static void forceAllHSMSessionsToClose(int slot) {
        // Order matters. Java-side sessions are shut down first so that no cached handle outlives
        // the forced close. Then the slot is logged out, and finally the library closes whatever
        // remains.
        closeAllSessions(slot);
        lsm.logout(slot);
        lsm.getLunaAPI().ForceAllHSMSessionsToClose(slot);
    }

    /**
     * Shuts down all open sessions on all preloaded slots, and forces the HSM to close its sessions on each of them.
     */
    public static void forceAllHSMSessionsToClose() throws LunaException
    {
        closeAllSessions();
        for (LunaSlot lunaSlot: new java.util.ArrayList<LunaSlot>(lsm.getSlots())) {
            forceAllHSMSessionsToClose(lunaSlot.getSlotNumber());
        }
    }
}
