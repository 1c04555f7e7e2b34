package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnNull;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

public class LunaPublicKeyRsa extends LunaKeyRsa implements LunaPublicKey, RSAPublicKey
{
    /**
     * Standard class constructor.
     *
     * @param keyHandle Handle to PKCS#11 resource.
     */
	public LunaPublicKeyRsa(int keyHandle) 
	{
		super(keyHandle);
	}

	public LunaPublicKeyRsa(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}
	
    /**
     * Class constructor with pre-extracted parameters.
     *
     * @param publicExponent  Public exponent, e.
     * @param modulus         Public modulus, n.
     */
    public LunaPublicKeyRsa(BigInteger publicExponent, BigInteger modulus)
    {
    	// Both values are converted before any session is opened, so a conversion failure leaves
    	// no session to free.
    	super();

        byte[] exponent = BigIntegerToAttribute(publicExponent);
        byte[] modulus_ = BigIntegerToAttribute(modulus);


        LunaSession lSession = LunaSession.GetNewInstance();

        try {
            LunaAPI lApi = LunaTokenManager.getInstance().GetLunaAPI();

            // The exponent is passed before the modulus, as in this constructor's parameter order.
            int publicHandle = lApi.StoreRsaPublicKey(lSession.GetSessionHandle(), exponent, modulus_);

            Initialize(publicHandle);
        } finally {
            lSession.Free();
        }

    }

	@Override
	public BigInteger getPublicExponent() 
	{
        // -1 marks an invalid object handle
        if (mObject == null || mObject.GetHandle() == -1)
        {
        	throw new LunaException("LunaPublicKeyRsa uninitialized.");
        }

        // public exponent attribute
        return AttributeToBigInteger(mObject.GetLargeAttribute(290L));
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
     * Returns the encoded key in X509 format. For RSA keys
     * this has the following ASN syntax:
     * <p/>
     * ASN
     * PublicKeyInfo ::=                                               SEQUENCE
     * AlgorithmIdentifier ::=                                      SEQUENCE
     * Algorithm                                                 OBJ ID
     * parameters         NULL
     * PublicKey                                               BIT STRING
     * <p/>
     * PublicKey contains the supplied key.
     */
	@Override
    public byte[] getEncoded()
    {
    	// RSA's algorithm identifier carries an explicit NULL as its parameters.
    	return new AsnSubjectPublicKeyInfo(this, 
    			new AsnNull()).getEncoded();
    }
}
