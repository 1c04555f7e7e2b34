/*
 * Tests the provider's key stores and its X.509 certificate class against the token. Entries are
 * set, listed, read and deleted, and for LunaMP and LunaSIM they are also written to a stream and
 * loaded into a new store. Keys are 1024-bit RSA pairs made on the token, and certificates are
 * either self-signed for them by LunaCertificateX509 or parsed by the JDK from the fixed DER
 * certificate. assertSignsFor proves that a returned key is the private half of a certificate by
 * signing on the token and verifying with the JDK, and unique aliases keep entries from earlier
 * runs from clashing.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

/** Jobs 23-26: key stores Luna, Luna1_3, LunaMP, LunaSIM and LunaCertificateX509 on the token. */
class KeyStoreTest extends LoggedInTest
{
    /** A CA certificate made by the JDK's keytool: ECDSA-signed, with extensions, valid to 2124. */
    static final String PEM =
        "MIIBvDCCAWGgAwIBAgIIPnZWA9jzn+MwCgYIKoZIzj0EAwIwMTELMAkGA1UEBhMC"
      + "REUxEDAOBgNVBAoTB0V4YW1wbGUxEDAOBgNVBAMTB1Rlc3QgQ0EwIBcNMjUwMTAx"
      + "MTU1NDA1WhgPMjEyNDEyMDgxNTU0MDVaMDExCzAJBgNVBAYTAkRFMRAwDgYDVQQK"
      + "EwdFeGFtcGxlMRAwDgYDVQQDEwdUZXN0IENBMFkwEwYHKoZIzj0CAQYIKoZIzj0D"
      + "AQcDQgAEjrnjBG+LIP8c35xS9IV1+mcbN/B3Tzb3+SpF2Z2pa+P0RAinRagAvjZ1"
      + "Vhd5l8umoexyb4nhZ+6EFhUzxj2Nh6NhMF8wHQYDVR0OBBYEFFodLblAYVNZiEs3"
      + "5uAl0KV3nFZzMA4GA1UdDwEB/wQEAwIBhjAaBgNVHREEEzARgg9jYS5leGFtcGxl"
      + "LnRlc3QwEgYDVR0TAQH/BAgwBgEB/wIBAjAKBggqhkjOPQQDAgNJADBGAiEAusN5"
      + "3iQ9z6ghHo93cGjM2NXO/oiJ0fm83n6uY54RyJsCIQCUxayfpm4QOeZpZJ74XKA1"
      + "XGcTggHbf1xvXPh64jdDvQ==";

    /**
     * Validity bounds in whole seconds, so they survive the certificate's time encoding and
     * compare equal to the parsed notBefore and notAfter.
     */
    static final Date FROM = Date.from(Instant.parse("2025-01-01T00:00:00Z"));
    static final Date TO = Date.from(Instant.parse("2060-06-30T12:00:00Z"));

    static X509Certificate jdk(byte[] der) throws Exception
    {
        // Parsing with the SUN provider gives the JDK's own view of any DER certificate that the
        // token classes produce or receive.
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
            .generateCertificate(new ByteArrayInputStream(der));
    }

    static KeyPair tokenPair() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", JCA);
        g.initialize(1024);
        return g.generateKeyPair();
    }

    static LunaCertificateX509 selfSigned(KeyPair kp) throws Exception
    {
        // The serial comes from System.nanoTime, so two certificates made in one run differ.
        return LunaCertificateX509.SelfSign(kp, "CN=Key Owner, O=Example", BigInteger.valueOf(System.nanoTime()), FROM, TO);
    }

    static String unique(String name)
    {
        // The nanoTime suffix keeps each alias new, even on a token that still holds entries from
        // earlier runs.
        return "KeyStoreTest-" + name + "-" + System.nanoTime();
    }

    /** The key signs on the token; the JDK verifies with the public key of the JDK's parse of cert. */
    static void assertSignsFor(Key key, Certificate cert) throws Exception
    {
        byte[] data = "entry read back".getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withRSA", JCA);
        s.initSign((PrivateKey) key);
        s.update(data);
        byte[] sig = s.sign();
        Signature v = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        v.initVerify(jdk(cert.getEncoded()).getPublicKey());
        v.update(data);
        assertTrue(v.verify(sig));
    }

    @Test
    void tokenKeyStoreHoldsKeyAndTrustedCertificateEntries() throws Exception
    {
        assertAlias(JCA, "KeyStore", "Luna1_3", "Luna");
        X509Certificate trusted = jdk(Base64.getDecoder().decode(PEM));
        KeyStore ks = KeyStore.getInstance("Luna", JCA);
        // A null stream opens the store without reading any saved entries.
        ks.load(null, null);
        KeyPair kp = tokenPair();
        Certificate[] chain = { selfSigned(kp) };
        String alias = unique("Luna"), certAlias = alias + "-ca";
        // Token keys take a null password.
        ks.setKeyEntry(alias, kp.getPrivate(), null, chain);
        ks.setCertificateEntry(certAlias, trusted);

        List<String> aliases = Collections.list(ks.aliases());
        assertTrue(aliases.contains(alias) && aliases.contains(certAlias));
        // A name made of the alias plus "--cert0" must not appear among the aliases, and it is
        // also checked as gone after deletion below.
        assertFalse(aliases.contains(alias + "--cert0"));
        assertTrue(ks.isKeyEntry(alias) && !ks.isCertificateEntry(alias));
        assertTrue(ks.isCertificateEntry(certAlias) && !ks.isKeyEntry(certAlias));
        assertSignsFor(ks.getKey(alias, null), chain[0]);
        assertArrayEquals(chain, ks.getCertificateChain(alias));
        assertEquals(chain[0], ks.getCertificate(alias));
        assertEquals(trusted, ks.getCertificate(certAlias));
        assertEquals(certAlias, ks.getCertificateAlias(trusted));
        assertNotNull(ks.getCreationDate(alias));

        ks.deleteEntry(alias);
        ks.deleteEntry(certAlias);
        assertFalse(ks.containsAlias(alias) || ks.containsAlias(alias + "--cert0") || ks.containsAlias(certAlias));
        // Once the entry is deleted, getKey throws UnrecoverableKeyException, and
        // getCertificateChain returns null.
        assertThrows(UnrecoverableKeyException.class, () -> ks.getKey(alias, null));
        assertNull(ks.getCertificateChain(alias));
    }

    @Test
    void lunaMPStoresEntriesToAStreamAndLoadsThemAgain() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("LunaMP", JCA);
        ks.load(null, null);
        KeyPair kp = tokenPair();
        Certificate[] chain = { selfSigned(kp) };
        X509Certificate trusted = jdk(Base64.getDecoder().decode(PEM));
        String alias = unique("mp"), certAlias = alias + "-ca";
        ks.setKeyEntry(alias, kp.getPrivate(), null, chain);
        ks.setCertificateEntry(certAlias, trusted);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // store writes the entries to the stream with a null password, and load then rebuilds an
        // equal store from those bytes.
        ks.store(out, null);

        KeyStore back = KeyStore.getInstance("LunaMP", JCA);
        back.load(new ByteArrayInputStream(out.toByteArray()), null);
        // The loaded store holds exactly the two aliases, with no extra or missing entries.
        assertEquals(new HashSet<String>(Arrays.asList(alias, certAlias)), new HashSet<String>(Collections.list(back.aliases())));
        assertTrue(back.isKeyEntry(alias) && back.isCertificateEntry(certAlias));
        assertSignsFor(back.getKey(alias, null), chain[0]);
        assertArrayEquals(chain, back.getCertificateChain(alias));
        assertEquals(trusted, back.getCertificate(certAlias));
        assertEquals(certAlias, back.getCertificateAlias(trusted));

        byte[] corrupt = out.toByteArray();
        // Flipping one bit of byte 3 makes the loaded bytes unreadable, and load reports it as an
        // IOException.
        corrupt[3] ^= 1;
        KeyStore bad = KeyStore.getInstance("LunaMP", JCA);
        assertThrows(IOException.class, () -> bad.load(new ByteArrayInputStream(corrupt), null));

        // a deleted entry leaves the token at the next store
        back.deleteEntry(alias);
        back.deleteEntry(certAlias);
        // The deletions reach the token only through store, so a fresh Luna store is opened
        // afterwards to check that both aliases are gone.
        back.store(new ByteArrayOutputStream(), null);
        KeyStore token = KeyStore.getInstance("Luna", JCA);
        token.load(null, null);
        assertFalse(token.containsAlias(alias) || token.containsAlias(certAlias));
    }

    @Test
    void lunaMPSetKeyEntryKeepsOrReplacesTheEntryUnderATakenAlias() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("LunaMP", JCA);
        ks.load(null, null);
        KeyPair kp = tokenPair();
        Certificate[] chain = { selfSigned(kp) };
        String alias = unique("mp-taken");
        // The alias is first taken by a certificate entry.
        ks.setCertificateEntry(alias, jdk(Base64.getDecoder().decode(PEM)));
        // A public key with no chain is refused, and the certificate entry stays in place.
        assertThrows(KeyStoreException.class, () -> ks.setKeyEntry(alias, kp.getPublic(), null, null));
        assertTrue(ks.isCertificateEntry(alias));
        // A private key with a chain does replace the certificate entry.
        ks.setKeyEntry(alias, kp.getPrivate(), null, chain);
        assertTrue(ks.isKeyEntry(alias));
        assertArrayEquals(chain, ks.getCertificateChain(alias));
    }

    @Test
    void lunaMPLoadsAndStoresKeyEntriesWhoseTokenObjectsAreGone() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("LunaMP", JCA);
        ks.load(null, null);
        KeyPair kp = tokenPair();
        String alias = unique("mp-gone"), keyless = alias + "-key";
        ks.setKeyEntry(alias, kp.getPrivate(), null, new Certificate[] { selfSigned(kp) });
        KeyPair other = tokenPair();
        ks.setKeyEntry(keyless, other.getPrivate(), null, new Certificate[] { selfSigned(other) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is written while both entries are complete, and then the token loses the
        // first entry's certificate and the second entry's key.
        ks.store(out, null);
        ((LunaCertificateX509) ks.getCertificate(alias)).DestroyCert();
        ((LunaKey) ks.getKey(keyless, null)).DestroyKey();

        KeyStore back = KeyStore.getInstance("LunaMP", JCA);
        back.load(new ByteArrayInputStream(out.toByteArray()), null);
        // Loading and storing again both succeed: the entry without its certificate stays with an
        // empty chain, and the entry without its key is dropped.
        back.store(new ByteArrayOutputStream(), null);
        assertTrue(back.isKeyEntry(alias));
        assertEquals(0, back.getCertificateChain(alias).length);
        assertFalse(back.containsAlias(keyless));
    }

    @Test
    void certificateEntryDoesNotReplaceAKeyEntry() throws Exception
    {
        char[] pw = "sim secret".toCharArray();
        KeyPair kp = tokenPair();
        // LunaMP and LunaSIM must both refuse to replace a key entry with a certificate entry.
        for (String type : new String[] { "LunaMP", "LunaSIM" })
        {
            KeyStore ks = KeyStore.getInstance(type, JCA);
            ks.load(null, null);
            String alias = unique(type);
            ks.setKeyEntry(alias, kp.getPrivate(), pw, new Certificate[] { selfSigned(kp) });
            assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry(alias, jdk(Base64.getDecoder().decode(PEM))), type);
            assertTrue(ks.isKeyEntry(alias), type);
        }
    }

    @Test
    void lunaSIMKeepsCreationTimesWhateverTheLocale() throws Exception
    {
        Locale locale = Locale.getDefault();
        try
        {
            // The store is written under the US locale and read under the German one, so equal
            // creation dates show that the stream's dates do not depend on the locale.
            Locale.setDefault(Locale.US);
            KeyStore ks = KeyStore.getInstance("LunaSIM", JCA);
            ks.load(null, null);
            ks.setCertificateEntry("ca", jdk(Base64.getDecoder().decode(PEM)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, null);

            Locale.setDefault(Locale.GERMANY);
            KeyStore back = KeyStore.getInstance("LunaSIM", JCA);
            back.load(new ByteArrayInputStream(out.toByteArray()), null);
            assertEquals(ks.getCreationDate("ca"), back.getCreationDate("ca"));
        }
        finally
        {
            // The finally block restores the original default locale, even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    void lunaSIMKeysLeaveWrappedAndComeBackAsWorkingKeys() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("LunaSIM", JCA);
        ks.load(null, null);
        char[] pw = "sim secret".toCharArray();
        KeyPair kp = tokenPair();
        Certificate[] chain = { selfSigned(kp) };
        // ASCII key bytes, so the stored stream can be searched for them as text.
        SecretKeySpec aes = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");
        ks.setKeyEntry("rsa", kp.getPrivate(), pw, chain);
        ks.setKeyEntry("aes", aes, pw, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pw);
        // ISO-8859-1 maps each byte to one character, so this search finds the raw key bytes if
        // they were written unwrapped.
        assertFalse(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("0123456789abcdef"));

        KeyStore back = KeyStore.getInstance("LunaSIM", JCA);
        back.load(new ByteArrayInputStream(out.toByteArray()), pw);
        assertEquals(new HashSet<String>(Arrays.asList("rsa", "aes")), new HashSet<String>(Collections.list(back.aliases())));
        assertSignsFor(back.getKey("rsa", pw), chain[0]);
        assertArrayEquals(chain, back.getCertificateChain("rsa"));

        // The AES entry comes back as a LunaKey that encrypts on the token, and the JDK decrypts
        // that output with the original raw key.
        Key tokenAes = back.getKey("aes", pw);
        assertTrue(tokenAes instanceof LunaKey);
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding", JCE);
        c.init(Cipher.ENCRYPT_MODE, tokenAes);
        byte[] plain = "sixteen byte msg".getBytes(StandardCharsets.US_ASCII);
        Cipher d = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
        d.init(Cipher.DECRYPT_MODE, aes);
        assertArrayEquals(plain, d.doFinal(c.doFinal(plain)));

        // A wrong password makes the token refuse the key, so the error is LunaCryptokiException.
        assertThrows(LunaCryptokiException.class, () -> back.getKey("rsa", "wrong".toCharArray()));
    }

    @Test
    void certificateMadeForATokenKeyParsedVerifiedAndPersisted() throws Exception
    {
        KeyPair kp = tokenPair();
        for (String alg : new String[] { "SHA1withRSA", "SHA256withRSAandMGF1" })
        {
            BigInteger serial = BigInteger.valueOf(20250101L);
            LunaCertificateX509 made = LunaCertificateX509.SelfSign(alg, kp, "CN=Token Key, O=Example", serial, FROM, TO, 32);
            X509Certificate parsed = jdk(made.getEncoded());
            // The JDK's parse of the certificate verifies with its own public key, so the token's
            // self-signature is valid.
            parsed.verify(parsed.getPublicKey());
            assertEquals(new X500Principal("CN=Token Key, O=Example"), parsed.getSubjectX500Principal(), alg);
            assertEquals(serial, parsed.getSerialNumber(), alg);
            assertEquals(FROM, parsed.getNotBefore(), alg);
            assertEquals(TO, parsed.getNotAfter(), alg);
            // The certificate holds the same public key encoding as the token pair.
            assertArrayEquals(kp.getPublic().getEncoded(), parsed.getPublicKey().getEncoded(), alg);
            made.verify(kp.getPublic());
        }

        byte[] der = Base64.getDecoder().decode(PEM);
        X509Certificate jdkCert = jdk(der);
        LunaCertificateX509 luna = new LunaCertificateX509(jdkCert);
        // Wrapping the JDK's certificate keeps equality and byte-identical DER, and keeps the
        // public key.
        assertEquals(jdkCert, luna);
        assertArrayEquals(der, luna.getEncoded());
        assertEquals(jdkCert.getPublicKey(), luna.getPublicKey());
        luna.verify(jdkCert.getPublicKey());

        byte[] tampered = der.clone();
        // The last DER byte lies in the signature value, so flipping it makes verify throw
        // SignatureException.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(SignatureException.class, () -> new LunaCertificateX509(tampered).verify(jdkCert.getPublicKey()));

        String alias = unique("cert");
        // After MakePersistent the certificate is found by its alias with a persistence date, and
        // after DestroyCert it is no longer found.
        luna.MakePersistent(alias);
        LunaCertificateX509 found = LunaCertificateX509.LocateCertByAlias(alias);
        assertEquals(jdkCert, found);
        assertNotNull(found.GetDateMadePersistent());
        found.DestroyCert();
        assertNull(LunaCertificateX509.LocateCertByAlias(alias));
    }
}
