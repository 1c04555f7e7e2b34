/*
 * Checks that LunaAPI's Initialize and Finalize complete without throwing and that a new
 * LunaCryptokiException has a null message. It then checks that the static
 * LunaTokenManager.getInstance and each instance method called here throw
 * UnsupportedOperationException.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The compile-time dummy of the HSM API does what its comments say. */
class DummyApiTest
{
    @Test
    void apiSucceedsAndTokenManagerRefusesEverything()
    {
        LunaAPI api = new LunaAPI();
        assertDoesNotThrow(api::Initialize);
        assertDoesNotThrow(api::Finalize);
        assertNull(new LunaCryptokiException().getMessage());

        assertThrows(UnsupportedOperationException.class, LunaTokenManager::getInstance);
        // The manager is built with its constructor because getInstance throws, so the instance
        // methods can still be tried.
        LunaTokenManager manager = new LunaTokenManager();
        assertThrows(UnsupportedOperationException.class, () -> manager.Login("pin"));
        assertThrows(UnsupportedOperationException.class, () -> manager.Login(1, "pin"));
        assertThrows(UnsupportedOperationException.class, () -> manager.Login(1, 1, "pin"));
        assertThrows(UnsupportedOperationException.class, manager::Logout);
        assertThrows(UnsupportedOperationException.class, manager::GetLunaAPI);
    }
}
