package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/**
 * <p>Common protected super-class for the subclasses of LunaKey 
 * that are DSA keys.  </p>
 * <p>This class should not be used or instantiated directly.</p>
 */
abstract public class LunaKeyDsa extends LunaKey implements DSAKey
	{
	
	public LunaKeyDsa()
		{ super(); }
	
	public LunaKeyDsa(int keyHandle)
		{ super(keyHandle); }

	public LunaKeyDsa(LunaTokenObject obj)
		{ super(obj); }
	
	public LunaKeyDsa(int keyHandle, LunaSession session)
		{ super(keyHandle); }
	
	/**
	 * @return A DSAParams object containing the parameters
	 * of the DSA key, or null if the key is uninitialized or the
	 * parameters cannot be got from the token.
	 */
	public DSAParams getParams() 
		{ if (mObject.GetHandle() != -1)
			try {
			BigInteger prime = AttributeToBigInteger(mObject.GetLargeAttribute(LunaTokenConstants.CKA_PRIME));
			BigInteger subGroup = AttributeToBigInteger(mObject.GetLargeAttribute(LunaTokenConstants.CKA_SUBPRIME));
			BigInteger base = AttributeToBigInteger(mObject.GetLargeAttribute(LunaTokenConstants.CKA_BASE));
			return new DSAParameterSpec(prime, subGroup, base); }
      catch (LunaException x)
        { return null; }
		else
		    return null;
		}
	}
