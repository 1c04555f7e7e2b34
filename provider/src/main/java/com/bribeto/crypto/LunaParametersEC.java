/*
 * Converts elliptic-curve domain parameters between ECParameterSpec objects and DER bytes for the
 * JCA AlgorithmParameters service, and accepts named curves only. The static encodeParameters and
 * decodeParameters map a spec to its named curve's encoding, and an object identifier back to a
 * spec, through LunaNamedCurve. The engine methods keep the result in paramSpec, so an engineInit
 * overload has to run before encoding, reading a spec or engineToString. The deprecated statics
 * forward to LunaECUtils and LunaNamedCurve.
 */
package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public final class LunaParametersEC extends AlgorithmParametersSpi
{
	/**
	 * Set by each engineInit overload and null until one of them succeeds.
	 */
	private ECParameterSpec paramSpec;

    /**
     * Returns the matched named curve's own encoding. An explicit curve that matches no named
     * curve ends in LunaException, which is unchecked because no throws clause declares it.
     */
    public static byte[] encodeParameters(ECParameterSpec ecParams)
    {
    	LunaNamedCurve lunaCurve = LunaNamedCurve.getNamedCurve(ecParams);
    	
    	if(lunaCurve != null)
    	{
    		return lunaCurve.getEncoded();
    	}
    	
    	throw new LunaException("The Luna provider only supports Named Curves: " + ecParams);
    }

    public static ECParameterSpec decodeParameters(byte[] paramsBlob) throws IOException
    {
    	DerValue derValue = new DerValue(paramsBlob);
    	// The blob must be a bare DER OBJECT IDENTIFIER, and any other tag fails here with
    	// IOException. A well-formed OID that no named curve knows fails below with LunaException
    	// instead, which callers that catch only IOException do not trap.
    	if(derValue.tag !=  DerValue.tag_ObjectId)
    		throw new IOException("Only named curves are supported by the Luna provider");

    	ObjectIdentifier oid = derValue.getOID();

		ECParameterSpec spec = LunaNamedCurve.getECParameterSpec(oid);
		if(spec == null)
			throw new LunaException("The oid specified is not supported by the Luna provider: " + oid);

		return spec;
    }

    
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException 
    {
        if (paramSpec == null) {
            throw new InvalidParameterSpecException("Null parameter spec");
        }

        if (paramSpec instanceof ECParameterSpec) 
        {
        	// Stores the matching named curve in place of the caller's spec, so later encoding and
        	// curve-name lookups work from the named form.
        	this.paramSpec = LunaNamedCurve.getNamedCurve((ECParameterSpec) paramSpec);
            
        	if(this.paramSpec == null)
        		throw new InvalidParameterSpecException("Not a supported named curve: " + paramSpec);
        } 
        else if (paramSpec instanceof ECGenParameterSpec) 
        {
            String name = ((ECGenParameterSpec) paramSpec).getName();
            // The curve name is resolved through the same named-curve table, so only names it
            // knows are accepted.
            ECParameterSpec spec = LunaNamedCurve.getECParameterSpec(name);
            
            if (spec == null)
            {
                throw new InvalidParameterSpecException("Unknown curve: " + name);
            }
            
            this.paramSpec = spec;
        } 
        else 
        {
            throw new InvalidParameterSpecException("Only ECParameterSpec and ECGenParameterSpec supported");
        }
    }

    protected void engineInit(byte[] params) throws IOException 
    {
    	this.paramSpec = decodeParameters(params);
    	
    }

    protected void engineInit(byte[] params, String decoding) throws IOException 
    {
        // The decoding format is ignored, and the bytes are always read as a DER OID.
        engineInit(params);
    }

    protected byte[] engineGetEncoded() throws IOException 
    {
    	return encodeParameters(this.paramSpec);
    }

    protected byte[] engineGetEncoded(String type) throws IOException 
    {
        // The requested type is ignored, and the named-curve OID encoding is always returned.
        return engineGetEncoded();
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException 
    {
        // The checks run in this order, so a request for AlgorithmParameterSpec.class or
        // ECParameterSpec.class returns the stored spec itself. A request for
        // ECGenParameterSpec.class builds a new spec from the stored curve's name.
        if (paramSpec.isAssignableFrom(ECParameterSpec.class)) {
            return paramSpec.cast(this.paramSpec);
        } else if (paramSpec.isAssignableFrom(ECGenParameterSpec.class)) 
        {
            return paramSpec.cast(new ECGenParameterSpec(LunaECUtils.getCurveName(this.paramSpec)));
        } 
        else 
        {
            throw new InvalidParameterSpecException("Only ECParameterSpec and ECGenParameterSpec supported");
        }
    }

  
    protected String engineToString() 
    {
        return this.paramSpec.toString();
    }
    
    /**
     * These deprecated statics only forward to LunaECUtils or LunaNamedCurve and add no behaviour
     * of their own.
     */
    @Deprecated
    public static ECPoint decodePoint(byte[] encoded, EllipticCurve curve)
    {
    	return LunaECUtils.decodePoint(encoded, curve);
    }

    @Deprecated
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve)
    {
    	return LunaECUtils.encodePoint(point, curve);
    }

    @Deprecated
    public static String getCurveName(ECParameterSpec params)
    {
    	return LunaECUtils.getCurveName(params);
    }
    
    @Deprecated
    public static String getCurveCommonName(ECParameterSpec params)
    {
    	return LunaECUtils.getCurveCommonName(params);
    }

    
    @Deprecated
    public static LunaNamedCurve getNamedCurve(ECParameterSpec params)
    {
    	return LunaNamedCurve.getNamedCurve(params);
    }
}
