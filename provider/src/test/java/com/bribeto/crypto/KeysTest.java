/*
 * Exercises the token's key services: RSA, DSA, DH and EC key-pair generation, DSA parameter
 * generation, the EC key factory, persistent token keys and injection of software keys. Each token
 * result is handed to a JDK provider, either as an encoding, as parameters or as a signature to
 * verify, and the two sides' values must agree. The tests rely on LoggedInTest's @BeforeAll having
 * registered JCA and JCE and logged in before any service is requested. Refused inputs are pinned
 * by exception type and, mostly, by exact message text.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Jobs 7-11: key-pair generators, DSA parameters, the EC key factory, token key objects, key injection. */
class KeysTest extends LoggedInTest
{
    /**
     * One fixed message for every sign-and-verify round trip in this class; only its being the
     * same on both sides matters.
     */
    private static final byte[] MSG = "a message signed on the token".getBytes(StandardCharsets.UTF_8);

    /**
     * Packs P, Q and G in that order, so that one assertEquals compares two DSA parameter sets;
     * List.equals goes element by element and BigInteger.equals compares values.
     */
    private static List<BigInteger> pqg(DSAParams params)
    {
        return List.of(params.getP(), params.getQ(), params.getG());
    }

    /**
     * Signs MSG with the token key through JCA and verifies it with the JDK key through the named
     * provider. It returns the result instead of asserting, so callers add their own context. A
     * true result shows that the token key and the JDK key are halves of one pair.
     */
    private static boolean signedOnTokenVerifiedByJdk(String alg, String jdkProvider, PrivateKey tokenKey,
                                                      PublicKey jdkKey) throws Exception
    {
        Signature signer = Signature.getInstance(alg, JCA);
        signer.initSign(tokenKey);
        signer.update(MSG);
        Signature verifier = Signature.getInstance(alg, jdkProvider);
        verifier.initVerify(jdkKey);
        verifier.update(MSG);
        return verifier.verify(signer.sign());
    }

    @Test
    void rsaKeyPairsReadByJdk() throws Exception
    {
        KeyFactory jdk = KeyFactory.getInstance("RSA", "SunRsaSign");
        // Checks that the alias RSA/X9.31 maps to the same class as RSAX9_31, so the loop below
        // covers the alias as well.
        assertAlias(JCA, "KeyPairGenerator", "RSA/X9.31", "RSAX9_31");
        for (String name : new String[] { "RSA", "RSAX9_31" })
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(name, JCA);
            kpg.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
            KeyPair kp = kpg.generateKeyPair();
            // Parsing the token's X.509 encoding in SunRsaSign fails with InvalidKeySpecException
            // if that encoding is malformed. The three modulus checks tie the token public key,
            // the parsed key and the token private key together.
            RSAPublicKey pub = (RSAPublicKey) jdk.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
            assertEquals(((RSAPublicKey) kp.getPublic()).getModulus(), pub.getModulus(), name);
            assertEquals(pub.getModulus(), ((RSAPrivateKey) kp.getPrivate()).getModulus(), name);
            assertEquals(RSAKeyGenParameterSpec.F4, pub.getPublicExponent(), name);
        }

        // The generator's defaults are a 2048-bit modulus and exponent 65537; a zero exponent is refused
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", JCA);
        // This generator has never been initialised, so the pair comes entirely from its defaults.
        RSAPublicKey byDefault = (RSAPublicKey) kpg.generateKeyPair().getPublic();
        assertEquals(2048, byDefault.getModulus().bitLength());
        assertEquals(RSAKeyGenParameterSpec.F4, byDefault.getPublicExponent());
        // kpg is still usable for this check because a refused initialize throws before any state
        // is built.
        InvalidAlgorithmParameterException e = assertThrows(InvalidAlgorithmParameterException.class,
                () -> kpg.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.ZERO)));
        assertEquals("public exponent can't be zero", e.getMessage());
    }

    @Test
    void dsaParametersAndKeyPair() throws Exception
    {
        // Parameters are generated on the token, then passed through SUN's AlgorithmParameters and
        // back into JCA's, so P, Q and G must survive both directions.
        AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA", JCA);
        apg.init(1024);
        AlgorithmParameters params = apg.generateParameters();
        DSAParameterSpec spec = params.getParameterSpec(DSAParameterSpec.class);
        assertEquals(1024, spec.getP().bitLength());

        AlgorithmParameters jdkParams = AlgorithmParameters.getInstance("DSA", "SUN");
        jdkParams.init(spec);
        AlgorithmParameters readBack = AlgorithmParameters.getInstance("DSA", JCA);
        // readBack is fed the spec that SUN returns rather than the token's own, so the provider
        // must accept parameters it did not create.
        readBack.init(jdkParams.getParameterSpec(DSAParameterSpec.class));
        assertEquals(pqg(spec), pqg(jdkParams.getParameterSpec(DSAParameterSpec.class)));
        assertEquals(pqg(spec), pqg(readBack.getParameterSpec(DSAParameterSpec.class)));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", JCA);
        kpg.initialize(spec);
        KeyPair kp = kpg.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) KeyFactory.getInstance("DSA", "SUN")
                .generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        assertEquals(((DSAPublicKey) kp.getPublic()).getY(), pub.getY());
        assertEquals(pqg(spec), pqg(pub.getParams()));
        // Since g has order q, y = g^x mod p gives y^q = g^(xq) = 1 mod p. This shows y was
        // computed on these parameters rather than merely copied.
        assertEquals(BigInteger.ONE, pub.getY().modPow(spec.getQ(), spec.getP()));

        // A bare size makes the generator generate its own parameters
        kpg.initialize(1024);
        // Only P's size is checked; after initialize(1024) the generator builds fresh parameters
        // for the pair.
        assertEquals(1024, ((DSAPublicKey) kpg.generateKeyPair().getPublic()).getParams().getP().bitLength());
    }

    @Test
    void dhKeyPairOnGivenParameters() throws Exception
    {
        // The token's DH generator takes parameters only, so SunJCE supplies a 2048-bit P and G
        // for it.
        KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("DH", "SunJCE");
        jdkGen.initialize(2048);
        DHParameterSpec spec = ((DHPublicKey) jdkGen.generateKeyPair().getPublic()).getParams();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman", JCA);
        kpg.initialize(spec);
        KeyPair kp = kpg.generateKeyPair();
        DHPublicKey pub = (DHPublicKey) KeyFactory.getInstance("DH", "SunJCE")
                .generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        // Y, P and G are compared; the parameters' private-value length is not.
        assertEquals(((DHPublicKey) kp.getPublic()).getY(), pub.getY());
        assertEquals(spec.getP(), pub.getParams().getP());
        assertEquals(spec.getG(), pub.getParams().getG());

        KeyPairGenerator bare = KeyPairGenerator.getInstance("DiffieHellman", JCA);
        // Unlike DSA, a bare size is refused here. The exception is InvalidParameterException, the
        // unchecked type that initialize(int) throws.
        InvalidParameterException e = assertThrows(InvalidParameterException.class, () -> bare.initialize(2048));
        assertEquals("LunaKeyPairGeneratorDh: Unsupported initialize method", e.getMessage());
    }

    @Test
    void ecKeyPairsOnNamedCurves() throws Exception
    {
        KeyFactory jdk = KeyFactory.getInstance("EC", "SunEC");
        // P-521's point needs a long-form DER length, P-256's a short one
        String[][] cases = { { "EC", "secp256r1", "256" }, { "ECDSA", "secp521r1", "521" } };
        // Each case holds the generator name, the curve name and the expected field size in bits,
        // so both the EC and the ECDSA names are covered.
        for (String[] c : cases)
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(c[0], JCA);
            kpg.initialize(new ECGenParameterSpec(c[1]));
            KeyPair kp = kpg.generateKeyPair();
            ECPublicKey pub = (ECPublicKey) jdk.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
            assertEquals(((ECPublicKey) kp.getPublic()).getW(), pub.getW(), c[1]);
            // P-521's field is 521 bits, not a whole number of bytes, so this also checks that the
            // size was not rounded up.
            assertEquals(Integer.parseInt(c[2]), pub.getParams().getCurve().getField().getFieldSize(), c[1]);
            // The private key's curve parameters must map back to the very name the generator was
            // given.
            assertEquals(c[1], LunaECUtils.getCurveCommonName(((ECPrivateKey) kp.getPrivate()).getParams()));
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", JCA);
        InvalidAlgorithmParameterException e = assertThrows(InvalidAlgorithmParameterException.class,
                () -> kpg.initialize(new ECGenParameterSpec("secp192r1")));
        // Unsupported curves fail at initialize with InvalidAlgorithmParameterException, before
        // any key is made.
        assertEquals("LunaKeyPairGeneratorEcdsa14: Not a supported named curve", e.getMessage());
    }

    @Test
    void ecKeyFactoryTurnsSpecsIntoTokenKeys() throws Exception
    {
        // A software P-256 pair from SunEC supplies the input specs for the token's EC KeyFactory.
        KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("EC", "SunEC");
        jdkGen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair jdk = jdkGen.generateKeyPair();
        ECPublicKey jdkPub = (ECPublicKey) jdk.getPublic();
        KeyFactory kf = KeyFactory.getInstance("EC", JCA);

        // A public key is built both from a point with parameters and from an X.509 encoding; both
        // must give the token class with the same point.
        PublicKey fromSpec = kf.generatePublic(new ECPublicKeySpec(jdkPub.getW(), jdkPub.getParams()));
        PublicKey fromX509 = kf.generatePublic(new X509EncodedKeySpec(jdkPub.getEncoded()));
        for (PublicKey k : new PublicKey[] { fromSpec, fromX509 })
        {
            assertInstanceOf(LunaPublicKeyECDsa14.class, k);
            assertEquals(jdkPub.getW(), ((ECPublicKey) k).getW());
            // Re-encoding through getKeySpec must reproduce SunEC's bytes exactly, curve
            // parameters and point included.
            assertArrayEquals(jdkPub.getEncoded(), kf.getKeySpec(k, X509EncodedKeySpec.class).getEncoded());
        }

        PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        assertInstanceOf(LunaPrivateKeyECDsa14.class, priv);
        // Token signatures verifying under SunEC's public key show that the PKCS#8 import kept the
        // same private scalar.
        assertTrue(signedOnTokenVerifiedByJdk("SHA256withECDSA", "SunEC", priv, jdkPub));

        ECPrivateKeySpec privSpec = new ECPrivateKeySpec(((ECPrivateKey) jdk.getPrivate()).getS(), jdkPub.getParams());
        InvalidKeySpecException e = assertThrows(InvalidKeySpecException.class, () -> kf.generatePrivate(privSpec));
        // A raw ECPrivateKeySpec is refused; only the message prefix is pinned.
        assertTrue(e.getMessage().startsWith("Invalid key spec: "), e.getMessage());
    }

    @Test
    void persistentKeyFoundByAliasHandleAndFingerprintThenDestroyed() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", JCA);
        kpg.initialize(1024);
        LunaPrivateKeyRsa key = (LunaPrivateKeyRsa) kpg.generateKeyPair().getPrivate();
        // A freshly generated key is a session key, so it has no persistence date yet.
        assertNull(key.GetDateMadePersistent());

        // The nanoTime suffix keeps the alias different between runs, so the alias lookup can only
        // find this key.
        String alias = "KeysTest-" + System.nanoTime();
        // The recorded persistence date must fall between these two readings taken around
        // MakePersistent.
        long before = System.currentTimeMillis();
        key.MakePersistent(alias);
        long after = System.currentTimeMillis();
        // Handle and fingerprint are read before the try, so the lookups after the destroy can
        // still use them.
        int handle = key.GetKeyHandle();
        byte[] fingerprint = key.GetFingerprint();
        try
        {
            assertTrue(key.IsKeyPersistent());
            Date made = key.GetDateMadePersistent();
            assertTrue(made.getTime() >= before && made.getTime() <= after, made.toString());
            // Each of the three lookups must return an RSA private key with the same handle,
            // alias, date and modulus.
            LunaKey[] found = { LunaKey.LocateKeyByAlias(alias), LunaKey.LocateKeyByHandle(handle),
                                LunaKey.LocateKeyByFingerprint(fingerprint) };
            for (LunaKey k : found)
            {
                assertInstanceOf(LunaPrivateKeyRsa.class, k);
                assertEquals(handle, k.GetKeyHandle());
                assertEquals(alias, k.GetAlias());
                assertEquals(made, k.GetDateMadePersistent());
                assertEquals(key.getModulus(), ((RSAPrivateKey) k).getModulus());
            }
        }
        finally
        {
            // The destroy sits in finally, so the persistent key is removed even when an assertion
            // fails.
            key.DestroyKey();
        }
        // After the destroy, lookups by alias and fingerprint return null, while a lookup by
        // handle throws instead.
        assertNull(LunaKey.LocateKeyByAlias(alias));
        assertNull(LunaKey.LocateKeyByFingerprint(fingerprint));
        assertThrows(LunaCryptokiException.class, () -> LunaKey.LocateKeyByHandle(handle));
    }

    @Test
    void failedDestroyOfOneWrapperLeavesTheKeyToTheOthers() throws Throwable
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", JCA);
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        // A second wrapper on the private key's handle; the test shows that its failed destroy and
        // its finalize leave the key usable through kp.
        LunaTokenObject other = new LunaTokenObject(((LunaKey) kp.getPrivate()).GetKeyHandle());

        // a session on slot 3 cannot reach the key of slot 1, so the destroy fails and is ignored
        LunaSlotManager lsm = LunaSlotManager.getInstance();
        assertTrue(lsm.login(3, "userpin3"));
        try
        {
            // Slot 3 becomes the default only inside the try, so finally always restores slot 1
            // and logs out of slot 3.
            assertTrue(lsm.setDefaultSlot(3));
            other.DestroyObject();
        }
        finally
        {
            lsm.setDefaultSlot(1);
            lsm.logout(3);
        }
        // After the second wrapper is finalized, signing through the first wrapper must still
        // work.
        other.finalize();
        assertTrue(signedOnTokenVerifiedByJdk("SHA256withRSA", "SunRsaSign", kp.getPrivate(), kp.getPublic()));
    }

    @Test
    void keysWithFiveDigitHandlesEncodeAndCompare() throws Exception
    {
        // The loop injects keys until the handle is 10000 or more. Every pass leaves one more key
        // on the token, and the loop ends only once such a handle is issued.
        SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
        LunaSecretKey key;
        do
            key = LunaSecretKey.InjectSecretKey(aes);
        while (key.GetKeyHandle() < 10000);
        assertEquals(key, LunaKey.LocateKeyByHandle(key.GetKeyHandle()));
        // Injecting the same key value again gives an unequal key, so equality follows the token
        // object, not the key bytes.
        assertNotEquals(key, LunaSecretKey.InjectSecretKey(aes));
    }

    @Test
    void softwareKeysInjectedIntoToken() throws Exception
    {
        KeyPairGenerator jdkGen = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jdkGen.initialize(1024);
        KeyPair jdk = jdkGen.generateKeyPair();
        PrivateKey injected = LunaKey.InjectPrivateKey(jdk.getPrivate());
        // A SunRsaSign private key injected into the token becomes LunaPrivateKeyRsa with the same
        // modulus and signs verifiably.
        assertInstanceOf(LunaPrivateKeyRsa.class, injected);
        assertEquals(((RSAPublicKey) jdk.getPublic()).getModulus(), ((RSAPrivateKey) injected).getModulus());
        assertTrue(signedOnTokenVerifiedByJdk("SHA256withRSA", "SunRsaSign", injected, jdk.getPublic()));
        KeyPairGenerator dhGen = KeyPairGenerator.getInstance("DH", "SunJCE");
        dhGen.initialize(2048);
        DHPrivateKey dh = (DHPrivateKey) dhGen.generateKeyPair().getPrivate();
        // DH injection keeps the domain parameters P and G.
        DHPrivateKey injectedDh = (DHPrivateKey) LunaKey.InjectPrivateKey(dh);
        assertEquals(dh.getParams().getP(), injectedDh.getParams().getP());
        assertEquals(dh.getParams().getG(), injectedDh.getParams().getG());

        // Each string is 16 ASCII characters: a 16-byte AES key and one 16-byte block. NoPadding
        // requires input that is a multiple of the block size.
        byte[] value = "an AES-128 key..".getBytes(StandardCharsets.US_ASCII);
        byte[] block = "one 16-byte blk.".getBytes(StandardCharsets.US_ASCII);
        SecretKeySpec aes = new SecretKeySpec(value, "AES");
        LunaSecretKey tokenAes = LunaSecretKey.InjectSecretKey(aes);
        // Ciphers come from the JCE provider, not from JCA; SunJCE decrypts with the original
        // software key.
        Cipher onToken = Cipher.getInstance("AES/ECB/NoPadding", JCE);
        onToken.init(Cipher.ENCRYPT_MODE, tokenAes);
        byte[] encrypted = onToken.doFinal(block);
        Cipher jdkCipher = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        jdkCipher.init(Cipher.DECRYPT_MODE, aes);
        assertArrayEquals(block, jdkCipher.doFinal(encrypted));

        // An unknown key algorithm is refused with the unchecked ProviderException and an exact
        // message.
        ProviderException e = assertThrows(ProviderException.class,
                () -> LunaSecretKey.InjectSecretKey(new SecretKeySpec(value, "Blowfish")));
        assertEquals("key algorithm 'Blowfish' unknown.", e.getMessage());
    }
}
