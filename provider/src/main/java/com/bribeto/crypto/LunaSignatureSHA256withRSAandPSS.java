/*
 * Supplies the digest name SHA256 to LunaSignatureRSAWithDigestandPSS; adds nothing else.
 */
package com.bribeto.crypto;

public class LunaSignatureSHA256withRSAandPSS extends LunaSignatureRSAWithDigestandPSS
	{
	public LunaSignatureSHA256withRSAandPSS()
		{
		super("SHA256");
		}
	}
