/*
 * Checks the token provider's block and stream ciphers, RSA cipher, PBE ciphers and key factories,
 * HMACs and key wrapping against the JDK's SunJCE and SunRsaSign providers, or against Bouncy
 * Castle where a test routes an algorithm away from SunJCE. Nearly every check encrypts on one
 * side, decrypts on the other and compares the result with the original random bytes, so no fixed
 * test vectors are needed. The helpers make random data, join an update's output to the final's,
 * and make 1024-bit RSA pairs on a named provider. The JCA and JCE provider names come from
 * LoggedInTest, which this class extends.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.*;

import org.junit.jupiter.api.Test;

/** Jobs 17-22: ciphers, RSA cipher, PBE, MACs and key wrapping through LunaJCEProvider. */
class JceTest extends LoggedInTest
{
    /**
     * One shared generator, so keys, IVs, salts and data differ on every run and only round trips
     * are compared.
     */
    private static final SecureRandom RNG = new SecureRandom();
    /**
     * An unregistered instance passed directly to getInstance; it serves RC5 and PBEWithMD2AndDES,
     * the two cases these tests send away from SunJCE.
     */
    private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    private static byte[] random(int n)
    {
        // A fresh array of n random bytes.
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    /** An update's output (null when it gave none) followed by the final's. */
    private static byte[] join(byte[] a, byte[] b)
    {
        // Cipher.update can return null when it produced no output, and the result is then the
        // final's output alone.
        if (a == null)
            return b;
        // copyOf grows the array to the combined length with zeros, and the arraycopy overwrites
        // that tail; for example, 16 update bytes and 21 final bytes give 37.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static KeyPair rsaPair(String provider) throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", provider);
        // A 1024-bit modulus is 128 bytes, which leaves room for 117 data bytes under PKCS#1 and
        // 86 under SHA-1 OAEP, both above the 40 bytes the RSA test encrypts.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    @Test
    void aesDesDesedeMatchJdkBothWays() throws Exception
    {
        // Three algorithms times three modes give nine transformations, each checked in both
        // directions.
        for (String alg : new String[] { "AES", "DES", "DESede" })
            for (String mode : new String[] { "ECB/NoPadding", "CBC/NoPadding", "CBC/PKCS5Padding" })
            {
                String t = alg + "/" + mode;
                // The block is 16 bytes for AES and 8 for DES and DESede, and it doubles as the
                // key length except for DESede, which takes 24 key bytes.
                int block = alg.equals("AES") ? 16 : 8;
                boolean cbc = mode.startsWith("CBC");
                SecretKeySpec key = new SecretKeySpec(random(alg.equals("DESede") ? 24 : block), alg);
                // 32 bytes is a whole number of blocks for both block sizes, as NoPadding needs;
                // 37 is not, so PKCS5Padding must add 11 bytes under AES (to 48) or 3 under DES
                // (to 40).
                byte[] data = random(mode.endsWith("PKCS5Padding") ? 37 : 32);

                Cipher luna = Cipher.getInstance(t, JCE);
                luna.init(Cipher.ENCRYPT_MODE, key);
                // Splitting at byte 16 sends one AES block, or two DES blocks, through update and
                // the rest through doFinal, so the cipher must carry its state across the calls.
                byte[] ct = join(luna.update(data, 0, 16), luna.doFinal(data, 16, data.length - 16));
                AlgorithmParameters params = luna.getParameters();
                AlgorithmParameters jdkParams = null;
                if (cbc)
                {
                    assertEquals("IV", params.getAlgorithm());
                    assertArrayEquals(luna.getIV(), params.getParameterSpec(IvParameterSpec.class).getIV(), t);
                    // The IV is moved into SunJCE's own AlgorithmParameters, so the JDK cipher
                    // gets it through the parameters path rather than a spec.
                    jdkParams = AlgorithmParameters.getInstance(alg, "SunJCE");
                    jdkParams.init(params.getParameterSpec(IvParameterSpec.class));
                }
                else
                    assertNull(params, t);
                Cipher jdk = Cipher.getInstance(t, "SunJCE");
                // For ECB jdkParams stays null, and the JDK cipher then initializes without
                // parameters.
                jdk.init(Cipher.DECRYPT_MODE, key, jdkParams);
                assertArrayEquals(data, jdk.doFinal(ct), t);

                // a new init with the key alone takes a new IV (ECB has none); the decrypt init
                // below then ends that operation before its final
                byte[] firstIv = luna.getIV();
                luna.init(Cipher.ENCRYPT_MODE, key);
                if (cbc)
                    assertFalse(Arrays.equals(firstIv, luna.getIV()), t);
                else
                    assertNull(firstIv, t);

                // The reverse direction: the JDK encrypts under a fresh random IV and the token
                // cipher must decrypt with it, while ECB passes a null spec to both.
                IvParameterSpec iv = cbc ? new IvParameterSpec(random(block)) : null;
                jdk.init(Cipher.ENCRYPT_MODE, key, iv);
                luna.init(Cipher.DECRYPT_MODE, key, iv);
                assertArrayEquals(data, luna.doFinal(jdk.doFinal(data)), t);
            }
    }

    @Test
    void rc2Rc5Rc4MatchJdkBothWays() throws Exception
    {
        // Six block-cipher transformations plus RC4, which is a stream cipher and takes no mode or
        // padding.
        for (String t : new String[] { "RC2/ECB/NoPadding", "RC2/CBC/NoPadding", "RC2/CBC/PKCS5Padding",
                                       "RC5/ECB/NoPadding", "RC5/CBC/NoPadding", "RC5/CBC/PKCS5Padding", "RC4" })
        {
            // The first three characters give RC2, RC5 or RC4.
            String alg = t.substring(0, 3);
            boolean cbc = t.contains("CBC");
            SecretKeySpec key = new SecretKeySpec(random(16), alg);
            byte[] data = random(t.endsWith("PKCS5Padding") ? 37 : 32);
            // RC5 comes from Bouncy Castle, and RC2 and RC4 come from SunJCE.
            Cipher other = alg.equals("RC5") ? Cipher.getInstance(t, BC) : Cipher.getInstance(t, "SunJCE");

            // encrypted with the cipher's own default parameters, read back through getParameters()
            Cipher luna = Cipher.getInstance(t, JCE);
            luna.init(Cipher.ENCRYPT_MODE, key);
            byte[] ct = luna.doFinal(data);
            AlgorithmParameters params = luna.getParameters();
            AlgorithmParameterSpec spec = null;
            if (alg.equals("RC4"))
                assertNull(params);
            else
            {
                // Unlike AES and DES ECB, RC2 and RC5 return parameters even in ECB mode, named
                // after the algorithm, and CBC adds the suffix CBC, so RC5 in CBC mode reports
                // RC5CBC.
                assertEquals(alg + (cbc ? "CBC" : ""), params.getAlgorithm());
                spec = alg.equals("RC2") ? params.getParameterSpec(RC2ParameterSpec.class)
                                         : params.getParameterSpec(RC5ParameterSpec.class);
            }
            other.init(Cipher.DECRYPT_MODE, key, spec);
            assertArrayEquals(data, other.doFinal(ct), t);
            if (cbc)
            {
                // a new init with the key alone takes new parameters, with a new IV
                luna.init(Cipher.ENCRYPT_MODE, key);
                // Comparing the encodings in the "Luna" format shows that the second key-only init
                // replaced the parameters.
                assertFalse(Arrays.equals(params.getEncoded("Luna"), luna.getParameters().getEncoded("Luna")), t);
            }

            // the other way round, with other parameters given as the provider's AlgorithmParameters
            byte[] iv = random(8);
            // RC2 gets 64 effective key bits, and RC5 gets 12 rounds with 32-bit words, which
            // makes an 8-byte block that matches the 8-byte IV.
            AlgorithmParameterSpec mine = alg.equals("RC2") ? (cbc ? new RC2ParameterSpec(64, iv) : new RC2ParameterSpec(64))
                : alg.equals("RC5") ? (cbc ? new RC5ParameterSpec(16, 12, 32, iv) : new RC5ParameterSpec(16, 12, 32)) : null;
            AlgorithmParameters ap = null;
            if (mine != null)
            {
                // Parameters of the name the provider reported above, made by the JCA provider and
                // filled from the spec, so the token cipher is initialized through
                // AlgorithmParameters rather than a spec.
                ap = AlgorithmParameters.getInstance(params.getAlgorithm(), JCA);
                ap.init(mine);
            }
            other.init(Cipher.ENCRYPT_MODE, key, mine);
            // For RC4, ap stays null, as mine does.
            luna.init(Cipher.DECRYPT_MODE, key, ap);
            assertArrayEquals(data, luna.doFinal(other.doFinal(data)), t);
        }
    }

    @Test
    void rsaPkcs1AndOaepMatchJdk() throws Exception
    {
        // One pair lives on the token and one in software, so each direction below runs with a
        // token key and with a software key.
        KeyPair token = rsaPair(JCA), soft = rsaPair("SunRsaSign");
        byte[] data = random(40);
        for (String t : new String[] { "RSA/ECB/PKCS1Padding", "RSA/NONE/OAEPWithSHA1AndMGF1Padding" })
        {
            // The JDK names the OAEP transformation with ECB where the token provider uses NONE.
            Cipher luna = Cipher.getInstance(t, JCE), jdk = Cipher.getInstance(t.replace("NONE", "ECB"), "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, token.getPublic());
            luna.init(Cipher.DECRYPT_MODE, token.getPrivate());
            assertArrayEquals(data, luna.doFinal(jdk.doFinal(data)), t);
            luna.init(Cipher.ENCRYPT_MODE, soft.getPublic());
            jdk.init(Cipher.DECRYPT_MODE, soft.getPrivate());
            assertArrayEquals(data, jdk.doFinal(luna.doFinal(data)), t);
        }

        // PKCS#1 encrypting with the private key (a signature on the token), decrypting with the public key
        Cipher luna = Cipher.getInstance("RSA/ECB/PKCS1Padding", JCE), jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // Encrypting with the private key gives a PKCS#1 block the JDK can recover with the public
        // key, and the token provider must recover it too.
        luna.init(Cipher.ENCRYPT_MODE, token.getPrivate());
        byte[] sig = luna.doFinal(data);
        jdk.init(Cipher.DECRYPT_MODE, token.getPublic());
        assertArrayEquals(data, jdk.doFinal(sig));
        luna.init(Cipher.DECRYPT_MODE, token.getPublic());
        assertArrayEquals(data, luna.doFinal(sig));
        // a block 00 01 FF FF 00 data, with fewer than eight FF bytes, is refused
        byte[] block = new byte[128];
        block[1] = 1;
        block[2] = block[3] = (byte) 0xFF;
        System.arraycopy(data, 0, block, 5, data.length);
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
        // A raw private-key operation on that block gives a text whose public-key recovery yields
        // exactly the malformed block.
        raw.init(Cipher.DECRYPT_MODE, soft.getPrivate());
        byte[] shortPadding = raw.doFinal(block);
        luna.init(Cipher.DECRYPT_MODE, soft.getPublic());
        assertThrows(LunaException.class, () -> luna.doFinal(shortPadding));
        // After the refused decryption, the same cipher object still encrypts correctly.
        luna.init(Cipher.ENCRYPT_MODE, soft.getPublic());
        jdk.init(Cipher.DECRYPT_MODE, soft.getPrivate());
        assertArrayEquals(data, jdk.doFinal(luna.doFinal(data)));

        // OAEP with a label, through AlgorithmParameters "OAEP" and through the spec; a tampered text; a hash it does not take
        byte[] label = "label".getBytes();
        // The JDK's form of SHA-1 OAEP with MGF1 and the bytes of "label" as the label, paired
        // with the token's LunaParameterSpecOAEP below.
        OAEPParameterSpec jdkSpec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label));
        AlgorithmParameters oaep = AlgorithmParameters.getInstance("OAEP", JCA);
        oaep.init(new LunaParameterSpecOAEP("SHA1", 1, 1, label));
        Cipher lunaOaep = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", JCE);
        Cipher jdkOaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "SunJCE");
        lunaOaep.init(Cipher.ENCRYPT_MODE, soft.getPublic(), oaep);
        // The label given through the parameters is reported back by getParameters.
        assertArrayEquals(label, lunaOaep.getParameters().getParameterSpec(LunaParameterSpecOAEP.class).GetSourceData());
        jdkOaep.init(Cipher.DECRYPT_MODE, soft.getPrivate(), jdkSpec);
        assertArrayEquals(data, jdkOaep.doFinal(lunaOaep.doFinal(data)));
        jdkOaep.init(Cipher.ENCRYPT_MODE, token.getPublic(), jdkSpec);
        byte[] ct = jdkOaep.doFinal(data);
        lunaOaep.init(Cipher.DECRYPT_MODE, token.getPrivate(), new LunaParameterSpecOAEP("SHA1", 1, 1, label));
        assertArrayEquals(data, lunaOaep.doFinal(ct));
        // Flipping one bit of the ciphertext makes the token's OAEP decoding fail.
        ct[ct.length - 1] ^= 1;
        assertThrows(LunaCryptokiException.class, () -> lunaOaep.doFinal(ct));
        // The same spec with SHA256 is refused when the cipher is initialized, before any data is
        // processed.
        assertThrows(InvalidAlgorithmParameterException.class, () -> lunaOaep.init(Cipher.DECRYPT_MODE, token.getPrivate(),
                new LunaParameterSpecOAEP("SHA256", 1, 1, label)));
    }

    @Test
    void pbeKeysFromPasswordMatchJdk() throws Exception
    {
        char[] password = "pass phrase".toCharArray();
        // The same 8-byte salt and 1000 iterations go into both key factories and the explicit
        // spec.
        byte[] salt = random(8);
        PBEParameterSpec spec = new PBEParameterSpec(salt, 1000);
        // 29 bytes is not a multiple of the 8-byte DES block, so each PBE cipher pads it to 32.
        byte[] data = random(29);
        for (String alg : new String[] { "PBEWithMD5AndDES", "PBEWithMD2AndDES", "PBEWithSHA1AndDESede" })
        {
            // Only the MD2 variant uses Bouncy Castle, and the other two use the installed SunJCE.
            Provider other = alg.contains("MD2") ? BC : Security.getProvider("SunJCE");
            SecretKeyFactory factory = SecretKeyFactory.getInstance(alg, JCE);
            // This key carries the salt and count, so the token cipher below initializes with the
            // key alone while the JDK cipher needs the spec.
            SecretKey tokenKey = factory.generateSecret(new PBEKeySpec(password, salt, 1000));
            SecretKey otherKey = SecretKeyFactory.getInstance(alg, other).generateSecret(new PBEKeySpec(password, salt, 1000));
            Cipher luna = Cipher.getInstance(alg, JCE), jdk = Cipher.getInstance(alg, other);
            luna.init(Cipher.ENCRYPT_MODE, tokenKey);
            jdk.init(Cipher.DECRYPT_MODE, otherKey, spec);
            assertArrayEquals(data, jdk.doFinal(luna.doFinal(data)), alg);

            // a password-only key takes its salt and count from the cipher's parameters
            jdk.init(Cipher.ENCRYPT_MODE, otherKey, spec);
            luna.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(password)), spec);
            assertArrayEquals(data, luna.doFinal(jdk.doFinal(data)), alg);
            // A second doFinal after the same init must give the same plaintext, so the cipher
            // returns to its initialized state after each doFinal.
            assertArrayEquals(data, luna.doFinal(jdk.doFinal(data)), alg + ": reused");

            // a key made on the token keeps its own salt and count
            assertThrows(InvalidKeyException.class, () -> luna.init(Cipher.ENCRYPT_MODE, tokenKey, spec));
            // a raw key named PBE goes to the key factory of its name, which the provider lacks
            assertThrows(LunaException.class, () -> luna.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(random(8), "PBE"), spec));
        }
    }

    @Test
    void hmacsEqualJdk() throws Exception
    {
        // 100 bytes, split below into 30 bytes, 1 byte and 69 bytes.
        byte[] data = random(100);
        for (String name : new String[] { "HmacMD5", "HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512" })
        {
            // A 32-byte key serves every HMAC, with the MAC's name as the key algorithm.
            SecretKeySpec key = new SecretKeySpec(random(32), name);
            Mac jdk = Mac.getInstance(name, "SunJCE");
            jdk.init(key);
            byte[] expected = jdk.doFinal(data);
            Mac luna = Mac.getInstance(name, JCE);
            luna.init(key);
            // Array update, single-byte update and doFinal with the remainder must give the same
            // MAC as the JDK's one-shot call.
            luna.update(data, 0, 30);
            luna.update(data[30]);
            assertArrayEquals(expected, luna.doFinal(Arrays.copyOfRange(data, 31, data.length)), name);
            // A second doFinal over all the data matches as well, so the MAC resets after each
            // doFinal.
            assertArrayEquals(expected, luna.doFinal(data), name);
        }
        Key pub = rsaPair("SunRsaSign").getPublic();
        // An RSA public key is refused when an HMAC is initialized.
        assertThrows(InvalidKeyException.class, () -> Mac.getInstance("HmacSHA1", JCE).init(pub));
    }

    @Test
    void wrappedSecretKeyUnwrapsToSameKey() throws Exception
    {
        SecretKeySpec kek = new SecretKeySpec(random(16), "AES");
        SecretKeySpec value = new SecretKeySpec(random(16), "AES");
        // The key to be wrapped is injected onto the token, and the assertion below shows that
        // wrap refuses the plain spec itself.
        LunaSecretKey target = LunaSecretKey.InjectSecretKey(value);
        IvParameterSpec iv = new IvParameterSpec(random(16));
        Cipher luna = Cipher.getInstance("AES/CBC/PKCS5Padding", JCE);
        luna.init(Cipher.WRAP_MODE, kek, iv);
        // Wrapping a 16-byte key under AES/CBC/PKCS5Padding gives 32 bytes, because a full block
        // of padding is added.
        byte[] wrapped = luna.wrap(target);
        assertThrows(InvalidKeyException.class, () -> luna.wrap(value));
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, kek, iv);
        assertArrayEquals(value.getEncoded(), jdk.doFinal(wrapped));

        luna.init(Cipher.UNWRAP_MODE, kek, iv);
        // The unwrapped key is rewrapped with the same key-encryption key and IV, and it must give
        // byte-identical output.
        Key unwrapped = luna.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        luna.init(Cipher.WRAP_MODE, kek, iv);
        assertArrayEquals(wrapped, luna.wrap(unwrapped));

        // a wrap or unwrap the token refuses frees its session all the same
        Cipher noPadding = Cipher.getInstance("AES/CBC/NoPadding", JCE);
        // AES without padding cannot wrap the 24-byte DESede key, since 24 is not a multiple of
        // AES's 16-byte block.
        noPadding.init(Cipher.WRAP_MODE, kek, iv);
        LunaSecretKey desede = LunaSecretKey.InjectSecretKey(new SecretKeySpec(random(24), "DESede"));
        luna.init(Cipher.UNWRAP_MODE, kek, iv);
        // The cached sessions are closed, and the count taken afterwards is the baseline for the
        // failed calls below.
        assertTrue(LunaSessionManager.closeAllCachedSessions());
        int open = LunaSessionManager.getSessionCount();
        assertThrows(LunaCryptokiException.class, () -> noPadding.wrap(desede));
        // A 20-byte wrapped key is not a whole number of AES blocks, so the token refuses the
        // unwrap.
        assertThrows(LunaCryptokiException.class, () -> luna.unwrap(Arrays.copyOf(wrapped, 20), "AES", Cipher.SECRET_KEY));
        assertTrue(LunaSessionManager.closeAllCachedSessions());
        // The failed wrap and unwrap leave no more open sessions than the baseline.
        assertTrue(LunaSessionManager.getSessionCount() <= open);
    }

    @Test
    void wrongKeyOrIvGetsTheCodesOwnError() throws Exception
    {
        SecretKeySpec aesKey = new SecretKeySpec(random(16), "AES");
        Key ecKey = KeyPairGenerator.getInstance("EC", "SunEC").generateKeyPair().getPublic();
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", JCE);

        // An EC public key is refused by the provider's own key-type check, whose message the next
        // line checks.
        InvalidKeyException e = assertThrows(InvalidKeyException.class, () -> cbc.init(Cipher.ENCRYPT_MODE, ecKey));
        assertTrue(e.getMessage().contains("invalid key type"), e.getMessage());
        // An 8-byte DES key passes the provider's check, but the token then refuses it, so the
        // error is LunaCryptokiException.
        assertThrows(LunaCryptokiException.class, () -> cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(random(8), "DES")));
        // An 8-byte IV for a 16-byte AES block is refused by the token as well.
        assertThrows(LunaCryptokiException.class,
                () -> cbc.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[8])));
        // CBC decryption needs an IV, so an init with only the key is refused.
        e = assertThrows(InvalidKeyException.class,
                () -> Cipher.getInstance("AES/CBC/PKCS5Padding", JCE).init(Cipher.DECRYPT_MODE, aesKey));
        assertTrue(e.getMessage().contains("Need to specify params"), e.getMessage());
        // An IV given to ECB, which takes none, is refused as an invalid parameter.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> Cipher.getInstance("AES/ECB/NoPadding", JCE).init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(new byte[16])));
    }
}
