/*
 * Registers, as a JCA security provider, a map from algorithm names to implementation class names.
 * The constructor fills two public static tables: it builds the smaller one first, copies it into
 * the larger one, adds further entries there, and finally puts only the larger table into the
 * provider itself. Digest entries load their class through loadClass while the constructor runs,
 * so a missing digest class stops construction. Every other entry is a plain class-name string
 * that the JCA framework resolves only when that service is requested. The getters return fixed
 * name, info and version values.
 */
package com.bribeto.crypto;

import java.security.Provider;
import java.util.Hashtable;

/**
* 
* Provider class for JCA hooks to LunaToken
*
* This is an implementation specific JCA Provider Class that <BR>
* is hooking up all calls to JCA functions to the LunaToken <BR>
*
* @see     Provider
*/
public class LunaJCAProvider extends Provider
{

	/**
	 * Provider is Serializable, so the UID is pinned to a fixed value.
	 */
	static final long serialVersionUID = 0L;
	/**
	 * This is a superset of HASHTABLE_NON_FIPS_DISALLOWED, and it is the table the constructor
	 * installs into the provider. It is static and filled by each constructor call, but repeated
	 * puts of the same keys replace values, so the table does not grow across instances.
	 */
	public static  Hashtable HASHTABLE_NON_FIPS_ALLOWED = new Hashtable();
	/**
	 * This holds only the entries shared by both tables. It is public and static, so other code
	 * can read it, but the provider itself never registers it directly.
	 */
	public static  Hashtable HASHTABLE_NON_FIPS_DISALLOWED = new Hashtable();
	
	/* lazily loaded digest implementation classes */
	static Class shaClass;
   static Class sha224Class;
   static Class sha256Class;
   static Class sha384Class;
   static Class sha512Class;
   /**
    * Only MessageDigest.MD5 uses this field, so it is set only while the larger table is being
    * filled; the same holds for md2Class below.
    */
   static Class md5Class;
   static Class md2Class;

	/**
	 * Entries must be added in a set order. Everything meant for both tables goes in before the
	 * putAll copy further down, and anything added to HASHTABLE_NON_FIPS_DISALLOWED after that
	 * copy would reach neither the larger table nor the provider.
	 */
	public LunaJCAProvider() {
		// The name and version given here match what getName and getVersion return. getInfo
		// returns a different string from the description passed here.
		super("LunaJCAProvider", 1.0,
			"Chrysalis-ITS's JCA Luna Service Provider");

		/* DISALLOWED ONLY */
		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.Luna",
                    "com.bribeto.crypto.LunaKeyStore");
		
		// Each KeyStore variant is a separate type name, so a caller picks one with
		// KeyStore.getInstance("LunaMP") and the like; they are not aliases of one another.
		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.LunaMP",
                    "com.bribeto.crypto.LunaKeyStoreMP");

		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.Luna1_3",
		            "com.bribeto.crypto.LunaKeyStore1_3");

		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.LunaSIM",
		            "com.bribeto.crypto.LunaKeyStoreSIM");

		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.RSA",
		            "com.bribeto.crypto.LunaKeyPairGeneratorRsa");
		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.RSAX9_31",
		            "com.bribeto.crypto.LunaKeyPairGeneratorRsaX931");
		// An "Alg.Alias." key maps an extra name to a standard name of the same service type. For
		// example, KeyPairGenerator.getInstance("RSA/X9.31") resolves to "RSAX9_31", whose
		// KeyPairGenerator entry names LunaKeyPairGeneratorRsaX931. Each alias target must exist
		// as a real key, or the alias cannot be resolved.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.KeyPairGenerator.RSA/X9.31",
		            "RSAX9_31");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.KeyPairGenerator.RSA/X9_31",
		            "RSAX9_31");					

		HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.DSA",
		            "com.bribeto.crypto.LunaKeyPairGeneratorDsa");
		
		HASHTABLE_NON_FIPS_DISALLOWED.put("AlgorithmParameterGenerator.DSA",
                    "com.bribeto.crypto.LunaAlgorithmParameterGeneratorDSA");

		HASHTABLE_NON_FIPS_DISALLOWED.put("AlgorithmParameters.IV",
                    "com.bribeto.crypto.LunaParametersIv");
		
		HASHTABLE_NON_FIPS_DISALLOWED.put("AlgorithmParameters.OAEP",
                    "com.bribeto.crypto.LunaParametersOAEP");
		HASHTABLE_NON_FIPS_DISALLOWED.put("AlgorithmParameters.PSS",
                    "com.bribeto.crypto.LunaParametersPSS");

		HASHTABLE_NON_FIPS_DISALLOWED.put("AlgorithmParameters.DSA",
                    "com.bribeto.crypto.LunaParametersDSA");

		// Signature names pair a digest with RSA; the digest part must match the hash-specific
		// implementation class named for it.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.RSA",
		            "com.bribeto.crypto.LunaSignatureRSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA1withRSA",
		            "com.bribeto.crypto.LunaSignatureSHA1withRSA");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA224withRSA",
            "com.bribeto.crypto.LunaSignatureSHA224withRSA");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA256withRSA",
            "com.bribeto.crypto.LunaSignatureSHA256withRSA");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA384withRSA",
            "com.bribeto.crypto.LunaSignatureSHA384withRSA");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA512withRSA",
            "com.bribeto.crypto.LunaSignatureSHA512withRSA");

		// All five aliases below resolve to this single SHA1withX9_31RSA entry and so share one
		// implementation class.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA1withX9_31RSA",
		            "com.bribeto.crypto.LunaSignatureSHA1withRSAX9_31");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-1withX9_31RSA",
		            "SHA1withX9_31RSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHAwithX9_31RSA",
		            "SHA1withX9_31RSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-1/RSA/X9.31",
		            "SHA1withX9_31RSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA1/RSA/X9.31",
		            "SHA1withX9_31RSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA/RSA/X9.31",
		            "SHA1withX9_31RSA");

		// As a traced example, Signature.getInstance("SHA-1/RSA/PSS") finds the alias at
		// SHA-1/RSA/PSS, which maps to "SHA1withRSAandMGF1". That name then resolves through this
		// key to LunaSignatureSHA1withRSAandPSS.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA1withRSAandMGF1",
				    			        "com.bribeto.crypto.LunaSignatureSHA1withRSAandPSS");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-1withRSAandMGF1",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHAwithRSAandMGF1",
				    			"SHA1withRSAandMGF1");
		// This alias and the one for the numeric identifier below send the generic PSS name to the
		// SHA-1 variant. A caller who asks for plain PSS therefore gets SHA-1 hashing.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.RSASSA_PSS",
				    			"SHA1withRSAandMGF1");
// RSASSA-PSS
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.1.2.840.113549.1.1.10",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA1withRSA/PSS",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHAwithRSA/PSS",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-1/RSA/PSS",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA1/RSA/PSS",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA/RSA/PSS",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-1withPssRSA",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA1withPssRSA",
				    			"SHA1withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHAwithPssRSA",
				    			"SHA1withRSAandMGF1");

		// The SHA-224, SHA-256, SHA-384 and SHA-512 PSS groups repeat the SHA-1 pattern. Each has
		// one implementation key and seven aliases that all point at it.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA224withRSAandMGF1",
            "com.bribeto.crypto.LunaSignatureSHA224withRSAandPSS");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-224withRSAandMGF1/PSS",
						"SHA224withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA224withRSA/PSS",
						"SHA224withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-224withRSA/PSS",
						"SHA224withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA224/RSA/PSS",
						"SHA224withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-224/RSA/PSS",
						"SHA224withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA224withPssRSA",
						"SHA224withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-224withPssRSA",
						"SHA224withRSAandMGF1");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA256withRSAandMGF1",
            "com.bribeto.crypto.LunaSignatureSHA256withRSAandPSS");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-256withRSAandMGF1/PSS",
						"SHA256withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA256withRSA/PSS",
						"SHA256withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-256withRSA/PSS",
						"SHA256withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA256/RSA/PSS",
						"SHA256withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-256/RSA/PSS",
						"SHA256withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA256withPssRSA",
						"SHA256withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-256withPssRSA",
						"SHA256withRSAandMGF1");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA384withRSAandMGF1",
            "com.bribeto.crypto.LunaSignatureSHA384withRSAandPSS");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-384withRSAandMGF1/PSS",
						"SHA384withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA384withRSA/PSS",
						"SHA384withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-384withRSA/PSS",
						"SHA384withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA384/RSA/PSS",
						"SHA384withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-384/RSA/PSS",
						"SHA384withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA384withPssRSA",
						"SHA384withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-384withPssRSA",
						"SHA384withRSAandMGF1");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA512withRSAandMGF1",
            "com.bribeto.crypto.LunaSignatureSHA512withRSAandPSS");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-512withRSAandMGF1/PSS",
						"SHA512withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA512withRSA/PSS",
						"SHA512withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-512withRSA/PSS",
						"SHA512withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA512/RSA/PSS",
						"SHA512withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-512/RSA/PSS",
						"SHA512withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA512withPssRSA",
						"SHA512withRSAandMGF1");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-512withPssRSA",
						"SHA512withRSAandMGF1");

		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA1withDSA",
		            "com.bribeto.crypto.LunaSignatureSHA1withDSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.RawDSA",
		            "com.bribeto.crypto.LunaSignatureRawDSA");
		// NONEwithDSA reaches the raw class that signs input without hashing it, while the bare
		// name DSA below maps to SHA1withDSA instead.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.NONEwithDSA",
		            "RawDSA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.DSA",
		            "SHA1withDSA");

		// The ternary loads the class only if the cached field is still null and then stores it.
		// getName returns the same string that was passed in, so the table holds only the name.
		// The class is loaded on the first construction and the cached Class is reused for later
		// instances.
		HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA",
	    (shaClass == null ? shaClass = loadClass("com.bribeto.crypto.SHA") : shaClass).getName());
		// Both SHA1 and SHA-1 resolve to the entry named plain "SHA", not to a key spelled SHA1.
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA1",
									"SHA");
		HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-1",
									"SHA");

		HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA224",
            (sha224Class == null ? sha224Class = loadClass("com.bribeto.crypto.Sha224") : sha224Class).getName());
         HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-224",
                                 "SHA224");

		HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA256",
            (sha256Class == null ? sha256Class = loadClass("com.bribeto.crypto.Sha256") : sha256Class).getName());
         HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-256",
                                 "SHA256");

		HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA384",
            (sha384Class == null ? sha384Class = loadClass("com.bribeto.crypto.Sha384") : sha384Class).getName());
         HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-384",
                                 "SHA384");

		HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA512",
            (sha512Class == null ? sha512Class = loadClass("com.bribeto.crypto.Sha512") : sha512Class).getName());
         HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-512",
                                 "SHA512");

		// This is not an alias; it is the only SecureRandom name, so callers must ask for
		// "LunaRNG" by name.
		HASHTABLE_NON_FIPS_DISALLOWED.put("SecureRandom.LunaRNG", 
		            "com.bribeto.crypto.LunaRandom");

		// The copy runs here so that the larger table starts with every entry above; the puts
		// below then go into the larger table alone.
		HASHTABLE_NON_FIPS_ALLOWED.putAll(HASHTABLE_NON_FIPS_DISALLOWED);

		/* ALLOWED ONLY */
		HASHTABLE_NON_FIPS_ALLOWED.put("KeyPairGenerator.DiffieHellman",
		            "com.bribeto.crypto.LunaKeyPairGeneratorDh");

		// The RC2 and RC5 parameter entries, with and without CBC, exist only in the larger table.
		HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC2",
					    	"com.bribeto.crypto.LunaParametersRC2");
		HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC2CBC",
					    	"com.bribeto.crypto.LunaParametersRC2Cbc");

		HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC5",
					    	"com.bribeto.crypto.LunaParametersRC5");
		HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC5CBC",
					    	"com.bribeto.crypto.LunaParametersRC5Cbc");

		// The MD2 and MD5 signature entries sit only in the larger table, next to their digests
		// below.
		HASHTABLE_NON_FIPS_ALLOWED.put("Signature.MD2withRSA",
		            "com.bribeto.crypto.LunaSignatureMD2withRSA");
		HASHTABLE_NON_FIPS_ALLOWED.put("Signature.MD5withRSA",
		            "com.bribeto.crypto.LunaSignatureMD5withRSA");
				
		// MD5 and MD2 use the same load-and-cache pattern as the SHA digests. A missing class
		// throws NoClassDefFoundError from the constructor before the provider is filled.
		HASHTABLE_NON_FIPS_ALLOWED.put("MessageDigest.MD5",
	    (md5Class  == null ? md5Class =  loadClass("com.bribeto.crypto.MD5" ) : md5Class ).getName());
		HASHTABLE_NON_FIPS_ALLOWED.put("MessageDigest.MD2", 
	    (md2Class  == null ? md2Class =  loadClass("com.bribeto.crypto.MD2" ) : md2Class ).getName());

		// Provider is a Properties map, so putAll makes every entry in the larger table a
		// registered service or alias of this provider instance.
		this.putAll(HASHTABLE_NON_FIPS_ALLOWED);
	}

	/**
	 * get the name of this JCA provider
	 */
	public String getName() {
        	// This overrides the inherited getter with the same constant that was passed to the
        	// super constructor.
        	return("LunaJCAProvider");
	}

	/**
	 * get the implementation information of this JCA provider
	 */

	public String getInfo() {
		// This returns this text rather than the description passed to the super constructor.
		return("JCA Service Provider for Chrysalis-ITS hardware");
	}

	/**
	 * get the implementation version of this JCA provider
	 */
	public double getVersion() {
		// This returns the same value that was passed to the super constructor.
		return(1.0);
	}

	/* loads a class by name, turning a missing class into NoClassDefFoundError */
	static Class loadClass(final String className) {
		try {
			// Class.forName uses the caller's class loader and initialises the class, so any
			// static initialiser in the digest class runs now, during provider construction.
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// Only the message is carried over, not the original exception as a cause. Because
			// this is an Error, it is not a checked exception, so the constructor can call
			// loadClass inline without declaring anything.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
