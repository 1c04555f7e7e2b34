/*
 * RSA generator that uses the X9.31 key-pair mechanism with the same defaults.
 */
package com.bribeto.crypto;

public class LunaKeyPairGeneratorRsaX931
        extends LunaKeyPairGeneratorRsa
{
	public LunaKeyPairGeneratorRsaX931()
	{
        super(LunaTokenConstants.CKM_X9_31_RSA_KEY_PAIR_GEN);
	}
}
