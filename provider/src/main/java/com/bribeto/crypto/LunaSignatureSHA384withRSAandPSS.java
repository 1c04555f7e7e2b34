/*
 * Supplies the digest name SHA384 to LunaSignatureRSAWithDigestandPSS; adds nothing else.
 */
package com.bribeto.crypto;

public class LunaSignatureSHA384withRSAandPSS extends LunaSignatureRSAWithDigestandPSS
	{
	public LunaSignatureSHA384withRSAandPSS()
		{
		super("SHA384");
		}
	}
