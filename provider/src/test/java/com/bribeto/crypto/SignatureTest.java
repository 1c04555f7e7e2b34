/*
 * Checks the token's Signature services against JDK and Bouncy Castle implementations: RSA PKCS#1
 * v1.5, raw RSA, X9.31, PSS, DSA, raw DSA and ECDSA. Each test makes a token pair and a software
 * pair. check signs on the token and verifies elsewhere, then verifies a software signature on the
 * token, first with tampered data and then, on the same object, with the real data. Further steps
 * fix state handling: PSS parameters set after a sign, a sign refused for a short buffer, a
 * malformed signature, and an EC key too small for the digest.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** Signatures on the token checked against the JDK: RSA PKCS#1, X9.31, PSS, DSA, ECDSA (jobs 12 to 16). */
class SignatureTest extends LoggedInTest
{
    /**
     * The two messages differ only in their last word, so a verify that ignored the data would be
     * caught.
     */
    private static final byte[] MSG = "the quick brown fox jumps over the lazy dog".getBytes();
    private static final byte[] TAMPERED = "the quick brown fox jumps over the lazy cog".getBytes();

    /**
     * When spec is non-null it decides the key and bits is ignored, which is why the EC callers
     * pass 0.
     */
    private static KeyPair token(String alg, AlgorithmParameterSpec spec, int bits) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg, JCA);
        if (spec != null)
            kpg.initialize(spec);
        else
            kpg.initialize(bits);
        return kpg.generateKeyPair();
    }

    /**
     * No provider is named, so getInstance picks the first provider in preference order that
     * supports alg. The token providers were added with addProvider, which appends them after the
     * existing ones.
     */
    private static KeyPair jdk(String alg, AlgorithmParameterSpec spec, int bits) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
        if (spec != null)
            kpg.initialize(spec);
        else
            kpg.initialize(bits);
        return kpg.generateKeyPair();
    }

    /**
     * Signs msg on the token and verifies it with the JDK's own Signature; signs it with the JDK and
     * verifies that on the token with the JDK public key; the tampered message fails on the token.
     */
    private static void check(String name, KeyPair tokenPair, String jdkName, Provider jdkProvider, KeyPair jdkPair,
            AlgorithmParameterSpec spec, byte[] msg, byte[] tampered) throws Exception
    {
        Signature luna = Signature.getInstance(name, JCA);
        // setParameter must come before initSign so that the first sign already uses the
        // parameters.
        if (spec != null)
            luna.setParameter(spec);
        luna.initSign(tokenPair.getPrivate());
        luna.update(msg);
        byte[] tokenSig = luna.sign();

        Signature jdk = Signature.getInstance(jdkName, jdkProvider);
        if (spec != null)
            jdk.setParameter(spec);
        // The other provider is handed the token's public key object, so that provider must be
        // able to read it.
        jdk.initVerify(tokenPair.getPublic());
        jdk.update(msg);
        assertTrue(jdk.verify(tokenSig), name + ": token signature, JDK verify");

        // The same JDK object switches from verifying to signing with initSign.
        jdk.initSign(jdkPair.getPrivate());
        jdk.update(msg);
        byte[] jdkSig = jdk.sign();

        luna.initVerify(jdkPair.getPublic());
        luna.update(tampered);
        assertFalse(luna.verify(jdkSig), name + ": tampered message");
        // verify leaves the object ready for the next message
        luna.update(msg);
        assertTrue(luna.verify(jdkSig), name + ": JDK signature, token verify");
    }

    @Test
    void rsaPkcs1() throws Exception
    {
        // One 2048-bit pair per side serves all seven digests.
        KeyPair tokenPair = token("RSA", null, 2048);
        KeyPair jdkPair = jdk("RSA", null, 2048);
        Provider sun = Security.getProvider("SunRsaSign");
        for (String name : new String[] { "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA",
                "SHA512withRSA", "MD2withRSA", "MD5withRSA" })
            check(name, tokenPair, name, sun, jdkPair, null, MSG, TAMPERED);
        // raw: the input (here a SHA-256 DigestInfo) is padded and signed as given
        byte[] digestInfo = concat(new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
                0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 }, MessageDigest.getInstance("SHA-256").digest(MSG));
        // Cloned so that digestInfo stays intact; flipping the low bit of the last byte changes
        // only the hash part.
        byte[] tampered = digestInfo.clone();
        tampered[tampered.length - 1] ^= 1;
        // The token's raw name is RSA, while the counterpart is SunJCE's NONEwithRSA.
        check("RSA", tokenPair, "NONEwithRSA", Security.getProvider("SunJCE"), jdkPair, null, digestInfo, tampered);
    }

    @Test
    void rsaX931() throws Exception
    {
        // The Bouncy Castle provider is passed as an instance, not registered. It signs X9.31 with
        // an ordinary RSA pair from the default generator.
        check("SHA1withX9_31RSA", token("RSAX9_31", null, 2048), "SHA1withRSA/X9.31", new BouncyCastleProvider(),
                jdk("RSA", null, 2048), null, MSG, TAMPERED);
    }

    @Test
    void rsaPss() throws Exception
    {
        KeyPair tokenPair = token("RSA", null, 2048);
        KeyPair jdkPair = jdk("RSA", null, 2048);
        Provider sun = Security.getProvider("SunRsaSign");
        String[][] names = { { "SHA1withRSAandMGF1", "SHA-1" }, { "SHA224withRSAandMGF1", "SHA-224" },
                { "SHA256withRSAandMGF1", "SHA-256" }, { "SHA384withRSAandMGF1", "SHA-384" },
                { "SHA512withRSAandMGF1", "SHA-512" } };
        for (String[] n : names)
        {
            // Every digest uses salt length 20 and trailer field 1, so the salt length does not
            // follow the digest size.
            PSSParameterSpec spec = new PSSParameterSpec(n[1], "MGF1", new MGF1ParameterSpec(n[1]), 20, 1);
            check(n[0], tokenPair, "RSASSA-PSS", sun, jdkPair, spec, MSG, TAMPERED);
        }
        assertAlias(JCA, "Signature", "SHA-256/RSA/PSS", "SHA256withRSAandMGF1");

        // no parameters set: salt length 0
        Signature luna = Signature.getInstance("SHA256withRSAandMGF1", JCA);
        luna.initSign(tokenPair.getPrivate());
        luna.update(MSG);
        byte[] sig = luna.sign();
        Signature jdk = Signature.getInstance("RSASSA-PSS", sun);
        jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 0, 1));
        jdk.initVerify(tokenPair.getPublic());
        jdk.update(MSG);
        assertTrue(jdk.verify(sig), "default salt length 0");

        // parameters set after the default ones were made take their place
        PSSParameterSpec salt32 = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
        // There is no initSign between this and the earlier sign, so the new salt length applies
        // to the key already set.
        luna.setParameter(salt32);
        luna.update(MSG);
        sig = luna.sign();
        // The JDK object needs initVerify again after its parameters change.
        jdk.setParameter(salt32);
        jdk.initVerify(tokenPair.getPublic());
        jdk.update(MSG);
        assertTrue(jdk.verify(sig), "salt length 32 set after a sign");

        // the parameters set on a signature, read back
        PSSParameterSpec spec = new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1);
        luna = Signature.getInstance("SHA384withRSAandMGF1", JCA);
        luna.setParameter(spec);
        // getParameters must give back the digest, the MGF1 digest and the salt length exactly as
        // set.
        AlgorithmParameters params = luna.getParameters();
        PSSParameterSpec read = params.getParameterSpec(PSSParameterSpec.class);
        assertEquals("SHA-384", read.getDigestAlgorithm());
        assertEquals("SHA-384", ((MGF1ParameterSpec) read.getMGFParameters()).getDigestAlgorithm());
        assertEquals(48, read.getSaltLength());
    }

    @Test
    void dsa() throws Exception
    {
        KeyPair tokenPair = token("DSA", null, 1024);
        KeyPair jdkPair = jdk("DSA", null, 1024);
        Provider sun = Security.getProvider("SUN");
        check("SHA1withDSA", tokenPair, "SHA1withDSA", sun, jdkPair, null, MSG, TAMPERED);
        assertAlias(JCA, "Signature", "DSA", "SHA1withDSA");
        // Raw DSA signs its input as given, so both inputs are 20-byte SHA-1 hashes of the two
        // messages.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(MSG);
        byte[] tampered = MessageDigest.getInstance("SHA-1").digest(TAMPERED);
        check("RawDSA", tokenPair, "NONEwithDSA", sun, jdkPair, null, hash, tampered);
        assertAlias(JCA, "Signature", "NONEwithDSA", "RawDSA");

        // a sign refused for a short buffer is retried on the same data; a new initSign starts afresh
        Signature raw = Signature.getInstance("RawDSA", JCA);
        Signature jdk = Signature.getInstance("NONEwithDSA", sun);
        jdk.initVerify(tokenPair.getPublic());
        raw.initSign(tokenPair.getPrivate());
        raw.update(hash);
        // The 8-byte buffer is refused, but the data fed so far is kept. The next sign() therefore
        // signs hash without another update.
        assertThrows(SignatureException.class, () -> raw.sign(new byte[8], 0, 8));
        // The JDK verifier needs the data again because each verify resets it.
        jdk.update(hash);
        assertTrue(jdk.verify(raw.sign()), "retried sign");
        raw.update(tampered);
        // Tampered data is pending when this sign is refused; the initSign that follows must
        // discard it, or the signature would not verify.
        assertThrows(SignatureException.class, () -> raw.sign(new byte[8], 0, 8));
        raw.initSign(tokenPair.getPrivate());
        raw.update(hash);
        jdk.update(hash);
        assertTrue(jdk.verify(raw.sign()), "sign after a new initSign");
    }

    @Test
    void ecdsa() throws Exception
    {
        ECGenParameterSpec curve = new ECGenParameterSpec("secp521r1");
        // secp521r1 on both sides; the bit count 0 is not used because a spec is given.
        KeyPair tokenPair = token("EC", curve, 0);
        KeyPair jdkPair = jdk("EC", curve, 0);
        Provider sunEc = Security.getProvider("SunEC");
        // Each pair maps a token name to its SunEC counterpart. The last entry asks the token for
        // a signature by OID string and checks it against SHA1withECDSA.
        String[][] names = { { "SHA1withECDSA", "SHA1withECDSA" }, { "SHA224withECDSA", "SHA224withECDSA" },
                { "SHA256withECDSA", "SHA256withECDSA" }, { "SHA384withECDSA", "SHA384withECDSA" },
                { "SHA512withECDSA", "SHA512withECDSA" }, { "1.2.840.10045.4.1", "SHA1withECDSA" } };
        for (String[] n : names)
            check(n[0], tokenPair, n[1], sunEc, jdkPair, null, MSG, TAMPERED);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MSG);
        byte[] tampered = MessageDigest.getInstance("SHA-256").digest(TAMPERED);
        // Raw ECDSA gets 32-byte SHA-256 hashes while the key is on a 521-bit curve.
        check("ECDSA", tokenPair, "NONEwithECDSA", sunEc, jdkPair, null, hash, tampered);
        assertAlias(JCA, "Signature", "NONEwithECDSA", "ECDSA");

        // a malformed signature is refused and leaves nothing behind for the next message
        byte[] malformed = { 0x30, 0x06, 0x04, 0x01, 0x00, 0x04, 0x01, 0x00 };
        String[][] pairs = { { "SHA256withECDSA", "SHA256withECDSA" }, { "ECDSA", "NONEwithECDSA" } };
        for (String[] n : pairs)
        {
            // The raw variant takes the hash, while the digesting variant takes the message.
            byte[] data = n[0].equals("ECDSA") ? hash : MSG;
            Signature jdk = Signature.getInstance(n[1], sunEc);
            jdk.initSign(jdkPair.getPrivate());
            jdk.update(data);
            byte[] jdkSig = jdk.sign();
            Signature luna = Signature.getInstance(n[0], JCA);
            luna.initVerify(jdkPair.getPublic());
            luna.update(data);
            // A malformed signature throws rather than returning false. The data is then fed
            // again, so the verify that follows works on a reset object.
            assertThrows(SignatureException.class, () -> luna.verify(malformed));
            luna.update(data);
            assertTrue(luna.verify(jdkSig), n[0] + ": verify after a malformed signature");
        }

        // a curve smaller than the digest is refused
        Signature small = Signature.getInstance("SHA512withECDSA", JCA);
        // A P-256 key has a 256-bit order, smaller than SHA-512's 512-bit digest, so initSign
        // refuses it. The 521-bit key above accepted the same algorithm.
        PrivateKey p256 = token("EC", new ECGenParameterSpec("secp256r1"), 0).getPrivate();
        assertThrows(InvalidKeyException.class, () -> small.initSign(p256));
    }

    /**
     * Returns a new array holding a followed by b; it builds the raw RSA input from a prefix and a
     * hash.
     */
    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
