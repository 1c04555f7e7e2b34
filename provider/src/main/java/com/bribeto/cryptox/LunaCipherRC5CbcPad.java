package com.bribeto.cryptox;

/**
 *
 * @see Cipher
 * @see LunaCipher
 * @see LunaCipherRC5Cbc
 */
public class LunaCipherRC5CbcPad extends LunaCipherRC5Cbc
{   
    /** 
     * Default constructor.
     * @see LunaCipher
     */
	public LunaCipherRC5CbcPad()
	{
		// This reuses all the RC5 CBC parameter and IV handling. Only the mechanism type and the
		// PKCS5Padding name differ.
		super(821L, "CBC", "PKCS5Padding", 8, false) ;
	}
}
