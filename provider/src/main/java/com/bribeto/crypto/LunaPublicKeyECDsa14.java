/*
 * Represents an EC public key held as a token object. The byte and point constructors store the
 * point and named-curve parameters on the token and keep the returned handle. The getters read the
 * parameters and point attributes back from that object to rebuild the spec, the point or the
 * X.509 encoding.
 */
package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnEcdsaPublicKey;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class LunaPublicKeyECDsa14 extends LunaKey implements LunaPublicKey, PublicKey, ECPublicKey
{
    public LunaPublicKeyECDsa14(int keyHandle) 
    {
        super(keyHandle);
    }

    public LunaPublicKeyECDsa14(LunaTokenObject lunaTokenObject) 
    {
        super(lunaTokenObject);
    }

    /**
     * w is stored as given, so it must already be an encoded point, and params must be the
     * named-curve OID encoding.
     */
    public LunaPublicKeyECDsa14(byte[] w, byte[] params)
    {
    	init(w, params);
    }

    public LunaPublicKeyECDsa14(byte[] w, ECParameterSpec spec)
    {
    	init(w, LunaParametersEC.encodeParameters(spec));
    }

    public LunaPublicKeyECDsa14(ECPoint w, ECParameterSpec spec)
    {
    	// Both conversions run before any session opens, so an unsupported curve throws without
    	// touching the token.
    	byte []params = LunaParametersEC.encodeParameters(spec);
    	init(LunaECUtils.encodePoint(w, spec.getCurve()), params);
    }

    private void init(byte []w, byte[] params)
    {
        // A short-lived session serves only the store call and is freed in finally even when
        // storing fails, so the key then keeps only the handle.
        LunaSession lSession = LunaSession.GetNewInstance();

        try {
            int handle = LunaTokenManager.getInstance().GetLunaAPI().StoreECDsaPublicKey(lSession.GetSessionHandle(), params, w);

            Initialize(handle);
        } finally {
            lSession.Free();
        }
    }

    @Override
    public ECParameterSpec getParams()
    {
        try {
            // EC parameters attribute
            return LunaParametersEC.decodeParameters(mObject.GetLargeAttribute(384L));
        } catch (IOException e) {
            // Only an IOException, raised when the attribute is not a bare OID, yields null, while
            // an unsupported OID's LunaException propagates.
            return null;
        }
    }

    public byte[] getP()
    {
    	// EC point attribute
    	return mObject.GetLargeAttribute(385L);
    }

    /**
     * Returns the key in its encoded format. The encoded format
     * for this key uses the DER EcdsaPublicKey X509 representation.
     */
    @Override
	public byte[] getEncoded()
    {
    	// The algorithm parameters are re-encoded from the spec decoded from the token attribute,
    	// not from the raw attribute bytes.
    	final AsnBase base = AsnEcdsaPublicKey.EncodeAlgorithmParameters(getParams());
    	return new AsnSubjectPublicKeyInfo(this, base).getEncoded();
	}

    @Override
	public ECPoint getW() 
	{
        // Each call reads two attributes: the point bytes, and the parameters whose curve is used
        // to decode them.
        return LunaECUtils.decodePoint(mObject.GetLargeAttribute(385L), getParams().getCurve());
	}

	@Override
	public String getAlgorithm()
	{
		return "EC";
	}
	
    @Override
    public String getFormat()
    {
    	return "X.509";
    }
}
