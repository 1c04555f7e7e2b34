package com.bribeto.crypto;

import java.util.concurrent.atomic.AtomicBoolean;

// Provided as a means to commute session info
public class LunaSession
{
    private final int mSlot;
    private final int mHandle;
    /**
     * compareAndSet in shutdown, working on this flag, ensures the native session is closed at
     * most once, even if Free, finalize and a close-all race.
     */
    private final AtomicBoolean mStillValid = new AtomicBoolean(true);
    private static final LunaAPI lapi = new LunaAPI();

    /**
     * Create a new default session.
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#getSession()} instead
     */
    @Deprecated
    public LunaSession()
    {
        this(LunaSlotManager.getInstance().getDefaultSlot());
    }

    /**
     * The native session is opened immediately. A handle of zero or less means failure, so no
     * object with an invalid handle is ever created.
     */
    protected LunaSession(int slot) {
        mSlot = slot;
        mHandle = lapi.OpenSession(mSlot);

        if (mHandle <= 0) {
            throw new LunaException("Could not open session on slot " + slot);
        }
    }

    /**
     * By the time this runs, the factory's weak map has dropped the session. free therefore closes
     * the native handle instead of caching it.
     */
    @Override
    protected void finalize()
    {
        Free();
    }

    /**
     * Create a new default session.
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#getSession()} instead
     */
    @Deprecated
    public static LunaSession GetNewInstance() {
        return LunaSessionManager.getSession();
    }

    /**
     * Hands this session back to the session manager, which caches or closes it.
     */
    public void Free()
    {
        // After this call the caller must not use the session. It may be cached and handed to
        // another caller.
        LunaSessionManager.free(this);
    }

    /**
     * Returns the native-code integer session handle value if the session is in a valid state.
     *
     * @returns a session handle value
     * @throws LunaException LunaException if the session is in an invalid state (eg, it has been shut down)
     */
    public int GetSessionHandle()
    {
        // A shut-down session still knows its handle, but the handle must not be used.
        if (!mStillValid.get())
            throw new LunaException("Session " + mHandle + " is invalid");

        return mHandle;
    }

    /**
     * Checks to see if the session is still valid.  Will return true when a new session is created,
     * and return false only after the session has been shut down.
     *
     * @returns true if session has not been shut down, false otherwise
     */
    public boolean StillValid()
    {
        return mStillValid.get();
    }

    public int getSlot() {
        return mSlot;
    }

    /**
     * Only the first call closes the native session; later calls do nothing.
     */
    void shutdown() {
        if (mStillValid.compareAndSet(true, false)) {
            lapi.CloseSession(mHandle);
        }
    }

    /**
     * Returns the number of open sessions on the default slot
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#getSessionCount()} instead
     */
    @Deprecated
    public static int getSessionCount() {
        return LunaSessionManager.getSessionCount();
    }

    /**
     * Always returns 0.
     *
     * @deprecated
     */
    @Deprecated
    public static int getCachedSessionCount() {
        return 0;
    }

    /**
     * Close all cached sessions on the default slot.
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#closeAllCachedSessions()} instead
     */
    @Deprecated
    public static boolean CloseAllCachedSessions() {
        return LunaSessionManager.closeCachedSessions(LunaSlotManager.getInstance().getDefaultSlot());
    }

    /**
     * Close all registered sessions on the default slot.  This will also close any sessions that
     * are currently in use, or unfreed.
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#closeAllSessions(int)} instead
     */
    @Deprecated
    public static boolean CloseAllOpenSessions() {
        LunaSessionManager.closeAllSessions(LunaSlotManager.getInstance().getDefaultSlot());
        return true;
    }

    /**
     * Close all open sessions on the default slot, and set the is_logged_in state to false.
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#forceAllHSMSessionsToClose(int)}.
     */
    @Deprecated
    public static void ForceAllHSMSessionsToClose() throws LunaException
    {
        LunaSessionManager.forceAllHSMSessionsToClose(LunaSlotManager.getInstance().getDefaultSlot());
    }

    /**
     * Returns the number of open sessions on the default slot.
     *
     * @deprecated Use {@link com.bribeto.crypto.LunaSessionManager#getSessionCount(int)} instead
     */
    @Deprecated
    public static int TotalOpenSessionCount() throws LunaException
    {
        return LunaSessionManager.getSessionCount(LunaSlotManager.getInstance().getDefaultSlot());
    }
}
