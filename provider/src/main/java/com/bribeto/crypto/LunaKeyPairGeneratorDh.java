package com.bribeto.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements the DH key-pair generating algorithm.
 * The DH key-pair generator is not exported directly, instead
 * a KeyPairGenerator claiming to generate DH key-pairs will generate
 * them using this code.
 *
 */
public class LunaKeyPairGeneratorDh extends KeyPairGeneratorSpi
	{

	private DHParameterSpec mDHParameterSpec;

	/**
	 * Initializes the key pair generator with a DH parameter set.
	 *
	 * @param params the parameter set used to generate the keys.
	 * @param random the source of randomness for the generator.
	 *
	 * @exception InvalidAlgorithmParameterException if <code>params</code>
	 * is inappropriate for this key pair generator.
	 */
	public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
	throws InvalidAlgorithmParameterException
		{
          if (params instanceof DHParameterSpec )
              { 
              if (((DHParameterSpec) params).getG() == null || ((DHParameterSpec) params).getP() == null)
                  throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDh: Incomplete spec");
              
              mDHParameterSpec = (DHParameterSpec) params;
              } // if instanceof DHParameterSpec 
          else
              throw new InvalidAlgorithmParameterException("LunaKeyPairGeneratorDh: Bad params");
		}

	/**
	 * Not supported; always throws.
	 *
	 * @param keysize the keysize.
	 * @param random the source of randomness.
	 */
	public void initialize(int keysize, java.security.SecureRandom random)
		throws InvalidParameterException
		{
		throw new InvalidParameterException("LunaKeyPairGeneratorDh: Unsupported initialize method");
		}


	/**
	 * Generates a keypair --> does not modify global variables.
	 *
	 * <p>The generator must have been initialized with a parameter set.
	 *
	 * @return the KeyPair object holding the key material.
	 *
	 * @exception ProviderException if the generator hasn't been initialized
	 * or the JCP crypto token cannot be accessed.
	 */
	public KeyPair generateKeyPair() throws ProviderException
		{ LunaAPI api = LunaTokenManager.getInstance().GetLunaAPI();
		  LunaSession session = LunaSession.GetNewInstance();
          int[] keyHandles;
          int bitSize;
          
          try {
            if (mDHParameterSpec == null)
              throw new LunaException("LunaKeyPairGeneratorDh: Generator hasn't been initialized.");
          
            byte[] p = LunaKey.BigIntegerToAttribute(mDHParameterSpec.getP());
            byte[] g = LunaKey.BigIntegerToAttribute(mDHParameterSpec.getG());
            bitSize = mDHParameterSpec.getL();
            if (bitSize == 0)
                bitSize = mDHParameterSpec.getP().bitLength();
		    keyHandles = api.GenerateDhKeyPair( session.GetSessionHandle(),
		                                        p, g, bitSize );
          } finally {
		    session.Free();
          }
		  LunaTokenObject.UnTrash(keyHandles[0]);
		  LunaTokenObject.UnTrash(keyHandles[1]);
		  LunaPublicKeyDh publicKey = new LunaPublicKeyDh( keyHandles[ 0 ] );
		  LunaPrivateKeyDh privateKey = new LunaPrivateKeyDh( keyHandles[ 1 ] );
		  return new KeyPair( publicKey, privateKey );
		}
	}
