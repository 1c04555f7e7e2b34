package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnDhPublicKey;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Luna implementation of Diffie Hellman Public Key object.
 */
public class LunaPublicKeyDh extends LunaKeyDh implements LunaPublicKey, DHPublicKey
{
	public LunaPublicKeyDh(int handle) 
	{
		super(handle);
	}

	public LunaPublicKeyDh(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}

	/**
	 * Stores p, g and y, with numberBits passed through, as a new token object in a short-lived
	 * session. This key then refers to the returned handle.
	 */
	public LunaPublicKeyDh(BigInteger p, BigInteger g, BigInteger y, int numberBits) 
	{
		// Conversions happen before the session opens, so a conversion failure leaves no session
		// to free.
		byte []P = BigIntegerToAttribute(p);
		byte []G = BigIntegerToAttribute(g);
		byte []Y = BigIntegerToAttribute(y);

        LunaSession lSession = LunaSession.GetNewInstance();
        
        try {
            int pubKeyHandle = LunaTokenManager.getInstance().GetLunaAPI().StoreDhPublicKey(lSession.GetSessionHandle(), P, G, Y, numberBits);

            // The new handle is adopted before the temporary session is released.
            Initialize(pubKeyHandle);
        } finally {
            lSession.Free();
        }
	}

	@Override
	public BigInteger getY()
	{
        // -1 marks an invalid object handle
        if (mObject == null || mObject.GetHandle() == -1)
        {
        	throw new LunaException("LunaPublicKeyDh uninitialized.");
        }

        // value attribute
        return AttributeToBigInteger(mObject.GetLargeAttribute(17L));
	}

    /**
     * Gets the format of this key.
     *
     * @return This key's BER encoded format's name, "X.509".
     */
	@Override
    public String getFormat()
    {
        return "X.509";
    }
    
    /**
     * Returns the key in its X.509 SubjectPublicKeyInfo encoding,
     * with the Diffie Hellman domain parameters as algorithm parameters.
     */
	@Override
    public byte[] getEncoded()
    {
    	// The DH domain parameters travel in the algorithm identifier, not in the key bits.
    	return new AsnSubjectPublicKeyInfo(this, 
    			AsnDhPublicKey.EncodeAlgorithmParameters(this)).getEncoded();
    }



}
