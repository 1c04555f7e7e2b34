/*
 * Mirrors a token-manager interface whose members all throw UnsupportedOperationException with the
 * same message, so any caller fails at its first call. The class keeps no state, and because
 * getInstance never returns, the instance methods are reachable only through a directly
 * constructed object.
 */
package com.bribeto.crypto;

/**
 * Dummy replacement class for HSM Token Manager
 *
 *
 */
public class LunaTokenManager {

    /**
     * Always throws, so callers that obtain the manager through this factory stop here before any
     * login.
     */
    public static LunaTokenManager getInstance() {
        throw new UnsupportedOperationException(
                "This is a dummy - in order to use a Luna SA, the correct .jar filers are required.");
    }

    public void Login(String pwd) {
        throw new UnsupportedOperationException(
                "This is a dummy - in order to use a Luna SA, the correct .jar filers are required.");
    }

    /**
     * The three Login overloads differ only in whether a slot and user role are passed, and each
     * one throws alike.
     */
    public void Login(int slot, String pwd) {
        throw new UnsupportedOperationException(
                "This is a dummy - in order to use a Luna SA, the correct .jar filers are required.");
    }

    public void Logout() {
        throw new UnsupportedOperationException(
                "This is a dummy - in order to use a Luna SA, the correct .jar filers are required.");
    }

    public void Login(int slot, int userRole, String pwd) {
        throw new UnsupportedOperationException(
                "This is a dummy - in order to use a Luna SA, the correct .jar filers are required.");
    }

    /**
     * Always throws, so no LunaAPI instance is ever handed out from here.
     */
    public LunaAPI GetLunaAPI() {
        throw new UnsupportedOperationException(
                "This is a dummy - in order to use a Luna SA, the correct .jar filers are required.");
    }

}
