/*
 * Supplies the digest name SHA512 to LunaSignatureRSAWithDigestandPSS; adds nothing else.
 */
package com.bribeto.crypto;

public class LunaSignatureSHA512withRSAandPSS extends LunaSignatureRSAWithDigestandPSS
	{
	public LunaSignatureSHA512withRSAandPSS()
		{
		super("SHA512");
		}
	}
