/*
 * Opens sessions for one slot, records the ones handed out as active and, when they are freed,
 * either queues them for reuse or shuts them down. Caching is decided once, when the factory is
 * built. closeAllSessions takes a bit mask from LunaSessionManager: 1 selects active sessions, 2
 * selects cached ones and 3 selects both.
 */
package com.bribeto.crypto;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Creates and optionally caches the sessions of a single slot.
 */
final class LunaSessionFactory {

    private final int slot;
    private final boolean enableCaching;
    /**
     * A WeakHashMap with a shared placeholder value acts as a weak set, so a session dropped
     * without Free leaves the map, and the active count, once it is garbage collected.
     */
    private final Map<LunaSession, Object> activeSessions;
    private static final Object PLACEHOLDER = new Object();
    private final Queue<LunaSession> cachedSessions;

    LunaSessionFactory(int slot) {
        activeSessions = new WeakHashMap<LunaSession, Object>();
        this.slot = slot;
        enableCaching = LunaSlotManager.isSessionCachingEnabled();
        if (enableCaching) {
            cachedSessions = new ConcurrentLinkedQueue<LunaSession>();
        } else {
            cachedSessions = null;
        }
    }

    public LunaSession getSession() {
        LunaSession result = null;
        if (enableCaching) {
            // An empty queue returns null, which falls through to opening a new session.
            result = cachedSessions.poll();
        }
        if (result == null) {
            result = new LunaSession(slot);
        }
        activeSessions.put(result, PLACEHOLDER);
        return result;
    }

    void free(LunaSession session) {
        // remove returns the placeholder only for a session handed out and not yet freed. A second
        // free, or a session from elsewhere, is shut down instead, so the same session is never
        // queued twice.
        if (activeSessions.remove(session) == null) {
            // Session wasn't accounted for; set invalid
            session.shutdown();
        } else {
            if (enableCaching) {
                if (!cachedSessions.offer(session)) {
                    session.shutdown();
                }
            } else {
                session.shutdown();
            }
        }
    }

    int activeSessionCount() {
        return activeSessions.size();
    }

    int cachedSessionCount() {
        return cachedSessions == null ? 0 : cachedSessions.size();
    }

    boolean closeAllSessions(int type) {
        boolean success = true;
        if ((type & LunaSessionManager.ACTIVE_SESSION) == LunaSessionManager.ACTIVE_SESSION) {
            success &= closeSessions(activeSessions.keySet());
        }
        // there is no cache queue when caching is disabled
        if ((type & LunaSessionManager.CACHED_SESSION) == LunaSessionManager.CACHED_SESSION && cachedSessions != null) {
            success &= closeSessions(cachedSessions);
        }
        return success;
    }

    /**
     * A session whose shutdown throws stays in the collection and makes the result false. Sessions
     * that close are removed through the iterator.
     */
    private boolean closeSessions(Collection<LunaSession> c) {
        boolean success = true;
        Iterator<LunaSession> i = c.iterator();
        while (i.hasNext()) {
            LunaSession session = i.next();
            try {
                session.shutdown();
                i.remove();
            } catch (LunaException e) {
                success = false;
            }
        }
        return success;
    }


}
