package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnDecodingException;
import com.bribeto.crypto.X509.AsnPrivateKeyInfo;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * LunaKeyFactoryEC is the implementation of the Elliptic Curve
 * key factory for the Luna JCA provider.  The EC key
 * factory is not exported directly, instead it is used through the main KeyFactory 
 * class.
 *
 * @see java.security.KeyFactory
 */
public class LunaKeyFactoryEC extends KeyFactorySpi
	{
	/**
	 * Generates a private key object from the provided key specification
	 * (key material). 
	 *
	 * @param keySpec The specification (key material) of the private key.
	 *
	 * @exception InvalidKeySpecException if the given key specification
	 * is inappropriate for this key factory to produce a private key.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	throws InvalidKeySpecException
		{ PrivateKey ret;
		  if ( keySpec instanceof PKCS8EncodedKeySpec )
			{ byte[] encoded = 
			((PKCS8EncodedKeySpec) keySpec).getEncoded();
			AsnPrivateKeyInfo asnKey = 
			new AsnPrivateKeyInfo(encoded);
			ret = asnKey.GetKey(); }
		  else 
		    throw new InvalidKeySpecException("Invalid key spec: "
		       + keySpec.getClass());
		  return ret;
		}

	/**
	 * Generates a public key object from the provided key specification
	 * (key material). 
	 *
	 * @param keySpec The specification (key material) of the public key.
	 *
	 * @exception InvalidKeySpecException if the given key specification
	 * is inappropriate for this key factory to produce a public key.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
	throws InvalidKeySpecException
		{ PublicKey ret;
		  if (keySpec instanceof X509EncodedKeySpec)
		  	{
				try {
					byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();
					final AsnSubjectPublicKeyInfo asnKey = new AsnSubjectPublicKeyInfo(encoded);
					ret = asnKey.GetKey(); }
				catch (AsnDecodingException e)
					{ throw new InvalidKeySpecException("Could not decode public key spec", e); }
			} // if spec instanceof X509KeySpec
		else if (keySpec instanceof ECPublicKeySpec)
			{ ECPublicKeySpec ecSpec = (ECPublicKeySpec) keySpec;
              ret = new LunaPublicKeyECDsa14( ecSpec.getW(), ecSpec.getParams() ); }
		else
		    throw new InvalidKeySpecException("Invalid key spec: "
		        + keySpec);
		return ret;
		}

	/**
	 * Returns a specification (key material) of the given key object. 
	 *
	 * @param key The key.
	 * @param spec the specification class in which the key
	 * material is to be returned.
	 *
	 * @return The underlying key specification (key material)
	 * in an instance of the requested specification class.
	 *
	 * @exception InvalidKeySpecException if the requested key specification
	 * is inappropriate for the given key.
	 */
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec) throws InvalidKeySpecException
		{ Object ret = null;
		  if ( key instanceof LunaPublicKeyECDsa14 )
			{ if ( spec.isAssignableFrom(X509EncodedKeySpec.class) )
				ret = new X509EncodedKeySpec( key.getEncoded() );
			  else
				throw new InvalidKeySpecException("Invalid key spec: " + spec);
			}
		  else
		    throw new InvalidKeySpecException("Invalid key spec: " + spec);
		  return spec.cast(ret);
		}

	/**
	 * Translates a key object, whose provider may be unknown or potentially
	 * untrusted, into a corresponding key object of this key factory. 
	 *
	 * @param key The key whose provider is unknown or untrusted.
	 *
	 * @return The translated key.
	 *
	 * @exception InvalidKeyException if the given key cannot be processed
	 * by this key factory.
	 */
	protected Key engineTranslateKey(Key key)
	throws InvalidKeyException
		{ Key ret;
             if (key instanceof LunaPublicKeyECDsa14)
                 return key;
             else if (key instanceof LunaPrivateKeyECDsa14)
                 return key;
            else if ( key instanceof ECPublicKey )
			{ ECPublicKey ecKey = (ECPublicKey) key;
              ret = new LunaPublicKeyECDsa14( ecKey.getW(), ecKey.getParams() ); }
		  else if ( key instanceof ECPrivateKey )
		      ret = LunaKey.InjectPrivateKey((ECPrivateKey) key);
		  else
		    throw new InvalidKeyException("Key " + key.getClass() + " is not supported");
		  return ret;
		}
	}
