package com.bribeto.crypto;

import java.security.SecureRandomSpi;

/**
 * Provides a SecureRandomSpi implementation backed by the token's
 * random number generator.
*/
public class LunaRandom extends SecureRandomSpi
{
	public LunaRandom()
	{
		// The result is discarded. The call only makes a failure to reach the token surface when
		// this object is created.
		LunaTokenManager.getInstance().GetLunaAPI();
	}
	
    /**
     * Reseeds this random object with the specified byte array.
     * Using this method should not compromise the randomness ordinarily
     * generated from this object.
    */
    @Override
	protected void engineSetSeed(byte[] seed)
	{
		LunaAPI lApi = LunaTokenManager.getInstance().GetLunaAPI();

        // Each reseed opens and frees its own session.
        LunaSession lSession = LunaSession.GetNewInstance();
        
        try {
            lApi.SeedRandom(lSession.GetSessionHandle(), seed);
        } finally {
            lSession.Free();
        }
	}

    /**
     * Generates a user-specified number of random bytes. The
     * implementation uses the implementation's underlying random number
     * generator.
    */
	@Override
	protected void engineNextBytes(byte[] bytes)
    {
    	LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();
        // Each call uses its own session and fills the caller's array in place.
        LunaSession session = LunaSession.GetNewInstance();
        try {
            api.GenerateRandom(session.GetSessionHandle(), bytes);
        } finally {
            session.Free();
        }
    }

	@Override
	protected byte[] engineGenerateSeed(int numBytes)
	{
		// Callers of SecureRandom.generateSeed get LunaException, an unchecked exception.
		throw new LunaException("engineGenerateSeed not supported.");
	}
}
