/*
 * Builds a JCA security provider that maps service names such as "Signature.SHA256withRSA" to
 * implementation class names, and alias names to canonical algorithm names. The constructor first
 * fills the static HASHTABLE_NON_FIPS_DISALLOWED table. It then copies that whole table into
 * HASHTABLE_NON_FIPS_ALLOWED, adds further entries there, and finally copies the larger table into
 * the Provider's own property map, which is what JCA lookups consult. Both tables are public
 * static, so every instance and any outside code share them. Building a second instance re-puts
 * the same keys with the same values. The getters return the constants that were passed to the
 * superclass constructor.
 */
package com.bribeto.crypto;

import java.security.Provider;
import java.util.Hashtable;

/**
 * Service entries use the JCA property convention: "Type.Algorithm" maps to a class name, and
 * "Alg.Alias.Type.Alias" maps to an algorithm name of the same type. The class is only
 * instantiated by name when a caller requests that service.
 */
public class LunaJCAProvider extends Provider {

    /**
     * A fixed serialization id, because Provider is Serializable through its Properties ancestry.
     */
    static final long serialVersionUID = 0L;

    /**
     * Ends up as the full registration set. It holds every entry of HASHTABLE_NON_FIPS_DISALLOWED
     * plus the extra entries added at the end of the constructor. It is filled only during
     * construction, so it stays empty until the first instance exists.
     */
    public static Hashtable<String, String> HASHTABLE_NON_FIPS_ALLOWED = new Hashtable<String, String>();

    /**
     * The smaller set, filled first. It is never registered directly; its entries reach the
     * provider only through the copy into HASHTABLE_NON_FIPS_ALLOWED.
     */
    public static Hashtable<String, String> HASHTABLE_NON_FIPS_DISALLOWED = new Hashtable<String, String>();

    /**
     * Used both in the super call and in getName, so the two always agree.
     */
    private static final String NAME = "LunaJCAProvider";

    private static final String INFO = "JCA Service Provider for SafeNet Luna hardware";

    private static final double VERSION = 2.0;

    public LunaJCAProvider() {
        // Must be the first statement. Provider stores name, version and info here, and the put
        // calls below rely on the Provider already being constructed.
        super(NAME, VERSION, INFO);

        // "Luna" and "Luna1_3" name the same keystore class, so KeyStore.getInstance with either
        // name yields the same implementation.
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.Luna",
                "com.bribeto.crypto.LunaKeyStore1_3");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.LunaMP",
                "com.bribeto.crypto.LunaKeyStoreMP");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.Luna1_3",
                "com.bribeto.crypto.LunaKeyStore1_3");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyStore.LunaSIM",
                "com.bribeto.crypto.LunaKeyStoreSIM");

        // Each alias value below is the algorithm part of another key of the same type. For
        // example, "RSA/X9.31" resolves to "RSAX9_31", which then finds
        // "KeyPairGenerator.RSAX9_31" and its class.
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.RSA",
                "com.bribeto.crypto.LunaKeyPairGeneratorRsa");
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.RSAX9_31",
                "com.bribeto.crypto.LunaKeyPairGeneratorRsaX931");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.KeyPairGenerator.RSA/X9.31",
                "RSAX9_31");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.KeyPairGenerator.RSA/X9_31",
                "RSAX9_31");

        // Requests for "ECDSA" key pair generators are routed here through the alias on the next
        // entry, so one generator serves both names.
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.EC",
                "com.bribeto.crypto.LunaKeyPairGeneratorEcdsa14");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.KeyPairGenerator.ECDSA",
                "EC");

        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyPairGenerator.DSA",
                "com.bribeto.crypto.LunaKeyPairGeneratorDsa");

        // DSA has a parameter generator, key pair generator, parameters class and signatures
        // registered. Removing one would make only that service type unavailable.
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

        // Plain "RSA" and each hashed variant get separate classes, so each name is looked up
        // independently.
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

        // All five aliases that follow point at the single SHA1withX9_31RSA class entry, not at
        // each other, so resolution is one hop.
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

        // The PSS family uses the key spelling "...withRSAandMGF1" while the classes are named
        // "...andPSS". Aliases must target the key spelling, or lookup fails. The generic name
        // "RSASSA_PSS" and its dotted OID form both resolve to the SHA-1 variant only.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA1withRSAandMGF1",
                "com.bribeto.crypto.LunaSignatureSHA1withRSAandPSS");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHA-1withRSAandMGF1",
                "SHA1withRSAandMGF1");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.SHAwithRSAandMGF1",
                "SHA1withRSAandMGF1");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.RSASSA_PSS",
                "SHA1withRSAandMGF1");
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

        // The SHA-224, SHA-256, SHA-384 and SHA-512 PSS blocks repeat one alias pattern:
        // "SHA-nnnwithRSAandMGF1/PSS", "SHAnnnwithRSA/PSS", "SHA-nnnwithRSA/PSS",
        // "SHAnnn/RSA/PSS", "SHA-nnn/RSA/PSS", "SHAnnnwithPssRSA" and "SHA-nnnwithPssRSA". When
        // adding a size, copy the whole set.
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

        // "ECDSA" and its alias "NONEwithECDSA" name one class, separate from SHA1withECDSA. In
        // this table only the SHA-1 hashed ECDSA signature is present; the larger hashes are added
        // later, to the allowed table only.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.ECDSA",
                "com.bribeto.crypto.LunaSignatureECDSA");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.NONEwithECDSA", "ECDSA");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.SHA1withECDSA",
                "com.bribeto.crypto.LunaSignatureSHA1withECDSA");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.1.2.840.10045.4.1",
                "SHA1withECDSA");
        // "NONEwithDSA" resolves to RawDSA, but the bare name "DSA" resolves to SHA1withDSA. A
        // caller asking for "DSA" therefore gets hashing applied.
        HASHTABLE_NON_FIPS_DISALLOWED.put("Signature.RawDSA",
                "com.bribeto.crypto.LunaSignatureRawDSA");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.NONEwithDSA",
                "RawDSA");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.Signature.DSA",
                "SHA1withDSA");

        // The digests use class literals rather than strings. Their class names come from the
        // compiler, and those classes must exist to compile this file. The string entries are only
        // checked when the service is requested.
        HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA", SHA.class.getName());
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA1",
                "SHA");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-1",
                "SHA");

        HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA224", Sha224.class.getName());
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-224",
                "SHA224");

        HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA256", Sha256.class.getName());
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-256",
                "SHA256");

        HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA384", Sha384.class.getName());
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-384",
                "SHA384");

        HASHTABLE_NON_FIPS_DISALLOWED.put("MessageDigest.SHA512", Sha512.class.getName());
        HASHTABLE_NON_FIPS_DISALLOWED.put("Alg.Alias.MessageDigest.SHA-512",
                "SHA512");

        // The only SecureRandom service, reachable as SecureRandom.getInstance("LunaRNG",
        // provider).
        HASHTABLE_NON_FIPS_DISALLOWED.put("SecureRandom.LunaRNG",
                "com.bribeto.crypto.LunaRandom");

        // EC is the only KeyFactory registered, so KeyFactory requests for RSA or DSA are not
        // served by this provider.
        HASHTABLE_NON_FIPS_DISALLOWED.put("KeyFactory.EC",
        "com.bribeto.crypto.LunaKeyFactoryEC");


        //Non-FIPS approved items
        HASHTABLE_NON_FIPS_ALLOWED.putAll(HASHTABLE_NON_FIPS_DISALLOWED);

        // From here on, entries go only into HASHTABLE_NON_FIPS_ALLOWED, which already holds every
        // entry copied from the smaller table just above. An entry placed here never appears in
        // HASHTABLE_NON_FIPS_DISALLOWED.
        HASHTABLE_NON_FIPS_ALLOWED.put("KeyPairGenerator.DiffieHellman",
                "com.bribeto.crypto.LunaKeyPairGeneratorDh");

        // The RC2 and RC5 parameter classes, each with and without the CBC suffix, are registered
        // without a matching Cipher entry. Only parameter encoding and decoding is served for
        // these names.
        HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC2",
                "com.bribeto.crypto.LunaParametersRC2");

        HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC2CBC",
                "com.bribeto.crypto.LunaParametersRC2Cbc");

        HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC5",
                "com.bribeto.crypto.LunaParametersRC5");

        HASHTABLE_NON_FIPS_ALLOWED.put("AlgorithmParameters.RC5CBC",
                "com.bribeto.crypto.LunaParametersRC5Cbc");

        // MD2withRSA and MD5withRSA exist only in this larger table.
        HASHTABLE_NON_FIPS_ALLOWED.put("Signature.MD2withRSA",
                "com.bribeto.crypto.LunaSignatureMD2withRSA");
        HASHTABLE_NON_FIPS_ALLOWED.put("Signature.MD5withRSA",
                "com.bribeto.crypto.LunaSignatureMD5withRSA");

        // These four hashed ECDSA signatures are added here, while SHA1withECDSA was already added
        // to both tables. No alias is given for them, so only these exact spellings resolve.
        HASHTABLE_NON_FIPS_ALLOWED.put("Signature.SHA224withECDSA",
                "com.bribeto.crypto.LunaSignatureSHA224withECDSA");
        HASHTABLE_NON_FIPS_ALLOWED.put("Signature.SHA256withECDSA",
                "com.bribeto.crypto.LunaSignatureSHA256withECDSA");
        HASHTABLE_NON_FIPS_ALLOWED.put("Signature.SHA384withECDSA",
                "com.bribeto.crypto.LunaSignatureSHA384withECDSA");
        HASHTABLE_NON_FIPS_ALLOWED.put("Signature.SHA512withECDSA",
                "com.bribeto.crypto.LunaSignatureSHA512withECDSA");


        // Like the SHA digests, these use class literals. "MD5" and "MD2" have no alias entries.
        HASHTABLE_NON_FIPS_ALLOWED.put("MessageDigest.MD5", MD5.class.getName());
        HASHTABLE_NON_FIPS_ALLOWED.put("MessageDigest.MD2", MD2.class.getName());


        // This copies the table's current contents into the Provider map, so the order matters:
        // any put made to either static table after this line does not reach the registered
        // services. Only the larger table is copied, which is why the smaller table's entries are
        // registered solely through the earlier copy.
        putAll(HASHTABLE_NON_FIPS_ALLOWED);

    }

    /**
     * Returns the constant directly instead of the superclass field; both hold the same value
     * because the constant was passed to super.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getInfo() {
        return INFO;
    }

    /**
     * Reports 2.0, the same double given to the superclass constructor.
     */
    @Override
    public double getVersion() {
        return VERSION;
    }
}
