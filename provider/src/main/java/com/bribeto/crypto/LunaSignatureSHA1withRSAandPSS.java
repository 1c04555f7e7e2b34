/*
 * Supplies the digest name SHA1 to LunaSignatureRSAWithDigestandPSS; adds nothing else.
 */
package com.bribeto.crypto;

public class LunaSignatureSHA1withRSAandPSS extends LunaSignatureRSAWithDigestandPSS
	{
	public LunaSignatureSHA1withRSAandPSS()
		{
		super("SHA1");
		}
	}
