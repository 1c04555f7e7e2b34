package com.bribeto.cryptox;

/**
*This class implements the Cipher Spi class for AES with CBC padded with PKCS #5 encryption/decryption.
*<p>
*For information on what values are supported by the various methods
*see LunaCipher.
*@see com.bribeto.cryptox.LunaCipherAESCbc
*@see com.bribeto.cryptox.LunaCipher
*/
public
class LunaCipherAESCbcPad extends LunaCipherAESCbc
{

	/************************************************************************\
	*  METHODS
	\************************************************************************/

	/**
	*Constructor.
	*/
	public
	LunaCipherAESCbcPad () 
	{
		// Same CBC handling and 16-byte block as the parent, with a different mechanism and
		// PKCS5Padding.
		super (4229L, "CBC", "PKCS5Padding", 16, false); 
	}

}
