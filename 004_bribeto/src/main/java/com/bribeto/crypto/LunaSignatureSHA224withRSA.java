/*
 * Fixes the RSA PKCS#1 v1.5 digest-then-sign engine to the SHA224 digest.
 */
package com.bribeto.crypto;

public class LunaSignatureSHA224withRSA extends LunaSignatureRSAWithDigest
	{
	public LunaSignatureSHA224withRSA()
		{
		super("SHA224");
		}
	}
