package com.bribeto.crypto;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Provides the implementation of the AlgorithmParameters class for OAEP.
 * AlgorithmParameters are used with public key RSA encryption.
*/
public class LunaParametersOAEP extends AlgorithmParametersSpi
{
    /**
     * Hash algorithm mechanism type.
    */
    private long mHashType;
    
    /**
     * MGF type.
    */
    private long mMgfType;
    
    /**
     * Source type.
    */
    private long mSourceType;
    
    /**
     * Data pointer for source.
    */
    private byte[] mSourceData;

    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
    protected byte[] engineGetEncoded() throws IOException
    {
        // Only the "Luna" format variant below produces an encoding.
        throw new IOException("LunaParametersOAEP: Unsupported engineGetEncoded method");
   }

    /**
     * Returns a Luna specific byte array which can be feed 
     * back into the Cipher object using init(). The array is
     * described as follows:
     *
     * Hash Algorithm: 4bytes
     * MGF type:       4bytes,
     * Source type:    4bytes,
     * Source Data Len:4bytes,
     * Source Data:    <Source Data Len> bytes
    */
    @Override
    protected byte[] engineGetEncoded(String format) throws IOException
    {
    	// The format match ignores case, so "luna" also works. A null format throws
    	// NullPointerException here.
    	if (format.compareToIgnoreCase("Luna") == 0)
        {
    		// Null source data is encoded as length 0 with no trailing bytes. With 20 bytes of
    		// source data the array is 16 + 20 = 36 bytes: hash, MGF, source type and length sit
    		// at offsets 0, 4, 8 and 12, and the data starts at 16.
    		int len = (mSourceData == null) ? 0 : mSourceData.length;
            byte []encodedData = new byte[4 * 4 + len];

            // Types are narrowed to int to fit the 4-byte fields. engineInit only ever stores 544,
            // 1 and 1 here; they stay 0 if it never ran.
            LunaAPI.EncodeInteger(encodedData, 0, (int)mHashType);
            LunaAPI.EncodeInteger(encodedData, 4, (int)mMgfType);
            LunaAPI.EncodeInteger(encodedData, 8, (int)mSourceType);
            LunaAPI.EncodeInteger(encodedData, 12, len);

            for(int i = 0; i < len; ++i)
            {
                encodedData[16 + i] = mSourceData[i];
            }

            return encodedData;
        }
        throw new IOException("LunaParametersOAEP: Unsupported engineGetEncoded method");
    }

    /**
     * Returns a LunaParameterSpecOAEP object for this object.
     * The LunaParameterSpecOAEP class defines a class which represents
     * an OAEP specification for this provider's Cipher implementation.
    */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(@SuppressWarnings("rawtypes") Class paramSpec) throws InvalidParameterSpecException
    {
    	//Build a spec from the stored parameters:
        String hashAlg = null;
        // These null and 0 defaults are what the spec carries when engineInit has not run.
        int mgfType = 0;
        int sourceType = 0;

        // SHA-1 hash mechanism
        if(mHashType == 544L) hashAlg = "SHA1";

        // MGF1 with SHA-1
        if(mMgfType == 1L) mgfType = 1;

        // source data specified
        if(mSourceType == 1L) sourceType = 1;

        LunaParameterSpecOAEP newObject = new LunaParameterSpecOAEP(hashAlg, mgfType, sourceType, mSourceData);

        // The requested class must be LunaParameterSpecOAEP or one of its supertypes.
        if(paramSpec.isInstance(newObject))
        {
        	return newObject;
        }

        throw new InvalidParameterSpecException("LunaParametersOAEP: Invalid AlgorithmParameterSpec class");
    }

    /**
     * Initializes this object with the specified AlgorithmParameterSpec
     * which is required to be an instance of LunaParameterSpecOAEP class.
     * Any previously set parameters are silently overwritten.
    */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    {
    	//Validate the incoming paramSpec is of the correct type
        //before proceeding.
        if(!(paramSpec instanceof LunaParameterSpecOAEP))
        {
            throw new InvalidParameterSpecException("LunaParametersOAEP: Invalid AlgorithmParameterSpec");
        }

        //Ok, paramSpec is of the correct type. Cast it as such so
        //we can access the data we need.
        LunaParameterSpecOAEP castObject = (LunaParameterSpecOAEP)paramSpec;

        //Ok, save off all the parameters specified in the incoming object
        //as long as they are supported by the provider:
        if (castObject.GetHashMechType().equals("SHA1") == true)
        {
            mHashType = 544L;

            if(castObject.GetMgfType() == 1)
            {
            	mMgfType = 1L;

                if (castObject.GetSourceType() == 1)
                {
                	mSourceType = 1L;
                    mSourceData = castObject.GetSourceData();
                }
                else
                {
                    throw new InvalidParameterSpecException("LunaParametersOAEP: Invalid source type ("+ castObject.GetSourceType() + ").");
                }
            }
            else
            {
                throw new InvalidParameterSpecException("LunaParametersOAEP: Invalid MGF type ("+ castObject.GetMgfType() + ").");
            }
        }
        else
        {
            throw new InvalidParameterSpecException("LunaParametersOAEP: Invalid hash mechanism ("+ castObject.GetHashMechType() + ").");
        }
    }
    
    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
	@Override
	protected void engineInit(byte[] params) throws IOException
	{
		// Byte-array initialization is rejected in every format; parameters can only come from a
		// LunaParameterSpecOAEP.
		throw new IOException("LunaIvParameters: Unsupported engineInit method");
	}
    
    /**
     * This method is not supported. AlgorithmParameterSpec must be
     * provided to the engineInit method.
     */
	@Override
	protected void engineInit(byte[] params, String format) throws IOException
	{
		throw new IOException("LunaIvParameters: Unsupported engineInit method");
	}

    /**
     * Returns a formatted string describing the parameters.
     * This means the displays the parameter settings as a String
     */
    @Override
    protected String engineToString()
    {
    	// Fixed text, because engineInit accepts only these three settings. The same text is
    	// returned before any init.
    	return "OAEP(SHA1, MGF1, DATA_SPECIFIED)";
    }
}
