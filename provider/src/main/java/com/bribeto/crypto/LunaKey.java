package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldF2m;
import java.util.Date;

/**
 * <p>Common interface for all LunaProvider keys.  </p>
 * <p>This class should not be used or instantiated directly.</p>
 */

public class LunaKey implements Key
	{
	private static final long serialVersionUID = 0;
    private static final LunaAPI lapi = LunaTokenManager.getInstance().GetLunaAPI();
    
	protected LunaTokenObject   mObject;
	protected long mKeyClass;
	protected long mKeyType;
	
	/** 
	 * Creates a LunaKey object representing a key that has not yet been 
	 * initialized.
	 */
	public LunaKey()
		{ mObject = new LunaTokenObject();
		  mKeyClass = -1;
		  mKeyType = -1;
		}

    protected void finalize() throws Throwable
        {
        mObject = null;
        }
    
	/**
	 * @param keyHandle  A key handle value representing an API key.
	 */
	public LunaKey(int keyHandle)
		{ mObject = new LunaTokenObject(keyHandle);
		  long[] classAndType = mObject.GetClassAndType();
		  mKeyClass = classAndType[0];
		  mKeyType  = classAndType[1];
		}

	/**
	 * @param obj  A LunaTokenObject containing a key.
	 */
	public LunaKey(LunaTokenObject obj)
		{ mObject = obj;
		  long[] classAndType = mObject.GetClassAndType();
		  mKeyClass = classAndType[0];
		  mKeyType  = classAndType[1];
		}

	protected void Initialize(int handle)
		{ mObject = new LunaTokenObject(handle);
		  long[] classAndType = mObject.GetClassAndType();
		  mKeyClass = classAndType[0];
		  mKeyType  = classAndType[1];
		}

	/**
	 * @return The handle of the key that the object contains.
	 */
	public int GetKeyHandle( )
		{ if (mObject.GetHandle() == -1)
		     throw new LunaException("Key invalid: uninitialized.");
		  else
			 return mObject.GetHandle();
		}

    /**
     * Get a fingerprint of the key.
     */
    public byte[] GetFingerprint()
        {
        return mObject.GetFingerprint();
        }

	/**
	 * @return A session on the slot that bears the key: the default slot, since key objects
	 * record no slot.
	 */
	LunaSession getSession()
		{ return LunaSessionManager.getSession(); }

	/**
	 * @return The class of the key that the object contains.
	 */
	public long GetKeyClass()
		{ return mKeyClass; }

	public String toString()
		{ return "LunaKey: handle=" + (mObject==null?null:mObject.GetHandle()) + 
						  ", class=" + mKeyClass + ", type=" + mKeyType; }

	/** 
	 * Make this key persist on the token. 
	 * 
	 * @param alias A label that can be used to retrieve the key.
	 */
	public void MakePersistent(String alias) 
		{ mObject.MakePersistent(alias); }
	
    /**
     * Get the date that a key was marked persistent.
     */
    public Date GetDateMadePersistent()
        {
        return mObject.GetDateMadePersistent();
        }

	/** 
	 * Locate a key on the HSM by its alias.
	 * 
	 * @param alias The key's label (alias)
	 * @return A LunaKey containing the key.
	 */
	public static LunaKey LocateKeyByAlias(String alias)
		{ LunaTokenObject obj = null;
        try {
		    obj = LunaTokenObject.LocateObjectByAlias(alias);
        }
        catch (KeyStoreException e)
            { obj = null; }
		if ( obj != null )
			{ long[] classAndType = obj.GetClassAndType();
              long objectClass = classAndType[0];
              long objectType  = classAndType[1];
              if ( objectClass == LunaTokenConstants.CKO_SECRET_KEY )
                  return new LunaSecretKey( obj );
			  else if ( objectClass == LunaTokenConstants.CKO_PRIVATE_KEY )
				  { if ( objectType == LunaTokenConstants.CKK_RSA )
						return new LunaPrivateKeyRsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_DSA )
						return new LunaPrivateKeyDsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_EC || 
					          objectType == LunaTokenConstants.CKK_ECDSA )
						return new LunaPrivateKeyECDsa14( obj );
					else if ( objectType == LunaTokenConstants.CKK_DH )
						return new LunaPrivateKeyDh( obj );
				  } // object_type == CKO_PRIVATE_KEY
			  else if ( objectClass == LunaTokenConstants.CKO_PUBLIC_KEY )
				  { if ( objectType == LunaTokenConstants.CKK_RSA )
						return new LunaPublicKeyRsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_EC ||
					          objectType == LunaTokenConstants.CKK_ECDSA )
						return new LunaPublicKeyECDsa14( obj );
					else if ( objectType == LunaTokenConstants.CKK_DSA )
						return new LunaPublicKeyDsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_DH )
						return new LunaPublicKeyDh( obj );
				  } // object_type == CKO_PUBLIC_KEY
			} // object != null
		return null;
		}

	/** 
	 * Locate a key on the HSM by its fingerprint.
	 * 
	 * @param fingerprint The key's fingerprint bytes.
	 * @return A LunaKey containing the key.
	 */
    public static LunaKey LocateKeyByFingerprint(byte[] fingerprint)
        {
        LunaTokenObject obj = null;
        try {
            obj = LunaTokenObject.LocateObjectByFingerprint(fingerprint);
        }
        catch (KeyStoreException e)
            { obj = null; }
        if ( obj != null )
            { long[] classAndType = obj.GetClassAndType();
              long objectClass = classAndType[0];
              long objectType  = classAndType[1];
              if ( objectClass == LunaTokenConstants.CKO_SECRET_KEY )
                  return new LunaSecretKey( obj );
              else if ( objectClass == LunaTokenConstants.CKO_PRIVATE_KEY )
                  { if ( objectType == LunaTokenConstants.CKK_RSA )
                        return new LunaPrivateKeyRsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DSA )
                        return new LunaPrivateKeyDsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_EC || 
                              objectType == LunaTokenConstants.CKK_ECDSA )
                        return new LunaPrivateKeyECDsa14( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DH )
                        return new LunaPrivateKeyDh( obj );
                  } // object_type == CKO_PRIVATE_KEY
              else if ( objectClass == LunaTokenConstants.CKO_PUBLIC_KEY )
                  { if ( objectType == LunaTokenConstants.CKK_RSA )
                        return new LunaPublicKeyRsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_EC ||
                              objectType == LunaTokenConstants.CKK_ECDSA )
                        return new LunaPublicKeyECDsa14( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DSA )
                        return new LunaPublicKeyDsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DH )
                        return new LunaPublicKeyDh( obj );
                  } // object_type == CKO_PUBLIC_KEY
            } // object != null
        return null;
        }      
    
    /** 
     * Locate a key on the HSM only by its alias.
     * 
     * @param alias The key's label (alias)
     * @return A LunaKey containing the key.
     */
    public static LunaKey LocateKeyOnlyByAlias(String alias)
        { LunaTokenObject obj = null;
        try {
            obj = LunaTokenObject.LocateObjectOnlyByAlias(alias);
        }
        catch (KeyStoreException e)
            { obj = null; }
        if ( obj != null )
            { long[] classAndType = obj.GetClassAndType();
              long objectClass = classAndType[0];
              long objectType  = classAndType[1];
              if ( objectClass == LunaTokenConstants.CKO_SECRET_KEY )
                  return new LunaSecretKey( obj );
              else if ( objectClass == LunaTokenConstants.CKO_PRIVATE_KEY )
                  { if ( objectType == LunaTokenConstants.CKK_RSA )
                        return new LunaPrivateKeyRsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DSA )
                        return new LunaPrivateKeyDsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_EC || 
                              objectType == LunaTokenConstants.CKK_ECDSA )
                        return new LunaPrivateKeyECDsa14( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DH )
                        return new LunaPrivateKeyDh( obj );
                  } // object_type == CKO_PRIVATE_KEY
              else if ( objectClass == LunaTokenConstants.CKO_PUBLIC_KEY )
                  { if ( objectType == LunaTokenConstants.CKK_RSA )
                        return new LunaPublicKeyRsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_EC ||
                              objectType == LunaTokenConstants.CKK_ECDSA )
                        return new LunaPublicKeyECDsa14( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DSA )
                        return new LunaPublicKeyDsa( obj );
                    else if ( objectType == LunaTokenConstants.CKK_DH )
                        return new LunaPublicKeyDh( obj );
                  } // object_type == CKO_PUBLIC_KEY
            } // object != null
        return null;
        }
	      
	/** 
	 * Locate a key on the HSM by its handle.
	 * 
	 * @param handle The key's HSM handle.
	 * @return A LunaKey containing the key.
	 */
	public static LunaKey LocateKeyByHandle(int handle)
		{ LunaTokenObject obj = new LunaTokenObject(handle);
		  if ( obj != null )
			{ long[] classAndType = obj.GetClassAndType();
              long objectClass = classAndType[0];
              long objectType  = classAndType[1];
              if ( objectClass == LunaTokenConstants.CKO_SECRET_KEY )
                  return new LunaSecretKey( obj );
			  else if ( objectClass == LunaTokenConstants.CKO_PRIVATE_KEY )
				  { if ( objectType == LunaTokenConstants.CKK_RSA )
						return new LunaPrivateKeyRsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_DSA )
						return new LunaPrivateKeyDsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_EC || 
					          objectType == LunaTokenConstants.CKK_ECDSA )
						return new LunaPrivateKeyECDsa14( obj );
					else if ( objectType == LunaTokenConstants.CKK_DH )
						return new LunaPrivateKeyDh( obj );
				  } // object_type == CKO_PRIVATE_KEY
			  else if ( objectClass == LunaTokenConstants.CKO_PUBLIC_KEY )
				  { if ( objectType == LunaTokenConstants.CKK_RSA )
						return new LunaPublicKeyRsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_DSA )
						return new LunaPublicKeyDsa( obj );
					else if ( objectType == LunaTokenConstants.CKK_EC ||
									objectType == LunaTokenConstants.CKK_ECDSA )
						return new LunaPublicKeyECDsa14( obj );
					else if ( objectType == LunaTokenConstants.CKK_DH )
						return new LunaPublicKeyDh( obj );
				  } // object_type == CKO_PUBLIC_KEY
				} // object != null
		return null;
		}              

	/**
	 * Destroys the key.
	 */
	public void DestroyKey()
		{ mObject.DestroyObject(); }

    /**
     * @return The algorithm used by the key.  
     */
    public String getAlgorithm()
        {
        String algorithm;

        if (mKeyType == LunaTokenConstants.CKK_RSA)
            algorithm = "RSA"; 
        else if (mKeyType == LunaTokenConstants.CKK_DSA)
            algorithm = "DSA";
        else if (mKeyType == LunaTokenConstants.CKK_ECDSA)
            algorithm = "ECDSA";
        else if (mKeyType == LunaTokenConstants.CKK_EC)
            algorithm = "EC";
        else if (mKeyType == LunaTokenConstants.CKK_DH)
            algorithm = "DiffieHellman";
        else if (mKeyType == LunaTokenConstants.CKK_DES)
            algorithm = "DES";
        else if ((mKeyType == LunaTokenConstants.CKK_DES2) ||
                 (mKeyType==LunaTokenConstants.CKK_DES3))
            algorithm = "DESede";
        else if (mKeyType == LunaTokenConstants.CKK_RC2)
            algorithm = "RC2";
        else if (mKeyType == LunaTokenConstants.CKK_RC4)
            algorithm = "RC4";
        else if (mKeyType == LunaTokenConstants.CKK_RC5)
            algorithm = "RC5";
        else if (mKeyType == LunaTokenConstants.CKK_AES)
            algorithm = "AES";
        else if (mKeyType == LunaTokenConstants.CKK_ARIA)
            algorithm = "ARIA";
        else if (mKeyType == LunaTokenConstants.CKK_GENERIC_SECRET)
            algorithm = "GenericSecret";
        else algorithm = "Unknown";

        return algorithm;
        }
    
    public static long GetKeyType(String algorithm)
            throws ProviderException
        {
        if ( algorithm.equalsIgnoreCase("rsa") )
            return LunaTokenConstants.CKK_RSA;
        else if ( algorithm.equalsIgnoreCase("dsa") )
            return LunaTokenConstants.CKK_DSA;
        else if ( algorithm.equalsIgnoreCase("ec") )
            return LunaTokenConstants.CKK_EC;
        else if ( algorithm.equalsIgnoreCase("ecdsa") )
            return LunaTokenConstants.CKK_ECDSA;
        else if ( algorithm.equalsIgnoreCase("diffieHellman") || algorithm.equalsIgnoreCase("dh") )
            return LunaTokenConstants.CKK_DH;
        else if ( algorithm.equalsIgnoreCase("des") )
            return LunaTokenConstants.CKK_DES;
        else if ( algorithm.equalsIgnoreCase("des2") )
            return LunaTokenConstants.CKK_DES2;
        else if ( algorithm.equalsIgnoreCase("desede") )
            return LunaTokenConstants.CKK_DES3;
        else if ( algorithm.equalsIgnoreCase("rc2") )
            return LunaTokenConstants.CKK_RC2;
        else if ( algorithm.equalsIgnoreCase("rc4") )
            return LunaTokenConstants.CKK_RC4;
        else if ( algorithm.equalsIgnoreCase("rc5") )
            return LunaTokenConstants.CKK_RC5;
        else if ( algorithm.equalsIgnoreCase("aes") )
            return LunaTokenConstants.CKK_AES;
        else if ( algorithm.equalsIgnoreCase("aria") )
            return LunaTokenConstants.CKK_ARIA;
        else if ( algorithm.regionMatches(true, 0, "hmacSha", 0, 7) )
            return LunaTokenConstants.CKK_GENERIC_SECRET;
        else if ( algorithm.equalsIgnoreCase("hmacMd5") )
            return LunaTokenConstants.CKK_GENERIC_SECRET;
        else if ( algorithm.equalsIgnoreCase("TlsRsaPremasterSecret") )
            return LunaTokenConstants.CKK_GENERIC_SECRET;
        else if ( algorithm.equalsIgnoreCase("TlsPremasterSecret") )
            return LunaTokenConstants.CKK_GENERIC_SECRET;
        else throw new ProviderException("key algorithm '" + algorithm + "' unknown.");
        }

    /**
     * @return The name of the encoding format for the key.  Always returns
     * "proprietary"
     * @see java.security.Key#getFormat()
     */
    public String getFormat()
        {
        return "proprietary";
        }
    
    /**
     * @return The key, encoded for export.  Only returns the Luna key
     * handle value.
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded()
        {
        byte[] b = Integer.toString( mObject.GetHandle() ).getBytes();
        byte[] ret = new byte[Math.max(8, 4 + b.length)];
        for (int i=0; i<ret.length; ++i)
            ret[i] = 0;
        System.arraycopy( b, 0, ret, 4, b.length );
        return ret;
        }
    
    /**
     * @return Returns true if the other object is this key, or is a key
     * whose encoding equals this key's encoding.
     */
    public boolean equals(Object obj)
        {
        if (this == obj)
            return true;
        if (obj instanceof Key)
            {
            Key that = (Key) obj;
            return MessageDigest.isEqual( this.getEncoded(), that.getEncoded() );
            }
        else
            return false;
        }

    public int hashCode()
        { return java.util.Arrays.hashCode( getEncoded() ); }
    
	/**
	 * @return The alias of the key.
	 */
	public String GetAlias( )
	    { return mObject.GetAlias(); }

	/**
	 * @return true if the key exists as persistent on the
	 * token; false otherwise.
	 */
	public boolean IsKeyPersistent( )
	    { return mObject.IsObjectPersistent(); }

	/** 
	 * Convert a BigInteger to a byte array, with 
	 * leading-zero stripping (a single zero byte will be
	 * retained).  This is the format used by attributes
	 * in the underlying Luna API.
	 *
	 * @param value The BigInteger to convert.
	 * @return A byte array in the attribute format.
	 */
	public static byte[] BigIntegerToAttribute( BigInteger value )
		{
		byte[] base = value.toByteArray();
		int i=0;
		while ((base[i] == 0) && (base.length > i+1))
			++i;
		if (i==0)
			return base;
		else
        { byte[] ret = new byte[base.length-i];
          System.arraycopy( base, i, ret, 0, base.length-i );
		  return ret; }
		}

	/** 
	 * Convert a byte array to a BigInteger
	 *
	 * @param bytes The byte array to convert.
	 * @return A BigInteger value.
	 */
	public static BigInteger AttributeToBigInteger( byte[] bytes )
		{
		if (bytes[0] < 0) // high bit is set
			{ byte[] makeNumberPositive = new byte[bytes.length+1];
			  makeNumberPositive[0] = 0;
			  System.arraycopy(bytes, 0, makeNumberPositive, 1, bytes.length);
			  return new BigInteger(makeNumberPositive); }
		else
			return new BigInteger(bytes);
		}

  /**
   * <p>
   * Inject a private key into the HSM by using a temporary wrapping key.
   * </p>
   *
   * @param key A private key with a PKCS#8 encoding.
   * 
   * @return A LunaKey containing the key.
   */
	public static PrivateKey InjectPrivateKey( PrivateKey key )
		throws InvalidKeyException
		{ 
		// PKCS#8 only
		if ( key.getFormat().equalsIgnoreCase("PKCS#8") ||
		   key.getFormat().equalsIgnoreCase("PKCS8") )
		   ;
		else
			throw new InvalidKeyException("InjectPrivateKey: unsupported format " + key.getFormat());
		
		if (usesUnsupportedECCurve(key))
		    throw new InvalidKeyException("InjectPrivateKey: unsupported curve");
		
		byte[] pkcs8 = key.getEncoded();
		if (key instanceof ECPrivateKey &&
		    ((ECPrivateKey)key).getParams().getCurve().getField()
		            instanceof ECFieldF2m)
		    LunaECUtils.transcodeChar2Encoding(pkcs8);
		
		return wrapAndInject(pkcs8, GetKeyType(key.getAlgorithm()));
		}

    /**
     * <p>
     * Inject a private key into the HSM by using a temporary wrapping key.
     * </p>
     *
     * @param pkcs8Encoding A PKCS#8 encoded key.
     * @param algorithm The key type of the key.
     * 
     * @return A LunaKey containing the key.
     */
	public static PrivateKey InjectPrivateKey( byte[] pkcs8Encoding, long algorithm ) 
		throws InvalidKeyException
		{ 
		return wrapAndInject(pkcs8Encoding, algorithm);
		}	       

	private static boolean usesUnsupportedECCurve(PrivateKey key)
	    {
        if (! (key instanceof ECPrivateKey))
            return false; // does not use a curve...
        
	    if ( LunaNamedCurve.getNamedCurve(((ECPrivateKey)key).getParams())
	            == null )
	        return true;
	    else
	        return false;
	    }
	
	private static PrivateKey wrapAndInject( byte[] pkcs8, long algorithm)
	        throws InvalidKeyException
	    {
	    int wrapK = -1;
	    int keyHandle = -1;
	    int wrappedBlobLength;
	    byte[] wrappedBlob;
	    byte[] iv = { 8, '1', '2', '3', '4', '5', '6', '7', '8' };
	    LunaSession sess;
	     
	    // step 1: generate secret key 
	    wrapK = getWrappingKey();
	    if (wrapK <= 0)
            throw new InvalidKeyException("InjectPrivateKey: unable to generate wrapping key.");
	     
	    try {
	    // step 2: encrypt
        // pkcs8.length + 1, padded to the next 8-byte boundary, is more than enough room.
        wrappedBlobLength = (pkcs8.length + 8) & ~7;
        wrappedBlob = new byte[wrappedBlobLength];
        if (!wrapKey(pkcs8, wrappedBlob, iv, wrapK))
            throw new InvalidKeyException("InjectPrivateKey: unable to encrypt key.");
	    
	    // step 3: decrypt
        // go to any session, it doesn't matter... 
	    keyHandle = unwrapKey(wrappedBlob, iv, algorithm, wrapK);
	    if (keyHandle <= 0)
            throw new InvalidKeyException("InjectPrivateKey: unable to unwrap key.");
	        
	    } finally {
	    // step 4: clean up
	    sess = LunaSession.GetNewInstance();
	    lapi.DeleteKey( sess.GetSessionHandle(), wrapK );
	    sess.Free();
	    }
	    
	    PrivateKey ret = null;
        if (algorithm == LunaTokenConstants.CKK_RSA)
             ret = new LunaPrivateKeyRsa(keyHandle);
         else if (algorithm == LunaTokenConstants.CKK_DSA)
             ret = new LunaPrivateKeyDsa(keyHandle);
         else if (algorithm == LunaTokenConstants.CKK_DH)
             ret = new LunaPrivateKeyDh(keyHandle);
         else if (algorithm == LunaTokenConstants.CKK_EC ||
                  algorithm == LunaTokenConstants.CKK_ECDSA)
             ret = new LunaPrivateKeyECDsa14(keyHandle);
         else throw new InvalidKeyException("LunaKey.InjectPrivateKey: invalid algorithm " + algorithm);
        return ret;
	    }

    static int getWrappingKey()
        {
        int wrMechId = 305;
        int wrapK = -1;
        LunaSession sess = null;

        for (int count=0; count<500; ++count)
            { try {
                  sess = LunaSession.GetNewInstance();
                  wrapK = lapi.GenerateSecretKey( sess.GetSessionHandle(), 24, wrMechId,
                        LunaTokenManager.getInstance().SecretKeysAreExtractable());
                  if (wrapK != -1)
                      return wrapK;
                  }
               catch (LunaCryptokiException e)
                  { if ( (e.GetCKRValue() == 0x30) ||    // CKR_DEVICE_ERROR
                         (e.GetCKRValue() == 0xb3) )     // CKR_SESSION_HANDLE_INVALID
                        ; // try this operation again, HSM was taken offline ...
                    else throw new LunaException("Secret key generation failed", e); }   
               finally
                   { sess.Free(); }
               }
       return wrapK;
       }

   static boolean wrapKey( byte[] pkcs8, byte[] wrappedBlob, byte[] iv, int wrapK )
       {
       LunaSession sess = null;

       for (int count=0; count<500; ++count)
           { try {
                 sess = LunaSession.GetNewInstance();
                 lapi.CipherInit( 
                         1, // encrypt
                         sess.GetSessionHandle(),
                         LunaTokenConstants.CKM_DES3_CBC_PAD, 
                         wrapK, iv );
                 lapi.Cipher( 1, // encrypt
                         sess.GetSessionHandle(), 
                         pkcs8,
                         0,
                         pkcs8.length, 
                         wrappedBlob,
                         0 ); 
                 return true;
                 }
             catch (LunaCryptokiException e)
                 { if ( (e.GetCKRValue() == 0x30) ||    // CKR_DEVICE_ERROR
                        (e.GetCKRValue() == 0xb3) )     // CKR_SESSION_HANDLE_INVALID
                       ; // try this operation again, HSM was taken offline ...
                   else throw new LunaException("Encrypting key failed", e); }   
              finally
                  { sess.Free(); }
              }
      return false;
      }

  private static int unwrapKey( byte[] wrappedBlob, byte[] iv, long keyType, int wrapK )
      {
      LunaSession sess = null;
      int keyHandle = -1;

      for (int count=0; count<500; ++count)
          { try {
                sess = LunaSession.GetNewInstance();
                keyHandle = lapi.UnwrapKey( sess.GetSessionHandle(), 
                        wrapK, 
                        LunaTokenConstants.CKM_DES3_CBC_PAD, iv, wrappedBlob, 
                        keyType, LunaTokenConstants.CKO_PRIVATE_KEY );
                if (keyHandle != -1)
                    return keyHandle;
                }
            catch (LunaCryptokiException e)
                { if ( (e.GetCKRValue() == 0x30) ||    // CKR_DEVICE_ERROR
                       (e.GetCKRValue() == 0xb3) )     // CKR_SESSION_HANDLE_INVALID
                      break; // give up, HSM was taken offline ...
                  else throw new LunaException("Unwrapping key failed", e); }   
             finally
                 { sess.Free(); }
             }
     return keyHandle;
     }
	
	}
