/*
 * Fixes the PSS signing engine to SHA224, which selects its SHA224 parameter pair.
 */
package com.bribeto.crypto;

public class LunaSignatureSHA224withRSAandPSS extends LunaSignatureRSAWithDigestandPSS
	{
	public LunaSignatureSHA224withRSAandPSS()
		{
		super("SHA224");
		}
	}
