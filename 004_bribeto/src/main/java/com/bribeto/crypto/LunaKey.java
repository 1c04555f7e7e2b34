package com.bribeto.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.interfaces.DHPrivateKey;

/**
 * Base class for the different types of keys supported by this library,
 * such as LunaPublicKeyDsa, LunaPublicKeyRsa, LunaPublicKeyDh,
 * LunaPrivateKeyDsa, LunaPrivateKeyRsa, LunaPrivateKeyDh and LunaSecretKey.
 */

public
class LunaKey implements Key {

	/**
	 * Backing token object; every handle, attribute, alias and persistence call goes through it.
	 */
	protected LunaTokenObject mObject;

	/**
	 * Class and type are read from the token once, by a constructor or Initialize, and cached;
	 * GetKeyClass and getAlgorithm use only these cached values.
	 */
	protected long mKeyClass;
	protected long mKeyType;

	static final long serialVersionUID = 0L;

	/**
	 * Only drops the reference. DestroyObject is not called here, so deleting the key from the
	 * token is left to DestroyKey.
	 */
	protected void finalize()
		throws Throwable
		{
		try
		{
		mObject = null;
		}
		finally
		{
		super.finalize();
		}
		}

	/**
	 * Default constructor; class and type stay unset (-1).
	 */
	public LunaKey()
	{
		mObject = new LunaTokenObject();
		mKeyClass = -1;
		mKeyType = -1;
	}

	/**
	 * Creates a key for an existing PKCS #11 key object.
	 *
	 * @param keyHandle The opaque handle to a PKCS #11 key object.
	 */
	public LunaKey(int keyHandle)
	{
		mObject = new LunaTokenObject(keyHandle);
		// The returned array holds the class at index 0 and the type at index 1; every constructor
		// and lookup reads it this way.
		long classAndType[] = mObject.GetClassAndType();
		mKeyClass = classAndType[0];
		mKeyType = classAndType[1];
	}
	
	/**
	 * Creates a key for an existing token object.
	 *
	 * @param tokenObject The token object backing this key.
	 */
	public LunaKey(LunaTokenObject tokenObject)
	{
		mObject = tokenObject;
		long classAndType[] = mObject.GetClassAndType();
		mKeyClass = classAndType[0];
		mKeyType = classAndType[1];
	}

	/**
	 * Initializes the key from the PKCS #11 object with the given handle,
	 * reading its class and type.
	 *
	 * @param keyHandle The handle to the underlying PKCS #11 key object.
	 */
	protected void Initialize(int keyHandle)
	{
		mObject = new LunaTokenObject(keyHandle);
		long classAndType[] = mObject.GetClassAndType();
		mKeyClass = classAndType[0];
		mKeyType = classAndType[1];
	}

	/**
	 * Returns the PKCS#11 key handle of this key.
	 */
	public int GetKeyHandle()
	{
		// -1 marks a key with no token object behind it; callers get a LunaException instead of
		// -1.
		if(mObject.GetHandle() != -1)
		{
			return(mObject.GetHandle());
		}
		else
		{
			throw new LunaException("Key invalid: uninitialized.");
		}
	}
	
	public byte [] GetFingerprint()
	{
		return mObject.GetFingerprint();
	}

	/**
	 * The PKCS #11 defined object class.
	 * @return CKO_PRIVATE_KEY, CKO_PUBLIC_KEY, or CKO_SECRET_KEY
	 */
	public long GetKeyClass()
	{
		return(mKeyClass);
	}

	/**
	 * Returns LunaKey in string form (for debugging)
	 */
	public String toString()
	{
		return "LunaKey: handle=" + mObject.GetHandle() +
			", class=" + mKeyClass +
			", type=" + mKeyType;
	}

	/**
	 * Makes the object persistent in Luna, and sets its alias.
	 *
	 * @param alias The string alias to use as the key's name
	 */
	public void MakePersistent(String alias)
	{
		mObject.MakePersistent(alias);
	}

	/**
	 * Returns the date when the object was made persistent.
	 *
	 * @return The date when MakePersistent was called on this object.
	 */
	public Date GetDateMadePersistent()
	{
		return mObject.GetDateMadePersistent();
	}

	/**
	 * Attempts to locate the LunaKey object with handle identified by alias.
	 * Returns null if a key with the alias cannot be found.
	 *
	 * @param alias The string alias associated with this key.
	 * @return The LunaKey found.
	 */
	public static LunaKey LocateKeyByAlias(String alias)
	{
		LunaTokenObject foundObject = null;
		try
		{
		// A KeyStoreException from the lookup is treated like a missing alias, so callers see null
		// rather than an exception.
		foundObject = LunaTokenObject.LocateObjectByAlias(alias);
		}
		catch (KeyStoreException e)
		{
		foundObject = null;
		}

		if (foundObject == null)
		{
			return null;
		}

		// Secret keys of any type become LunaSecretKey. Public and private keys are wrapped only
		// for RSA, DSA and DH. Any other class or type yields null, the same as a missing alias.
		long classAndType[] = foundObject.GetClassAndType();
		long foundClass = classAndType[0];
		long foundType = classAndType[1];
		
		if (foundClass == Universal.CKO_SECRET_KEY)
		{
			return new LunaSecretKey(foundObject);
		}
		else if (foundClass == Universal.CKO_PRIVATE_KEY)
		{
			if (foundType == Universal.CKK_RSA)
			{
			    return new LunaPrivateKeyRsa(foundObject);
			}
			else if (foundType == Universal.CKK_DSA)
			{
			    return new LunaPrivateKeyDsa(foundObject);
			}
			else if (foundType == Universal.CKK_DH)
			{
			    return new LunaPrivateKeyDh(foundObject);
			}
			else
			{
				return null;
			}
		}
		else if (foundClass == Universal.CKO_PUBLIC_KEY)
		{
			if (foundType == Universal.CKK_RSA)
			{
			    return new LunaPublicKeyRsa(foundObject);
			}
			else if (foundType == Universal.CKK_DSA)
			{
			    return new LunaPublicKeyDsa(foundObject);
			}
			else if (foundType == Universal.CKK_DH)
			{
			    return new LunaPublicKeyDh(foundObject);
			}
			else
			{
				return null;
			}
		}
		else
		{
			// Not recognized
			return null;
		}
	}

	/**
	 * Attempts to locate the LunaKey object with handle equal to arg.
	 * Returns null if a key with the handle cannot be found.
	 *
	 * @param keyHandle The Luna key handle to use.
	 * @return The LunaKey found, or null if none
	 */
	public static LunaKey LocateKeyByHandle(int keyHandle)
	{
		LunaTokenObject foundObject = new LunaTokenObject(keyHandle);

		if (foundObject == null)
		{
			return null;
		}

		// Same class and type dispatch as LocateKeyByAlias; keep the two in step when adding key
		// types.
		long classAndType[] = foundObject.GetClassAndType();
		long foundClass = classAndType[0];
		long foundType = classAndType[1];
		
		if (foundClass == Universal.CKO_SECRET_KEY)
		{
			return new LunaSecretKey(foundObject);
		}
		else if (foundClass == Universal.CKO_PRIVATE_KEY)
		{
			if (foundType == Universal.CKK_RSA)
			{
			    return new LunaPrivateKeyRsa(foundObject);
			}
			else if (foundType == Universal.CKK_DSA)
			{
			    return new LunaPrivateKeyDsa(foundObject);
			}
			else if (foundType == Universal.CKK_DH)
			{
			    return new LunaPrivateKeyDh(foundObject);
			}
			else
			{
				return null;
			}
		}
		else if (foundClass == Universal.CKO_PUBLIC_KEY)
		{
			if (foundType == Universal.CKK_RSA)
			{
			    return new LunaPublicKeyRsa(foundObject);
			}
			else if (foundType == Universal.CKK_DSA)
			{
			    return new LunaPublicKeyDsa(foundObject);
			}
			else if (foundType == Universal.CKK_DH)
			{
			    return new LunaPublicKeyDh(foundObject);
			}
			else
			{
				return null;
			}
		}
		else
		{
			// Not recognized
			return null;
		}
	}

	/**
	 * Deletes the key from the token on which it is stored.
	 */
	public void DestroyKey()
	{
		mObject.DestroyObject();
	}

	/**
	 * Returns the name of the key's algorithm.
	 *
	 * @return The string name of the algorithm, with case as in jdk.
	 */
	public String getAlgorithm()
	{
		// DES2 and DES3 both report "DESede", and GetKeyType maps that name back to CKK_DES3 only.
		// Unrecognised types give "Unknown" rather than an exception.
		if (mKeyType == Universal.CKK_RSA)
		{
			return "RSA";
		}
		else if (mKeyType == Universal.CKK_DSA )
		{
			return "DSA";
		}
		else if (mKeyType == Universal.CKK_DH )
		{
			return "DiffieHellman";
		}
		else if (mKeyType == Universal.CKK_DES)
		{
			return "DES";
		}

		else if (mKeyType == Universal.CKK_DES2 ||
				mKeyType == Universal.CKK_DES3)
		{
			return "DESede";
		}
		else if (mKeyType == Universal.CKK_RC2 )
		{
			return "RC2";
		}
		else if (mKeyType == Universal.CKK_RC4 )
		{
			return "RC4";
		}
		else if (mKeyType == Universal.CKK_RC5)
		{
			return "RC5";
		}
		else if (mKeyType == Universal.CKK_AES )
		{
			return "AES";
		}
		else if (mKeyType == Universal.CKK_GENERIC_SECRET )
		{
			return "GenericSecret";
		}
		return "Unknown";
	}

	/**
	 * Returns the key type based on jdk naming conventions.
	 *
	 * @param keyAlgorithm The jdk name of the algorithm
	 * @return The PKCS #11 key type constant
	 */
	static public long GetKeyType(String keyAlgorithm)
		throws ProviderException
	{
		// Matching ignores case, so "RSA" and "rsa" are the same. Both HMAC names give
		// CKK_GENERIC_SECRET, and "des2" selects CKK_DES2. A null name throws
		// NullPointerException; an unknown name throws ProviderException.
		if (keyAlgorithm.compareToIgnoreCase("rsa") == 0)
		{
			return Universal.CKK_RSA;
		}
		else if (keyAlgorithm.compareToIgnoreCase("dsa") == 0 )
		{
			return Universal.CKK_DSA;
		}
		else if (keyAlgorithm.compareToIgnoreCase("diffieHellman") == 0 ||
				keyAlgorithm.compareToIgnoreCase("dh") == 0 )
		{
			return Universal.CKK_DH;
		}
		else if (keyAlgorithm.compareToIgnoreCase("des") == 0 )
		{
			return Universal.CKK_DES;
		}
		else if (keyAlgorithm.compareToIgnoreCase("des2") == 0 )
		{
			return Universal.CKK_DES2;
		}
		else if (keyAlgorithm.compareToIgnoreCase("desede") == 0 )
		{
			return Universal.CKK_DES3;
		}
		else if (keyAlgorithm.compareToIgnoreCase("rc2") == 0 )
		{
			return Universal.CKK_RC2;
		}
		else if (keyAlgorithm.compareToIgnoreCase("rc4") == 0 )
		{
			return Universal.CKK_RC4;
		}
		else if (keyAlgorithm.compareToIgnoreCase("rc5") == 0 )
		{
			return Universal.CKK_RC5;
		}
		else if (keyAlgorithm.compareToIgnoreCase("aes") == 0 )
		{
			return Universal.CKK_AES;
		}
		else if (keyAlgorithm.compareToIgnoreCase("hmacSha1") == 0 )
		{
			return Universal.CKK_GENERIC_SECRET;
		}
		else if (keyAlgorithm.compareToIgnoreCase("hmacMd5") == 0 )
		{
			return Universal.CKK_GENERIC_SECRET;
		}
		else
		{
			throw new ProviderException("key algorithm '"+keyAlgorithm+"' unknown.");
		}
	}

	/**
	 * Returns the name of the format these keys are maintained in.
	 * @return The string "proprietary" (because Luna keys cannot
	 * be exported in their native form).
	 */
	public String getFormat()
	{
		return "proprietary";
	}

	/**
	 * Returns an encoding of the key handle: the handle's decimal
	 * digits copied into an array of at least 8 bytes starting at offset 4.
	 * The handle is only meaningful on the token that created it.
	 */
	public byte[] getEncoded()
	{
		// Example: handle 1234 puts the character bytes of "1234" in positions 4 to 7, with
		// positions 0 to 3 zero; a longer handle makes the array longer.
		byte[] srcBytes = Integer.toString(mObject.GetHandle()).getBytes();
		byte[] destBytes = new byte[4 + Math.max(4, srcBytes.length)];
		for(int i = 0; i < destBytes.length;++i)
		{
			destBytes[i] = 0;
		}

		System.arraycopy(srcBytes, 0, destBytes, 4, srcBytes.length);
		return destBytes;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Any Key whose encoding matches counts as equal, so two objects for the same handle are
		// equal whatever their class or type.
		if(obj instanceof Key)
		{
			Key otherKey = (Key)obj;
			return MessageDigest.isEqual(getEncoded(), otherKey.getEncoded());
		}
		return false;
		}

	public int hashCode()
	{
		return Arrays.hashCode(getEncoded());
	}

	/**
	 * Returns the alias associated with the key.
	 *
	 * @return The string alias of the key.
	 */
	public String GetAlias()
	{
		return mObject.GetAlias();
	}

	/**
	 * True if the object is persistent (many keys are transient by default).
	 * @return True if the object is a persistent object (token object)
	 */
	public boolean IsKeyPersistent()
	{
		return mObject.IsObjectPersistent();
	}

	/**
	 * Returns the unsigned big-endian bytes used for PKCS #11 attributes. toByteArray adds a zero
	 * sign byte when the top bit is set, and that byte is stripped here. Example: 255 gives {0x00,
	 * 0xFF} from toByteArray and {0xFF} here.
	 */
	public static byte[] BigIntegerToAttribute(BigInteger bigInt)
	{
		byte []bigByteArray = bigInt.toByteArray();
		// Strip leading zero bytes, keeping at least one byte
		int leading0Count  = 0;
		while (bigByteArray[leading0Count] == 0)
		{
			// Stop before the last byte, so zero keeps its single 0x00 byte.
			if (bigByteArray.length > ( leading0Count+1 ))
    			{
				++leading0Count;
			}
			else
			{
				break;
			}
		}
		if (leading0Count == 0)
		{
			return bigByteArray;
		}
		else
		{
			byte [] slimBigByteArray =
				new byte [ bigByteArray.length - leading0Count ] ;
			System.arraycopy (
				bigByteArray,
				leading0Count,
				slimBigByteArray,
				0,
				bigByteArray.length - leading0Count
			);
			return slimBigByteArray;
		}
	}

	/**
	 * Reverses BigIntegerToAttribute. Token bytes are unsigned, so a set top bit must not make the
	 * value negative. Example: {0xFF} becomes 255, not -1. The array must hold at least one byte.
	 */
	public static BigInteger AttributeToBigInteger(byte[] bigByteArray)
	{
		if (bigByteArray[0] < 0)
		{
			// Prepend a zero byte so the value is read as positive
			byte[] newbigByteArray = new byte[bigByteArray.length+1];
			newbigByteArray[0] = 0;
			System.arraycopy(bigByteArray, 0, newbigByteArray, 1, bigByteArray.length);
			return new BigInteger(newbigByteArray);
		}
		else
		{
			return new BigInteger(bigByteArray);
		}
	}

	/**
	 * Imports a PKCS#8 encoded private key into the token:
	 * (1) generate a wrapping key on the token.
	 * (2) encrypt the padded key with it on the token.
	 * (3) unwrap the encrypted key on the token.
	 * (4) remove the wrapping key from the token.
	 */
	public static PrivateKey InjectPrivateKey(PrivateKey privateKey)
		throws InvalidKeyException, ProviderException
	{
		// Only PKCS#8 encodings are accepted, in either spelling and any case, because the encoded
		// bytes are what gets wrapped.
		if (!privateKey.getFormat().equalsIgnoreCase("PKCS#8") &&
			!privateKey.getFormat().equalsIgnoreCase("PKCS8"))
		{
			throw new InvalidKeyException("InjectPrivateKey.Unsupported format");
		}

		// Acquire the Luna API manager
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		// (1) generate a 24 byte triple DES wrapping key on the token
		int wrappingKeyHandle = -1;
		// Each attempt below opens a new session and frees it afterwards. The counter goes up once
		// per attempt, up to 1000 attempts.
		int failureCount = 0;

		do
		{
			failureCount++;
			LunaSession keyFabricSession = LunaSession.GetNewInstance();
			try
			{
				wrappingKeyHandle = lunaAPI.GenerateSecretKey(
					keyFabricSession.GetSessionHandle(),
					24,
					305L, // CKM_DES3_KEY_GEN
					LunaTokenManager.getInstance().SecretKeysAreExtractable());
			}
			catch (LunaCryptokiException cryptoki)
			{
					// Return values 48 and 179 are retried silently. Any other cryptoki error is
					// printed and then also retried.
					if (cryptoki.GetCKRValue() != 48 &&
					cryptoki.GetCKRValue() != 179) 
					{
						cryptoki.printStackTrace();
					}
			}
			keyFabricSession.Free();
		} while (failureCount < 1000 && wrappingKeyHandle == -1);
		// Throws only when no attempt succeeded.
		if (wrappingKeyHandle == -1)
		{
			throw new InvalidKeyException("InjectPrivateKey.Unable to generate wrapping key.");
		}
		
		int unwrappedKeyHandle = -1; 
		try
		{
		// (2) encrypt the key on the token.
		byte [] encodedPrivateKey = privateKey.getEncoded();
		// PAD to a multiple of eight bytes
		// add eight bytes and mask off to get an
		// even multiple of eight
		byte [] tempPrivateKey = new byte[(encodedPrivateKey.length + 8) & 0xFFFFFFF8];
		System.arraycopy(encodedPrivateKey,0,tempPrivateKey,0,encodedPrivateKey.length);
		// The pad value equals the pad length, 1 to 8. Example: 100 bytes round to (100 + 8) & ~7
		// = 104, so four bytes of 4 are added. 96 bytes get a full block of eight 8s, so there is
		// always at least one pad byte.
		byte padByte = (byte)(tempPrivateKey.length - encodedPrivateKey.length);
		for(int i = 0; i < padByte;++i)
		{
			tempPrivateKey[i+encodedPrivateKey.length] = padByte;
		}
		encodedPrivateKey = tempPrivateKey;
		// CBC without padding gives ciphertext the same length as the padded input.
		byte [] encryptedPrivateKey = new byte[encodedPrivateKey.length];
		// Fixed IV, used for both the encryption and the unwrap
		byte iv[] = {8, 49, 50, 51, 52, 53, 54, 55, 56};
		failureCount = 0;
		boolean encryptWorked = false;
		do
		{
			failureCount++;
			LunaSession wrapSession = LunaSession.GetNewInstance();
			try
			{
				// CipherInit and Cipher must run in the same session, because the operation state
				// belongs to that session.
				lunaAPI.CipherInit(
					1,
					wrapSession.GetSessionHandle(),
					307L, // CKM_DES3_CBC
					wrappingKeyHandle,
					iv);
	
				lunaAPI.Cipher(
					1,
					wrapSession.GetSessionHandle(),
					encodedPrivateKey,
					0,
					encodedPrivateKey.length,
					encryptedPrivateKey,
					0);
				encryptWorked = true;
			}
			catch (LunaCryptokiException cryptoki)
			{
				if (cryptoki.GetCKRValue() != 48 &&
				cryptoki.GetCKRValue() != 179) 
				{
						cryptoki.printStackTrace();
				}
			}
			wrapSession.Free();
		} while (failureCount < 1000 && !encryptWorked);
		if (!encryptWorked)
		{
			throw new InvalidKeyException("InjectPrivateKey.Unable to encrypt key.");
		}

		// (3) unwrap the key on the token
		failureCount = 0;
		do
		{
			failureCount++;
			LunaSession unwrapSession = LunaSession.GetNewInstance();
			try
			{
				// The key type comes from the input key's algorithm name; GetKeyType throws
				// ProviderException for names it does not know.
				unwrappedKeyHandle = lunaAPI.UnwrapKey(
					unwrapSession.GetSessionHandle(),
					wrappingKeyHandle,
					307L, // CKM_DES3_CBC
					iv,
					encryptedPrivateKey,
					GetKeyType(privateKey.getAlgorithm()),
					Universal.CKO_PRIVATE_KEY);
			}
			catch (LunaCryptokiException cryptoki)
			{
				if (cryptoki.GetCKRValue() != 48 &&
				cryptoki.GetCKRValue() != 179) 
				{
						cryptoki.printStackTrace();
				}
			}
			finally
			{
				unwrapSession.Free();
			}
		} while (failureCount < 1000 && unwrappedKeyHandle == -1);
		if (unwrappedKeyHandle == -1)
		{
			throw new InvalidKeyException("InjectPrivateKey.Unable to unwrap key.");
		}
		}
		finally
		{
		// (4) remove the wrapping key
		if (wrappingKeyHandle > -1)
		{
			// Reached whether or not the encryption and unwrap succeeded; the wrapping key is not
			// needed once they are over.
			LunaSession wrapDestroySession = LunaSession.GetNewInstance();
			lunaAPI.DeleteKey(wrapDestroySession.GetSessionHandle(),wrappingKeyHandle);
			wrapDestroySession.Free();
		}
		}

		PrivateKey lunaPrivateKey = null;

		// The returned wrapper follows the interface the input key implements, not the algorithm
		// name used for the unwrap.
		if(privateKey instanceof RSAPrivateKey)
		{
			lunaPrivateKey = new LunaPrivateKeyRsa(unwrappedKeyHandle);
		}
		else if(privateKey instanceof DSAPrivateKey)
		{
			lunaPrivateKey = new LunaPrivateKeyDsa(unwrappedKeyHandle);
		}
		else if(privateKey instanceof DHPrivateKey)
		{
			lunaPrivateKey = new LunaPrivateKeyDh(unwrappedKeyHandle);
		}
		else
		{
			throw new InvalidKeyException("LunaSignature.InjectPrivateKey invalid private key type.");
		}

		return lunaPrivateKey;
	}
}
