package com.bribeto.crypto;

import java.math.BigInteger;

import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * <p>Common protected super-class for the subclasses of LunaKey 
 * that are DH keys.  </p>
 * <p>This class should not be used or instantiated directly.</p>
 */
abstract public class LunaKeyDh extends LunaKey implements DHKey
	{
	
	public LunaKeyDh()
		{ super(); }
	
	public LunaKeyDh(int keyHandle)
		{ super(keyHandle); }

	public LunaKeyDh(LunaTokenObject obj)
		{ super(obj); }

	/**
	 * @return A DHParameterSpec object containing the parameters
	 * of the DH key, or null if the key is uninitialized or the
	 * parameters cannot be got from the token.
	 */
	public DHParameterSpec getParams()
		{ if (mObject.GetHandle() != -1)
			try {
  			BigInteger prime = AttributeToBigInteger(mObject.GetLargeAttribute(LunaTokenConstants.CKA_PRIME));
  			BigInteger base = AttributeToBigInteger(mObject.GetLargeAttribute(LunaTokenConstants.CKA_BASE));
  			return new DHParameterSpec(prime, base); }
      catch (LunaException x)
        { return null; }
      else
          return null;
		}
	}
