/*
 * Abstract RSA key that reads its modulus and modulus bit length from the backing token object's
 * attributes.
 */
package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

public abstract
class LunaKeyRsa
	extends LunaKey
	implements RSAKey
{
	public LunaKeyRsa()
	{
		super();
	}

	public LunaKeyRsa(int handle)
	{
		super(handle);
	}

	public LunaKeyRsa(LunaTokenObject tokenObject)
	{
		super(tokenObject);
	}

	/**
	 * Returns the modulus of the RSA key
	 */
	public BigInteger getModulus()
	{
		// An uninitialized key throws here, while GetModulusLength below returns 0 for handle -1
		// instead.
		if (mObject != null && mObject.GetHandle() != -1)
		{
			return AttributeToBigInteger(
				mObject.GetLargeAttribute(LunaTokenConstants.CKA_MODULUS));
		}
		throw new LunaException("LunaKeyRsa uninitialized.");
	}

    public int GetModulusLength()
    {
		if (mObject.GetHandle() != -1)
		{
            // Read from the token's bit-count attribute rather than derived from the modulus
            // value.
            return (int)mObject.GetSmallAttribute(LunaTokenConstants.CKA_MODULUS_BITS);
        }
        else
	    {
            return 0;
        }
	}

	public String getAlgorithm()
	{
		return super.getAlgorithm();
	}

}
