/*
 * Checks the two registered providers and the slot, token, login and session managers against a
 * three-slot token setup. Digests are compared with the JDK's SUN provider, and the tests also
 * cover LunaRNG, object counts, login by slot, label, PIN and role, session caching, HA status and
 * the switch of algorithm tables with the FIPS setting. The manager singletons keep login state
 * between tests, so backToAlpha runs after each one to undo whatever logins and settings that test
 * changed.
 */
package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.DigestException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.bribeto.cryptox.LunaJCEProvider;

/** Jobs 1 to 6: both providers, digests, LunaRNG, slots, login and sessions, HA status, FIPS mode. */
class StartTest extends LoggedInTest
{
    /**
     * Both managers are process-wide singletons, so a login or default slot set in one test is
     * still in place in the next unless backToAlpha resets it.
     */
    private final LunaSlotManager lsm = LunaSlotManager.getInstance();
    private final LunaTokenManager ltm = LunaTokenManager.getInstance();

    @AfterEach
    void backToAlpha()
    {
        // Slots 2 and 3 are logged out before alpha is logged in again, so a test that left beta
        // or the HA group logged in cannot change what the next test sees, such as the FIPS
        // setting.
        lsm.logout(2);
        lsm.logout(3);
        lsm.login("alpha", "userpin1");
        lsm.setDefaultSlot(1);
        // slotTokenAndObjectInformation turns extractability on; this puts it back.
        lsm.setSecretKeysExtractable(false);
    }

    @Test
    void bothProvidersFoundByName() throws Exception
    {
        assertTrue(Security.getProvider(JCA) instanceof LunaJCAProvider);
        assertTrue(Security.getProvider(JCE) instanceof LunaJCEProvider);
        assertEquals(JCA, MessageDigest.getInstance("SHA-256", JCA).getProvider().getName());
        assertEquals(JCE, Mac.getInstance("HmacSHA256", JCE).getProvider().getName());
    }

    @Test
    void digestsEqualTheJdks() throws Exception
    {
        byte[] data = new byte[2500];
        new Random(2).nextBytes(data);
        // The JCA provider must also answer to "SHA" as another name for SHA-1.
        assertAlias(JCA, "MessageDigest", "SHA", "SHA-1");
        for (String name : new String[] { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD5", "MD2" })
        {
            MessageDigest jdk = MessageDigest.getInstance(name, "SUN");
            MessageDigest md = MessageDigest.getInstance(name, JCA);
            assertEquals(jdk.getDigestLength(), md.getDigestLength(), name);
            assertArrayEquals(jdk.digest("abc".getBytes()), md.digest("abc".getBytes()), name);
            // more than one 1024-byte chunk, given in pieces
            md.update(data, 0, 1000);
            md.update(data[1000]);
            // The three updates give 1000 + 1 + 1499 = 2500 bytes, so the single-byte path is
            // exercised and the input crosses the 1024-byte boundary twice.
            md.update(data, 1001, 1499);
            assertArrayEquals(jdk.digest(data), md.digest(), name);
            // The 2500 bytes fed here are discarded by reset, so the next digest must equal the
            // JDK's digest of empty input.
            md.update(data);
            md.reset();
            assertArrayEquals(jdk.digest(), md.digest(), name);
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256", JCA);
        byte[] out = new byte[40];
        md.update(data);
        // The 40-byte buffer takes the 32-byte SHA-256 result at offsets 4 to 35, and the call
        // returns the length written.
        assertEquals(32, md.digest(out, 4, 36));
        assertArrayEquals(MessageDigest.getInstance("SHA-256", "SUN").digest(data), Arrays.copyOfRange(out, 4, 36));
        // A length of 31 is one byte short of the digest length, so nothing is written and the
        // call throws.
        assertEquals("buffer too small", assertThrows(DigestException.class, () -> md.digest(out, 0, 31)).getMessage());
    }

    @Test
    void lunaRngDrawsAndTakesASeed() throws Exception
    {
        SecureRandom rng = SecureRandom.getInstance("LunaRNG", JCA);
        byte[] a = new byte[32], b = new byte[32];
        rng.nextBytes(a);
        rng.setSeed("more seed".getBytes());
        rng.nextBytes(b);
        assertFalse(Arrays.equals(new byte[32], a));
        // Reseeding must not bring back the same output, so the second draw differs from the
        // first.
        assertFalse(Arrays.equals(a, b));
        assertThrows(LunaException.class, () -> rng.generateSeed(8));
    }

    @Test
    void slotTokenAndObjectInformation() throws Exception
    {
        assertEquals(3, lsm.getNumberOfSlots());
        assertEquals(3, ltm.GetNumberOfSlots());
        assertTrue(lsm.isTokenPresent(3) && ltm.IsTokenPresent(2));
        assertEquals("alpha", lsm.getTokenLabel(1));
        assertEquals("ha group", ltm.GetTokenLabel(3));
        // The expected values carry no trailing blanks, so the managers return labels and serials
        // without the blank padding of the PKCS#11 fields.
        assertEquals("150002", lsm.getTokenSerialNumber(2));
        assertEquals("1150003", ltm.GetTokenSerialNumber(3));
        assertEquals(100, lsm.getMaxObjectCount(1));
        assertEquals(100, ltm.getMaxObjectCount());
        assertEquals(1, lsm.getDefaultSlot());
        // Slot 2 is not logged in, so making it the default slot is refused and the login slot
        // stays 1.
        assertFalse(lsm.setDefaultSlot(2));
        assertEquals(1, ltm.GetLoginSlot());
        // Slot 2 is still not logged in here, and counting its objects throws.
        assertThrows(LunaException.class, () -> lsm.getCurrentObjectCount(2));

        ltm.SetSecretKeysExtractable(true);
        assertTrue(lsm.areSecretKeysExtractable());
        // persisting a key adds one object, destroying it takes it away
        int count = lsm.getCurrentObjectCount(1);
        assertEquals(count, ltm.getCurrentObjectCount());
        assertEquals(count, lsm.getCurrentTotalObjectCount());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", JCA);
        g.initialize(1024);
        LunaKey key = (LunaKey) g.generateKeyPair().getPrivate();
        // The nanoTime suffix gives each run a fresh alias, so the new persistent object does not
        // clash with one left by an earlier run.
        key.MakePersistent("StartTest-" + System.nanoTime());
        // With no slot argument the count is taken on the default slot, which is 1.
        assertEquals(count + 1, lsm.getCurrentObjectCount());
        key.DestroyKey();
        assertEquals(count, lsm.getCurrentObjectCount(1));
    }

    @Test
    void loginBySlotLabelPinAndRole()
    {
        assertTrue(lsm.login(3, "userpin3"));
        // Logging in by slot number adds slot 3 but leaves slot 1 as the default.
        assertEquals(1, lsm.getDefaultSlot());
        lsm.logout(3);
        assertNull(lsm.getSlot(3));
        // Login by label finds slot 3 even though the label here has an underscore where
        // GetTokenLabel gave a blank.
        assertTrue(lsm.login("ha_group", "userpin3"));
        assertTrue(lsm.setDefaultSlot(3));
        ltm.SetApplicationID(1, 7, 8);
        assertEquals(1, lsm.getDefaultSlot());

        // A second role on an already logged-in slot; logging that role out later leaves the
        // crypto officer login in place.
        assertTrue(lsm.login(1, UserRole.CRYPTO_USER, "cryptouser1"));
        LunaSlot alpha = lsm.getSlot(1);
        assertTrue(alpha.isLoggedIn(UserRole.CRYPTO_USER) && alpha.isLoggedIn(UserRole.CRYPTO_OFFICER));
        lsm.logout(1, UserRole.CRYPTO_USER);
        assertFalse(alpha.isLoggedIn(UserRole.CRYPTO_USER));
        assertTrue(alpha.isLoggedIn());

        assertEquals("PIN is incorrect", assertThrows(LunaException.class, () -> lsm.login(2, "userpin1")).getMessage());
        assertEquals("PIN is incorrect",
                     assertThrows(LunaException.class, () -> lsm.login(1, UserRole.CRYPTO_USER, "userpin1")).getMessage());
        // A rejected PIN leaves no slot object behind for slot 2.
        assertNull(lsm.getSlot(2));
        assertThrows(LunaException.class, () -> lsm.login("gamma", "userpin1"));

        // by PIN alone the slots are tried from 1 up, passing over those that refuse it
        lsm.logout(3);
        // Logging out every slot leaves no default slot, which is reported as -1.
        lsm.logout();
        assertFalse(lsm.isLoggedIn());
        assertEquals(-1, lsm.getDefaultSlot());
        assertEquals("Unable to login to any token", assertThrows(LunaException.class, () -> lsm.login("userpin9")).getMessage());
        // Slots 1 and 2 refuse userpin3, so the login lands on slot 3, which also becomes the
        // default slot.
        assertEquals(3, lsm.login("userpin3"));
        assertEquals(3, lsm.getDefaultSlot());
    }

    @Test
    void olderTokenManagerLogsOutTheDefaultSlotFirst()
    {
        ltm.Login("ha group", "userpin3");
        assertEquals(3, ltm.GetLoginSlot());
        assertNull(lsm.getSlot(1));
        ltm.Login(1, "userpin1");
        assertEquals(1, ltm.GetLoginSlot());
        assertNull(lsm.getSlot(3));
        // A wrong PIN raises nothing through this older call, and slot 1 stays the login slot.
        ltm.Login("wrong pin");
        assertEquals(1, ltm.GetLoginSlot());
        ltm.Logout();
        assertFalse(ltm.isLoggedIn());
        // With nothing logged in the FIPS setting reads -1.
        assertEquals(-1, ltm.GetCurrentFIPSSetting());
        // User type 0x80000001 is the limited-user role, as the next assertion checks.
        ltm.Login(1, 0x80000001, "cryptouser1");
        assertTrue(lsm.getSlot(1).isLoggedIn(UserRole.LIMITED_USER));
        assertEquals(1, ltm.GetCurrentFIPSSetting());
    }

    @Test
    void sessionsGotFreedCountedAndClosed()
    {
        // Closing slot 1's sessions first gives a known baseline for the counts that follow.
        assertTrue(LunaSessionManager.closeAllSessions(1));
        int open = LunaSessionManager.getSessionCount();
        assertEquals(open, LunaSessionManager.getTotalSessionCount());
        LunaSession s = LunaSessionManager.getSession();
        assertEquals(open + 1, LunaSessionManager.getSessionCount(1));
        // Free hands the session back to the cache: the count stays one higher, and the next
        // getSession returns the same object.
        s.Free();
        assertEquals(open + 1, LunaSessionManager.getSessionCount());
        assertSame(s, LunaSessionManager.getSession());
        s.Free();
        // Closing the cached sessions invalidates the freed session, so asking for its handle
        // throws.
        assertTrue(LunaSessionManager.closeAllCachedSessions());
        assertFalse(s.StillValid());
        assertThrows(LunaException.class, s::GetSessionHandle);
        assertEquals(open, LunaSessionManager.getSessionCount());

        LunaSession t = LunaSessionManager.getSession();
        // closeAllSessions also closes a session that was never freed.
        assertTrue(LunaSessionManager.closeAllSessions(1));
        assertFalse(t.StillValid());
        assertEquals(open, LunaSessionManager.getSessionCount());

        // Forcing the HSM sessions closed also ends the slot's login, so no new session can be
        // had.
        LunaSessionManager.forceAllHSMSessionsToClose(1);
        assertEquals(0, LunaSessionManager.getSessionCount(1));
        assertFalse(lsm.isLoggedIn());
        assertThrows(LunaException.class, () -> LunaSessionManager.getSession());

        // forcing every slot's sessions closed logs each slot out
        lsm.login(1, "userpin1");
        lsm.login(3, "userpin3");
        LunaSessionManager.forceAllHSMSessionsToClose();
        assertFalse(lsm.isLoggedIn());
        // The closing logout leaves a clean state for backToAlpha to log alpha back in.
        lsm.logout();
    }

    @Test
    void haGroupStatus()
    {
        LunaHAStatus status = lsm.getHAStatus(3);
        assertEquals(1150003L, status.getGroupSerial());
        assertEquals(2, status.getMemberCount());
        // Index 1 of the member list is the second member, whose serial is 150002.
        LunaHAStatus.LunaMemberState member = (LunaHAStatus.LunaMemberState) status.memberStatusList.get(1);
        assertEquals(150002L, member.getSerial());
        assertEquals(1150003L, ltm.GetHAStatus(3).getGroupSerial());

        // Layout is the group serial, then a serial and status pair for each member: group 9,
        // member 150001 with status 0, member 150004 with 0xE0, so the group is not OK.
        LunaHAStatus down = new LunaHAStatus(new long[] { 9, 150001, 0, 150004, 0xE0 });
        assertFalse(down.isOK());
        member = (LunaHAStatus.LunaMemberState) down.memberStatusList.get(1);
        assertEquals("e0 : CKR_TOKEN_NOT_PRESENT", member.getStatusMessage());
    }

    @Test
    void fipsSlotSwapsBothProvidersToTheirDisallowedTables() throws Exception
    {
        // While slot 1 reports setting 1, MD5, RC4 and HmacMD5 are all available.
        MessageDigest.getInstance("MD5", JCA);
        Cipher.getInstance("RC4", JCE);
        Mac.getInstance("HmacMD5", JCE);
        assertEquals(1, lsm.getFIPSSetting());

        // Logging in beta gives setting 0, and MD5, RC4 and HmacMD5 are then refused while SHA-256
        // and HmacSHA256 remain.
        assertTrue(lsm.login("beta", "userpin2"));
        assertEquals(0, lsm.getFIPSSetting());
        assertThrows(NoSuchAlgorithmException.class, () -> MessageDigest.getInstance("MD5", JCA));
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("RC4", JCE));
        assertThrows(NoSuchAlgorithmException.class, () -> Mac.getInstance("HmacMD5", JCE));
        MessageDigest.getInstance("SHA-256", JCA);
        Mac.getInstance("HmacSHA256", JCE);

        // Logging beta out restores setting 1 and the three algorithms that had been refused.
        lsm.logout(2);
        assertEquals(1, lsm.getFIPSSetting());
        MessageDigest.getInstance("MD5", JCA);
        Cipher.getInstance("RC4", JCE);
        Mac.getInstance("HmacMD5", JCE);
    }
}
