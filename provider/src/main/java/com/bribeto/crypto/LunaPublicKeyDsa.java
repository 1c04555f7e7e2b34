package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnDsaPublicKey;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

/**
 * Luna implementation of DSA Public Key object.
 */
public class LunaPublicKeyDsa extends LunaKeyDsa implements LunaPublicKey, DSAPublicKey
{
	public LunaPublicKeyDsa(int keyHandle) 
	{
		super(keyHandle);
	}

	public LunaPublicKeyDsa(LunaTokenObject lunaTokenObject) 
	{
		super(lunaTokenObject);
	}
	
	/**
	 * Wraps an existing handle together with the session it belongs to.
	 */
	public LunaPublicKeyDsa(int keyHandle, LunaSession lunaSession) 
	{
		super(keyHandle, lunaSession);
	}


    /**
     * Class constructor with pre-extracted parameters.
     *
     * @param p The prime modulus of the DSA group, p
     * @param q The order of the DSA group, q
     * @param g The generator of the DSA group, g
     * @param y DSA value Y = (g**x) mod p
     */
    public LunaPublicKeyDsa(BigInteger p, BigInteger q, BigInteger g, BigInteger y)
    {
        // All four values are converted before a session is opened, so a conversion failure leaves
        // no session to free.
        byte []p_ = BigIntegerToAttribute(p);
        byte []q_ = BigIntegerToAttribute(q);
        byte []g_ = BigIntegerToAttribute(g);
        byte []y_ = BigIntegerToAttribute(y);

        LunaSession lSession = LunaSession.GetNewInstance();

        try {
            // Creates a new token object holding p, q, g and y; its handle becomes this key's object.
            int pubKeyHandle = LunaTokenManager.getInstance().GetLunaAPI().StoreDsaPublicKey(lSession.GetSessionHandle(), p_, q_, g_, y_);

            Initialize(pubKeyHandle);
        } finally {
            lSession.Free();
        }
    }

    /**
     * Returns the value of the public key y.
     */
	@Override
	public BigInteger getY() 
	{
        // -1 marks an invalid object handle
        if (mObject == null || mObject.GetHandle() == -1)
        {
        	throw new LunaException("LunaPublicKeyDsa uninitialized.");
        }

        // value attribute
        return AttributeToBigInteger(mObject.GetLargeAttribute(17L));
	}

	@Override
	public String getFormat()
	{
        return "X.509";
    }

	/**
     * Returns the key in its encoded format. The encoded format
     * for this key uses the DER DSPublicKey X509 representation.
     * <p/>
     * Ideally, the DSPublicKey ASN.1 definition would be as follows:
     * <p/>
     * DSPublicKey ::=                                                 SEQUENCE
     * keyInfoID                                 INTEGER (OID for DsaPublicKey)
     * params                                      INTEGER (Group order prime q)
     * y                                                  INTEGER ((g**x) mod p);
     * <p/>
     * An OID for DsaPublicKey is not specified, however the PKAlgorithm
     * identifier for DSA in the X.509 defines an ASN.1 DSA structure we can
     * use for this purpose:
     * <p/>
     * AlgorithmIdentifier ::=                                         SEQUENCE
     * Algorithm                                                       OBJID
     * Parameters DssParms ::=                                                SEQUENCE
     * parameters ANY DEFINED BY algorithm OPTIONAL
     * P                                                INTEGER  -- p
     * Q                                                INTEGER  -- q
     * G                                                INTEGER  -- g
     * <p/>
     * ...this is the encoding we will use.
     */
	@Override
    public byte[] getEncoded()
    {
    	// DSA domain parameters p, q and g are carried as the algorithm parameters of the
    	// SubjectPublicKeyInfo.
    	return new AsnSubjectPublicKeyInfo(this, 
    			AsnDsaPublicKey.EncodeAlgorithmParameters(this)).getEncoded();
    }
}
