// Stand-in for the HSM and its client library (no HSM can be had here); see the class comment.
package com.bribeto.crypto;

import com.bribeto.crypto.HsmState.Obj;
import com.bribeto.crypto.HsmState.Op;
import com.bribeto.crypto.HsmState.Session;
import com.bribeto.crypto.HsmState.Slot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the HSM and its client library: the HSM API that the provider calls.
 * <p>
 * No HSM can be had here, so this class does the HSM's work itself: every LunaAPI instance
 * works on the one emulated HSM of the JVM (HsmState: slots from hsm.properties, sessions,
 * login state, objects held as JCA key objects). Mechanisms are PKCS#11 numbers, done by the
 * JDK's providers (SUN, SunRsaSign, SunEC, SunJCE) and by BouncyCastle where the JDK lacks the
 * algorithm (RC5, X9.31 and raw PSS signatures, PBE key derivation). Failures throw
 * LunaCryptokiException carrying the PKCS#11 return value.
 */
public class LunaAPI
{
    public static final long CKM_RSA_PKCS = 0x1;
    public static final long CKM_ECDSA = 0x1041;

    // PKCS#11 return values
    private static final int CKR_FUNCTION_FAILED = 0x6;
    private static final int CKR_SLOT_ID_INVALID = 0x3;
    private static final int CKR_ARGUMENTS_BAD = 0x7;
    private static final int CKR_ATTRIBUTE_SENSITIVE = 0x11;
    private static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
    private static final int CKR_ATTRIBUTE_VALUE_INVALID = 0x13;
    private static final int CKR_DATA_LEN_RANGE = 0x21;
    private static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;
    private static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;
    private static final int CKR_FUNCTION_NOT_SUPPORTED = 0x54;
    private static final int CKR_KEY_HANDLE_INVALID = 0x60;
    private static final int CKR_KEY_SIZE_RANGE = 0x62;
    private static final int CKR_KEY_TYPE_INCONSISTENT = 0x63;
    private static final int CKR_KEY_UNEXTRACTABLE = 0x6A;
    private static final int CKR_MECHANISM_INVALID = 0x70;
    private static final int CKR_MECHANISM_PARAM_INVALID = 0x71;
    private static final int CKR_OBJECT_HANDLE_INVALID = 0x82;
    private static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
    private static final int CKR_PIN_INCORRECT = 0xA0;
    private static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
    private static final int CKR_TEMPLATE_INCONSISTENT = 0xD1;
    private static final int CKR_USER_NOT_LOGGED_IN = 0x101;
    private static final int CKR_USER_TYPE_INVALID = 0x103;
    private static final int CKR_WRAPPED_KEY_INVALID = 0x110;
    private static final int CKR_DOMAIN_PARAMS_INVALID = 0x130;
    private static final int CKR_BUFFER_TOO_SMALL = 0x150;
    /** Vendor value: no room for another persistent object (LunaTokenObject.MakePersistent tests it). */
    private static final int CKR_PARTITION_FULL = 0x8000001B;

    // PKCS#11 object classes and key types
    private static final long CKO_CERTIFICATE = 1, CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4;
    private static final long CKK_RSA = 0, CKK_DSA = 1, CKK_DH = 2, CKK_EC = 3, CKK_DES = 0x13, CKK_DES2 = 0x14,
            CKK_DES3 = 0x15, CKK_AES = 0x1F;

    /** Digest mechanisms (also the hash numbers of PSS and OAEP parameters). */
    private static final Map<Long, String> DIGESTS = new HashMap<Long, String>();
    /** MGF numbers of PSS and OAEP parameters. */
    private static final Map<Long, String> MGFS = new HashMap<Long, String>();
    private static final Map<Long, String> HMACS = new HashMap<Long, String>();
    /** Cipher mechanisms: "transformation[ parameter form]". */
    private static final Map<Long, String> CIPHERS = new HashMap<Long, String>();
    /** Secret key generation mechanisms: {key type, default length in bytes}. */
    private static final Map<Long, long[]> KEY_GENS = new HashMap<Long, long[]>();
    /** JCA algorithm of each key type. */
    private static final Map<Long, String> KEY_ALGS = new HashMap<Long, String>();
    /** JDK provider of each asymmetric key type. */
    private static final Map<Long, String> KEY_PROVIDERS = new HashMap<Long, String>();
    private static final Provider BC = new BouncyCastleProvider();

    static
    {
        DIGESTS.put(0x200L, "MD2");
        DIGESTS.put(0x210L, "MD5");
        DIGESTS.put(0x220L, "SHA-1");
        DIGESTS.put(0x255L, "SHA-224");
        DIGESTS.put(0x80000112L, "SHA-224");
        DIGESTS.put(0x250L, "SHA-256");
        DIGESTS.put(0x260L, "SHA-384");
        DIGESTS.put(0x270L, "SHA-512");
        MGFS.put(1L, "SHA-1");
        MGFS.put(2L, "SHA-256");
        MGFS.put(3L, "SHA-384");
        MGFS.put(4L, "SHA-512");
        MGFS.put(5L, "SHA-224");
        HMACS.put(0x211L, "HmacMD5");
        HMACS.put(0x221L, "HmacSHA1");
        HMACS.put(0x251L, "HmacSHA256");
        HMACS.put(0x261L, "HmacSHA384");
        HMACS.put(0x271L, "HmacSHA512");
        CIPHERS.put(0x1081L, "AES/ECB/NoPadding");
        CIPHERS.put(0x1082L, "AES/CBC/NoPadding iv");
        CIPHERS.put(0x1085L, "AES/CBC/PKCS5Padding iv");
        CIPHERS.put(0x121L, "DES/ECB/NoPadding");
        CIPHERS.put(0x122L, "DES/CBC/NoPadding iv");
        CIPHERS.put(0x125L, "DES/CBC/PKCS5Padding iv");
        CIPHERS.put(0x132L, "DESede/ECB/NoPadding");
        CIPHERS.put(0x133L, "DESede/CBC/NoPadding iv");
        CIPHERS.put(0x136L, "DESede/CBC/PKCS5Padding iv");
        CIPHERS.put(0x101L, "RC2/ECB/NoPadding rc2");
        CIPHERS.put(0x102L, "RC2/CBC/NoPadding rc2cbc");
        CIPHERS.put(0x105L, "RC2/CBC/PKCS5Padding rc2cbc");
        CIPHERS.put(0x111L, "ARCFOUR");
        CIPHERS.put(0x331L, "RC5/ECB/NoPadding rc5");
        CIPHERS.put(0x332L, "RC5/CBC/NoPadding rc5cbc");
        CIPHERS.put(0x335L, "RC5/CBC/PKCS5Padding rc5cbc");
        CIPHERS.put(0x1L, "RSA/ECB/PKCS1Padding");
        CIPHERS.put(0x3L, "RSA/ECB/NoPadding");
        CIPHERS.put(0x9L, "RSA/ECB/OAEPPadding oaep");
        KEY_GENS.put(0x131L, new long[] { CKK_DES3, 24 });
        KEY_ALGS.put(CKK_RSA, "RSA");
        KEY_ALGS.put(CKK_DSA, "DSA");
        KEY_ALGS.put(CKK_DH, "DiffieHellman");
        KEY_ALGS.put(CKK_EC, "EC");
        KEY_ALGS.put(0x10L, "GenericSecret");
        KEY_ALGS.put(0x11L, "RC2");
        KEY_ALGS.put(0x12L, "ARCFOUR");
        KEY_ALGS.put(CKK_DES, "DES");
        KEY_ALGS.put(CKK_DES2, "DESede");
        KEY_ALGS.put(CKK_DES3, "DESede");
        KEY_ALGS.put(0x19L, "RC5");
        KEY_ALGS.put(CKK_AES, "AES");
        KEY_ALGS.put(0x26L, "ARIA");
        KEY_PROVIDERS.put(CKK_RSA, "SunRsaSign");
        KEY_PROVIDERS.put(CKK_DSA, "SUN");
        KEY_PROVIDERS.put(CKK_DH, "SunJCE");
        KEY_PROVIDERS.put(CKK_EC, "SunEC");
    }

    public LunaAPI()
    {
    }

    /** Writes value as a 4-byte big-endian field, the integer form of mechanism parameters. */
    public static void EncodeInteger(byte[] buf, int off, int value)
    {
        buf[off] = (byte) (value >>> 24);
        buf[off + 1] = (byte) (value >>> 16);
        buf[off + 2] = (byte) (value >>> 8);
        buf[off + 3] = (byte) value;
    }

    // ------------------------------------------------------------------
    // Library, slots, sessions, login
    // ------------------------------------------------------------------

    /** The HSM's state is set up when this class first loads; nothing more to do. */
    public void Initialize()
    {
        HsmState.slots.size();
    }

    /** Closes every session, which also ends every login. */
    public void Finalize()
    {
        for (Session s : new ArrayList<Session>(HsmState.sessions.values()))
            HsmState.close(s);
    }

    public int GetNumberOfSlots()
    {
        return HsmState.slots.size();
    }

    /** 1 when the slot holds a token; every configured slot does. */
    public int IsTokenPresent(int slot)
    {
        slot("C_GetSlotInfo", slot);
        return 1;
    }

    /** The label, blank-padded to 32 characters as PKCS#11 gives it. */
    public String GetTokenLabel(int slot)
    {
        return String.format("%-32s", slot("C_GetTokenInfo", slot).label);
    }

    /** The serial number, blank-padded to 16 characters as PKCS#11 gives it. */
    public String GetTokenSerialNumber(int slot)
    {
        return String.format("%-16s", slot("C_GetTokenInfo", slot).serial);
    }

    /** The most persistent objects the slot holds. */
    public long GetMaxObjectCount(int slot)
    {
        return slot("C_GetTokenInfo", slot).maxObjects;
    }

    /** Application IDs change nothing that the HSM's callers read; the call is accepted. */
    public void SetAppIDs(int idOne, int idTwo)
    {
    }

    public int OpenSession(int slot)
    {
        Slot sl = slot("C_OpenSession", slot);
        int h = HsmState.newHandle();
        HsmState.sessions.put(h, new Session(h, sl));
        return h;
    }

    public void CloseSession(int session)
    {
        HsmState.close(session("C_CloseSession", session));
    }

    /** 1 when the session's slot is logged in, else 0 (also for a session that is no longer open). */
    public int CheckSessionState(int session)
    {
        Session s = HsmState.sessions.get(session);
        return (s != null && s.slot.loggedIn()) ? 1 : 0;
    }

    /** Logs the session's slot in as userType (1 or 0x80000001) when pin is that user's PIN. */
    public void Login(int session, long userType, String pin)
    {
        Session s = session("C_Login", session);
        String expected = s.slot.pins.get(userType);
        if (expected == null)
            throw new LunaCryptokiException("C_Login", CKR_USER_TYPE_INVALID);
        if (!expected.equals(pin))
            throw new LunaCryptokiException("C_Login", CKR_PIN_INCORRECT);
        synchronized (s.slot)
        { s.slot.logins.put(s.handle, userType); }
    }

    /** Ends the login made on this session; on a session that made none, every login of the slot. */
    public void Logout(int session)
    {
        Session s = session("C_Logout", session);
        synchronized (s.slot)
        {
            if (s.slot.logins.isEmpty())
                throw new LunaCryptokiException("C_Logout", CKR_USER_NOT_LOGGED_IN);
            if (s.slot.logins.remove(s.handle) == null)
                s.slot.logins.clear();
        }
    }

    public int TotalOpenSessionCount(int slot)
    {
        Slot sl = slot("C_GetTokenInfo", slot);
        int n = 0;
        for (Session s : HsmState.sessions.values())
            if (s.slot == sl)
                n++;
        return n;
    }

    /** Closes every session of the slot (C_CloseAllSessions), which logs the slot out. */
    public void ForceAllHSMSessionsToClose(int slot)
    {
        Slot sl = slot("C_CloseAllSessions", slot);
        for (Session s : new ArrayList<Session>(HsmState.sessions.values()))
            if (s.slot == sl)
                HsmState.close(s);
        synchronized (sl)
        { sl.logins.clear(); }
    }

    /** The value of an HSM policy of the slot; policy 12 is 0 when the HSM is in FIPS mode. */
    public long GetHSMPolicySetting(int slot, long policy)
    {
        Long v = slot("CA_GetHSMPolicySetting", slot).policies.get(policy);
        if (v == null)
            throw new LunaCryptokiException("CA_GetHSMPolicySetting", CKR_ARGUMENTS_BAD);
        return v;
    }

    /**
     * The HA state of the group in the given slot: group serial, then member serial and member
     * status (0 = CKR_OK, 0xE0 = CKR_TOKEN_NOT_PRESENT when no slot has that serial) per member.
     */
    public long[] nativeGetHAStatus(int group)
    {
        Slot g = slot("CA_GetHAState", group);
        if (g.haMembers == null)
            throw new LunaCryptokiException("CA_GetHAState", CKR_FUNCTION_NOT_SUPPORTED);
        long[] r = new long[1 + 2 * g.haMembers.length];
        r[0] = Long.parseLong(g.serial);
        for (int i = 0; i < g.haMembers.length; i++)
        {
            r[1 + 2 * i] = g.haMembers[i];
            r[2 + 2 * i] = 0xE0;
            for (Slot s : HsmState.slots.values())
                if (Long.parseLong(s.serial) == g.haMembers[i])
                    r[2 + 2 * i] = 0;
        }
        return r;
    }

    // ------------------------------------------------------------------
    // Objects, attributes, aliases
    // ------------------------------------------------------------------

    /** Handles of the persistent objects of the session's slot that the session may see. */
    public int[] GetKeyList(int session)
    {
        List<Obj> list = visible(session("C_FindObjects", session));
        int n = 0;
        for (Obj o : list)
            if (o.token)
                n++;
        int[] r = new int[n];
        n = 0;
        for (Obj o : list)
            if (o.token)
                r[n++] = o.handle;
        return r;
    }

    /**
     * The object labelled alias: -1 when none is, -2 when several are, unless exactly one of those
     * is a private or secret key (a key stored with its certificates under one alias).
     */
    public int LocateKeyByAlias(int session, String alias)
    {
        List<Obj> found = byAlias(session("C_FindObjects", session), alias);
        if (found.size() > 1)
        {
            List<Obj> keys = new ArrayList<Obj>();
            for (Obj o : found)
                if (o.isPrivate())
                    keys.add(o);
            found = keys.size() == 1 ? keys : found;
        }
        return found.isEmpty() ? -1 : found.size() > 1 ? -2 : found.get(0).handle;
    }

    /** The object labelled alias, whatever its class: -1 when none is, -2 when several are. */
    public int LocateKeyOnlyByAlias(int session, String alias)
    {
        List<Obj> found = byAlias(session("C_FindObjects", session), alias);
        return found.isEmpty() ? -1 : found.size() > 1 ? -2 : found.get(0).handle;
    }

    /** The object with the first length bytes of fingerprint as fingerprint: -1 none, -2 several. */
    public int LocateKeyByFingerprint(int session, byte[] fingerprint, int length)
    {
        byte[] fp = Arrays.copyOf(fingerprint, length);
        int found = -1;
        for (Obj o : visible(session("C_FindObjects", session)))
            if (Arrays.equals(fp, o.fingerprint))
                found = (found == -1) ? o.handle : -2;
        return found;
    }

    public long[] GetObjectClassAndType(int session, int handle)
    {
        Obj o = object("C_GetAttributeValue", session, handle, CKR_OBJECT_HANDLE_INVALID);
        return new long[] { o.cls, o.type };
    }

    /**
     * A byte-array attribute. Numbers are unsigned big-endian without leading zeros; CKA_EC_PARAMS
     * is the DER of the curve OID, CKA_EC_POINT the DER OCTET STRING of the uncompressed point;
     * 258 is the persistence date as AssignAlias got it (empty while the object is not
     * persistent); 0x80000002 is the fingerprint.
     */
    public byte[] GetLargeAttribute(int session, int handle, long attr)
    {
        String fn = "C_GetAttributeValue";
        Obj o = object(fn, session, handle, CKR_OBJECT_HANDLE_INVALID);
        Key k = o.key;
        if (attr == 0x102)
            return o.date.clone();
        if (attr == 0x80000002L)
            return o.fingerprint.clone();
        if (o.cls == CKO_CERTIFICATE)
        {
            if (attr == 0x11)
                return o.value.clone();
        }
        else if (k instanceof RSAKey)
        {
            if (attr == 0x120)
                return unsigned(((RSAKey) k).getModulus());
            if (attr == 0x122)
                return unsigned(k instanceof RSAPublicKey ? ((RSAPublicKey) k).getPublicExponent()
                                                          : ((RSAPrivateCrtKey) k).getPublicExponent());
        }
        else if (k instanceof DSAKey)
        {
            if (attr == 0x130)
                return unsigned(((DSAKey) k).getParams().getP());
            if (attr == 0x131)
                return unsigned(((DSAKey) k).getParams().getQ());
            if (attr == 0x132)
                return unsigned(((DSAKey) k).getParams().getG());
            if (attr == 0x11 && k instanceof DSAPublicKey)
                return unsigned(((DSAPublicKey) k).getY());
        }
        else if (k instanceof DHKey)
        {
            if (attr == 0x130)
                return unsigned(((DHKey) k).getParams().getP());
            if (attr == 0x132)
                return unsigned(((DHKey) k).getParams().getG());
            if (attr == 0x11 && k instanceof DHPublicKey)
                return unsigned(((DHPublicKey) k).getY());
        }
        else if (k instanceof ECKey)
        {
            try
            {
                if (attr == 0x180)
                    return ecParams(k).toASN1Primitive().getEncoded();
                if (attr == 0x181 && k instanceof ECPublicKey)
                {
                    int n = fieldBytes(k);
                    byte[] point = new byte[1 + 2 * n];
                    point[0] = 4;
                    fixed(((ECPublicKey) k).getW().getAffineX(), point, 1, n);
                    fixed(((ECPublicKey) k).getW().getAffineY(), point, 1 + n, n);
                    return new DEROctetString(point).getEncoded();
                }
            }
            catch (IOException e)
            {
                throw new LunaCryptokiException(fn, CKR_FUNCTION_FAILED);
            }
        }
        if (attr == 0x11 && o.isPrivate())
            throw new LunaCryptokiException(fn, CKR_ATTRIBUTE_SENSITIVE);
        throw new LunaCryptokiException(fn, CKR_ATTRIBUTE_TYPE_INVALID);
    }

    /** A number attribute: CKA_MODULUS_BITS, CKA_VALUE_LEN (bytes). */
    public long GetSmallAttribute(int session, int handle, long attr)
    {
        Obj o = object("C_GetAttributeValue", session, handle, CKR_OBJECT_HANDLE_INVALID);
        if (attr == 0x121 && o.key instanceof RSAKey)
            return ((RSAKey) o.key).getModulus().bitLength();
        if (attr == 0x161 && o.cls == CKO_SECRET_KEY)
            return o.key.getEncoded().length;
        throw new LunaCryptokiException("C_GetAttributeValue", CKR_ATTRIBUTE_TYPE_INVALID);
    }

    /** A boolean attribute: CKA_TOKEN (1, persistent). */
    public boolean GetBooleanAttribute(int session, int handle, long attr)
    {
        Obj o = object("C_GetAttributeValue", session, handle, CKR_OBJECT_HANDLE_INVALID);
        if (attr == 1)
            return o.token;
        throw new LunaCryptokiException("C_GetAttributeValue", CKR_ATTRIBUTE_TYPE_INVALID);
    }

    /**
     * Makes the object persistent under alias, with date (the bytes LunaTokenObject gives, kept as
     * attribute 258). A session object is copied into a new persistent object (C_CopyObject),
     * whose handle is returned; the caller deletes the old one. A persistent object only gets the
     * new alias and date, and keeps its handle.
     */
    public int AssignAlias(int session, int handle, String alias, byte[] date)
    {
        Obj o = object("C_SetAttributeValue", session, handle, CKR_OBJECT_HANDLE_INVALID);
        synchronized (o.slot)
        {
            if (o.token)
            {
                o.label = alias;
                o.date = date.clone();
                return o.handle;
            }
            int count = 0;
            for (Obj x : HsmState.objects.values())
                if (x.slot == o.slot && x.token)
                    count++;
            if (count >= o.slot.maxObjects)
                throw new LunaCryptokiException("C_CopyObject", CKR_PARTITION_FULL);
            Obj c = o.copy();
            c.token = true;
            c.label = alias;
            c.date = date.clone();
            return store(c);
        }
    }

    public void DeleteKey(int session, int handle)
    {
        HsmState.objects.remove(object("C_DestroyObject", session, handle, CKR_OBJECT_HANDLE_INVALID).handle);
    }

    /** The object's label; empty for an object never made persistent. */
    public String GetKeyAlias(int session, int handle)
    {
        return object("C_GetAttributeValue", session, handle, CKR_OBJECT_HANDLE_INVALID).label;
    }

    /**
     * Stores a DER X.509 certificate as a certificate object (class 1, CKC_X_509); CKA_VALUE (17)
     * gives the certificate back. The subject, issuer and serial number are not read back.
     */
    public int StoreCertificate(int session, byte[] subject, byte[] issuer, byte[] serialNumber, byte[] certificate)
    {
        Session s = session("C_CreateObject", session);
        Obj o = newObject(s, CKO_CERTIFICATE, 0, null);
        o.value = certificate.clone();
        return store(o);
    }

    // ------------------------------------------------------------------
    // Key generation and public key import
    // ------------------------------------------------------------------

    /** A new secret key of length bytes (the key type follows the mechanism). */
    public int GenerateSecretKey(int session, int length, int mechanism, boolean extractable)
    {
        String fn = "C_GenerateKey";
        Session s = loggedIn(fn, session);
        long[] gen = KEY_GENS.get((long) mechanism);
        if (gen == null)
            throw new LunaCryptokiException(fn, CKR_MECHANISM_INVALID);
        int len = length > 0 ? length : (int) gen[1];
        byte[] value = new byte[len];
        HsmState.random.nextBytes(value);
        if (gen[0] == CKK_DES || gen[0] == CKK_DES2 || gen[0] == CKK_DES3)
            for (int i = 0; i < len; i++)
                value[i] = (byte) ((value[i] & 0xFE) | (Integer.bitCount(value[i] & 0xFE) % 2 == 0 ? 1 : 0));
        Obj o = newObject(s, CKO_SECRET_KEY, gen[0], secretKey(fn, gen[0], value));
        o.extractable = extractable;
        return store(o);
    }

    /** An RSA key pair (mechanism 0 = PKCS#1, 0xA = X9.31 key generation); [public, private]. */
    public int[] GenerateRsaKeyPair(int session, int modulusBits, byte[] publicExponent, long mechanism)
    {
        String fn = "C_GenerateKeyPair";
        Session s = loggedIn(fn, session);
        if (mechanism != 0 && mechanism != 0xA)
            throw new LunaCryptokiException(fn, CKR_MECHANISM_INVALID);
        return generatePair(fn, s, CKK_RSA, "RSA", "SunRsaSign",
                new RSAKeyGenParameterSpec(modulusBits, new BigInteger(1, publicExponent)));
    }

    public int[] GenerateDsaKeyPair(int session, byte[] prime, byte[] subPrime, byte[] base)
    {
        String fn = "C_GenerateKeyPair";
        Session s = loggedIn(fn, session);
        return generatePair(fn, s, CKK_DSA, "DSA", "SUN",
                new DSAParameterSpec(new BigInteger(1, prime), new BigInteger(1, subPrime), new BigInteger(1, base)));
    }

    /** A DH key pair; bits is the private value's length, or the prime's length for the default. */
    public int[] GenerateDhKeyPair(int session, byte[] prime, byte[] base, int bits)
    {
        String fn = "C_GenerateKeyPair";
        Session s = loggedIn(fn, session);
        BigInteger p = new BigInteger(1, prime);
        return generatePair(fn, s, CKK_DH, "DiffieHellman", "SunJCE",
                new DHParameterSpec(p, new BigInteger(1, base), bits < p.bitLength() ? bits : 0));
    }

    /** An EC key pair on the named curve whose OID's DER (CKA_EC_PARAMS) is given; [public, private]. */
    public int[] GenerateECDsaKeyPair(int session, byte[] ecParamsDer)
    {
        String fn = "C_GenerateKeyPair";
        Session s = loggedIn(fn, session);
        String oid = curveOid(fn, ecParamsDer);
        try
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
            g.initialize(new ECGenParameterSpec(oid), HsmState.random);
            return pair(s, CKK_EC, g.generateKeyPair());
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException(fn, CKR_DOMAIN_PARAMS_INVALID);
        }
    }

    public int StoreRsaPublicKey(int session, byte[] exponent, byte[] modulus)
    {
        return storePublic(session, CKK_RSA, new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)),
                Security.getProvider("SunRsaSign"));
    }

    public int StoreDsaPublicKey(int session, byte[] prime, byte[] subPrime, byte[] base, byte[] value)
    {
        return storePublic(session, CKK_DSA, new DSAPublicKeySpec(new BigInteger(1, value), new BigInteger(1, prime),
                new BigInteger(1, subPrime), new BigInteger(1, base)), Security.getProvider("SUN"));
    }

    /** A DH public key; bits (the private value's length) is not needed to hold it. */
    public int StoreDhPublicKey(int session, byte[] prime, byte[] base, byte[] value, int bits)
    {
        return storePublic(session, CKK_DH, new DHPublicKeySpec(new BigInteger(1, value), new BigInteger(1, prime),
                new BigInteger(1, base)), Security.getProvider("SunJCE"));
    }

    /** An EC public key from the curve OID's DER and the point (DER OCTET STRING or raw). */
    public int StoreECDsaPublicKey(int session, byte[] ecParams, byte[] point)
    {
        String fn = "C_CreateObject";
        session(fn, session);
        String oid = curveOid(fn, ecParams);
        Provider p = Security.getProvider("SunEC");
        byte[] raw = point;
        try
        {
            ASN1Primitive a = ASN1Primitive.fromByteArray(point);
            if (a instanceof ASN1OctetString)
                raw = ((ASN1OctetString) a).getOctets();
        }
        catch (IOException | RuntimeException e)
        {
            raw = point;
        }
        ECPublicKeySpec spec;
        try
        {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC", p);
            ap.init(new ECGenParameterSpec(oid));
            ECParameterSpec params = ap.getParameterSpec(ECParameterSpec.class);
            spec = new ECPublicKeySpec(ECPointUtil.decodePoint(params.getCurve(), raw), params);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new LunaCryptokiException(fn, CKR_ATTRIBUTE_VALUE_INVALID);
        }
        return storePublic(session, CKK_EC, spec, p);
    }

    /**
     * A DES (928 PBE MD2/DES-CBC, 929 PBE MD5/DES-CBC: PKCS#5 v1.5 key derivation) or DES3 (936
     * PBE SHA1/DES3-EDE-CBC: PKCS#12 key derivation) key from a password; its 8-byte IV is written
     * into ivOut.
     */
    public int GeneratePBEKey(int session, long mechType, char[] password, byte[] salt, int iterationCount, byte[] ivOut)
    {
        String fn = "C_GenerateKey";
        Session s = loggedIn(fn, session);
        PBEParametersGenerator gen;
        if (mechType == 928 || mechType == 929)
            gen = new PKCS5S1ParametersGenerator(mechType == 928 ? new MD2Digest() : new MD5Digest());
        else if (mechType == 936)
            gen = new PKCS12ParametersGenerator(new SHA1Digest());
        else
            throw new LunaCryptokiException(fn, CKR_MECHANISM_INVALID);
        try
        {
            gen.init(mechType == 936 ? PBEParametersGenerator.PKCS12PasswordToBytes(password)
                                     : PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, iterationCount);
            ParametersWithIV derived = (ParametersWithIV) gen.generateDerivedParameters(mechType == 936 ? 192 : 64, 64);
            System.arraycopy(derived.getIV(), 0, ivOut, 0, Math.min(8, ivOut.length));
            long type = mechType == 936 ? CKK_DES3 : CKK_DES;
            byte[] key = ((KeyParameter) derived.getParameters()).getKey();
            return store(newObject(s, CKO_SECRET_KEY, type, secretKey(fn, type, key)));
        }
        catch (RuntimeException e)
        {
            if (e instanceof LunaCryptokiException)
                throw (LunaCryptokiException) e;
            throw new LunaCryptokiException(fn, CKR_MECHANISM_PARAM_INVALID);
        }
    }

    // ------------------------------------------------------------------
    // Digest, random
    // ------------------------------------------------------------------

    public void DigestInit(int session, long mechanism)
    {
        Session s = session("C_DigestInit", session);
        String name = DIGESTS.get(mechanism);
        if (name == null)
            throw new LunaCryptokiException("C_DigestInit", CKR_MECHANISM_INVALID);
        Op op = new Op();
        try
        {
            op.md = MessageDigest.getInstance(name, "SUN");
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException("C_DigestInit", CKR_MECHANISM_INVALID);
        }
        s.digest = op;
    }

    public void DigestUpdate(int session, byte[] data, int offset, int length)
    {
        Session s = session("C_DigestUpdate", session);
        if (s.digest == null)
            throw new LunaCryptokiException("C_DigestUpdate", CKR_OPERATION_NOT_INITIALIZED);
        s.digest.md.update(data, offset, length);
    }

    public byte[] DigestFinal(int session)
    {
        Session s = session("C_DigestFinal", session);
        if (s.digest == null)
            throw new LunaCryptokiException("C_DigestFinal", CKR_OPERATION_NOT_INITIALIZED);
        byte[] r = s.digest.md.digest();
        s.digest = null;
        return r;
    }

    public void SeedRandom(int session, byte[] seed)
    {
        session("C_SeedRandom", session);
        HsmState.random.setSeed(seed);
    }

    /** Fills out with random bytes. */
    public void GenerateRandom(int session, byte[] out)
    {
        session("C_GenerateRandom", session);
        HsmState.random.nextBytes(out);
    }

    // ------------------------------------------------------------------
    // Sign and verify (also MACs)
    // ------------------------------------------------------------------

    /**
     * Starts a signature or MAC. Mechanisms: RSA PKCS#1 raw over the given data (CKM_RSA_PKCS,
     * the data being a DigestInfo), SHA1 X9.31, PSS over a hash (0xD, params
     * [hash:4][mgf:4][saltLen:4]), DSA raw and DSA_SHA1, ECDSA raw over a hash (signatures as
     * r||s), HMACs.
     */
    public void SignInit(int session, long mechanism, int key, byte[] params)
    {
        Session s = session("C_SignInit", session);
        s.sign = signOp("C_SignInit", s, mechanism, key, params, true);
    }

    public void SignUpdate(int session, byte[] data, int offset, int length)
    {
        feed("C_SignUpdate", activeOp("C_SignUpdate", session("C_SignUpdate", session), true), data, offset, length);
    }

    /** Writes the signature or MAC into out at offset and returns its length. */
    public int SignFinal(int session, byte[] out, int offset, int length)
    {
        String fn = "C_SignFinal";
        Session s = session(fn, session);
        Op op = activeOp(fn, s, true);
        if (op.result == null)
        {
            try
            {
                if (op.mac != null)
                    op.result = op.mac.doFinal();
                else if (op.cipher != null)
                    op.result = op.cipher.doFinal(op.data.toByteArray());
                else
                    op.result = op.width > 0 ? toRaw(op.sig.sign(), op.width) : op.sig.sign();
            }
            catch (GeneralSecurityException | RuntimeException e)
            {
                s.sign = null;
                throw new LunaCryptokiException(fn, CKR_DATA_LEN_RANGE);
            }
        }
        if (length < op.result.length || out.length - offset < op.result.length)
            throw new LunaCryptokiException(fn, CKR_BUFFER_TOO_SMALL);
        System.arraycopy(op.result, 0, out, offset, op.result.length);
        s.sign = null;
        return op.result.length;
    }

    public void VerifyInit(int session, long mechanism, int key, byte[] params)
    {
        Session s = session("C_VerifyInit", session);
        s.verify = signOp("C_VerifyInit", s, mechanism, key, params, false);
    }

    public void VerifyUpdate(int session, byte[] data, int offset, int length)
    {
        feed("C_VerifyUpdate", activeOp("C_VerifyUpdate", session("C_VerifyUpdate", session), false), data, offset, length);
    }

    /** 1 when the signature is valid for the data, 0 when it is not. */
    public int VerifyFinal(int session, byte[] signature, int offset, int length)
    {
        Session s = session("C_VerifyFinal", session);
        Op op = activeOp("C_VerifyFinal", s, false);
        s.verify = null;
        byte[] sig = Arrays.copyOfRange(signature, offset, offset + length);
        try
        {
            if (op.width > 0)
            {
                if (sig.length != 2 * op.width)
                    return 0;
                sig = toDer(sig);
            }
            else if (op.key.key instanceof RSAKey)
            {
                // a signature whose leading zero bytes were dropped is padded back to the modulus size
                int k = (((RSAKey) op.key.key).getModulus().bitLength() + 7) / 8;
                if (sig.length < k)
                {
                    byte[] padded = new byte[k];
                    System.arraycopy(sig, 0, padded, k - sig.length, sig.length);
                    sig = padded;
                }
            }
            if (op.cipher != null)
                return MessageDigest.isEqual(op.cipher.doFinal(sig), op.data.toByteArray()) ? 1 : 0;
            return op.sig.verify(sig) ? 1 : 0;
        }
        catch (GeneralSecurityException | IOException | RuntimeException e)
        {
            return 0;
        }
    }

    // ------------------------------------------------------------------
    // Ciphers (mode 1 = encrypt, 0 = decrypt)
    // ------------------------------------------------------------------

    /**
     * Starts an encryption (mode 1) or decryption (mode 0). Mechanisms: AES, DES, DES3 (ECB, CBC,
     * CBC-PAD; params: IV as [length:1][iv], or the bare IV), RC2 ([effectiveBits:4], CBC
     * [effectiveBits:4][iv:8]), RC4, RC5 ([wordSizeBytes:4][rounds:4], CBC adds [ivLength:4][iv]),
     * RSA PKCS#1, RSA X.509 (raw) and RSA OAEP ([hash:4][mgf:4][sourceType:4][sourceLength:4][source]).
     */
    public void CipherInit(int mode, int session, long mechanism, int key, byte[] params)
    {
        String fn = mode == 1 ? "C_EncryptInit" : "C_DecryptInit";
        Session s = session(fn, session);
        Op op = new Op();
        op.key = object(fn, s, key, CKR_KEY_HANDLE_INVALID);
        op.cipher = cipher(fn, mechanism, op.key, params, mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        if (mode == 1)
            s.encrypt = op;
        else
            s.decrypt = op;
    }

    /** Single-part: processes the data and ends the operation; returns the bytes written at outOffset. */
    public int Cipher(int mode, int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    {
        String fn = mode == 1 ? "C_Encrypt" : "C_Decrypt";
        Session s = session(fn, session);
        Op op = cipherOp(fn, s, mode);
        try
        {
            int n = op.cipher.doFinal(in, inOffset, inLength, out, outOffset);
            endCipher(s, mode);
            return n;
        }
        catch (ShortBufferException e)
        {
            throw new LunaCryptokiException(fn, CKR_BUFFER_TOO_SMALL);
        }
        catch (GeneralSecurityException e)
        {
            endCipher(s, mode);
            throw new LunaCryptokiException(fn, dataError(mode, e));
        }
    }

    /** Returns the bytes written at outOffset. */
    public int CipherUpdate(int mode, int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    {
        String fn = mode == 1 ? "C_EncryptUpdate" : "C_DecryptUpdate";
        Session s = session(fn, session);
        Op op = cipherOp(fn, s, mode);
        try
        {
            return op.cipher.update(in, inOffset, inLength, out, outOffset);
        }
        catch (ShortBufferException e)
        {
            throw new LunaCryptokiException(fn, CKR_BUFFER_TOO_SMALL);
        }
    }

    /** Ends the operation; returns the bytes written at outOffset. */
    public int CipherFinal(int mode, int session, byte[] out, int outOffset)
    {
        String fn = mode == 1 ? "C_EncryptFinal" : "C_DecryptFinal";
        Session s = session(fn, session);
        Op op = cipherOp(fn, s, mode);
        try
        {
            int n = op.cipher.doFinal(out, outOffset);
            endCipher(s, mode);
            return n;
        }
        catch (ShortBufferException e)
        {
            throw new LunaCryptokiException(fn, CKR_BUFFER_TOO_SMALL);
        }
        catch (GeneralSecurityException e)
        {
            endCipher(s, mode);
            throw new LunaCryptokiException(fn, dataError(mode, e));
        }
    }

    // ------------------------------------------------------------------
    // Wrap and unwrap
    // ------------------------------------------------------------------

    /**
     * Encrypts the key with the wrapping key under the mechanism (as CipherInit): a secret key's
     * value, a private key's PKCS#8 encoding. The key must be extractable.
     */
    public byte[] WrapKey(int session, int wrappingKey, long mechanism, byte[] params, int key)
    {
        String fn = "C_WrapKey";
        Session s = session(fn, session);
        Obj w = object(fn, s, wrappingKey, CKR_KEY_HANDLE_INVALID);
        Obj k = object(fn, s, key, CKR_KEY_HANDLE_INVALID);
        if (k.key == null)
            throw new LunaCryptokiException(fn, CKR_KEY_HANDLE_INVALID);
        if (!k.extractable)
            throw new LunaCryptokiException(fn, CKR_KEY_UNEXTRACTABLE);
        try
        {
            return cipher(fn, mechanism, w, params, Cipher.ENCRYPT_MODE).doFinal(k.key.getEncoded());
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException(fn, CKR_KEY_SIZE_RANGE);
        }
    }

    /**
     * Decrypts wrapped with the unwrapping key (mechanism and params as CipherInit) into a new key
     * object of class objectClass (4 secret: the key value; 3 private: PKCS#8; 2 public: X.509) and
     * type keyType; returns its handle.
     */
    public int UnwrapKey(int session, int unwrappingKey, long mechanism, byte[] params, byte[] wrapped, long keyType, long objectClass)
    {
        String fn = "C_UnwrapKey";
        Session s = loggedIn(fn, session);
        Obj w = object(fn, s, unwrappingKey, CKR_KEY_HANDLE_INVALID);
        byte[] encoding;
        try
        {
            encoding = cipher(fn, mechanism, w, params, Cipher.DECRYPT_MODE).doFinal(wrapped);
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException(fn, CKR_WRAPPED_KEY_INVALID);
        }
        return store(newObject(s, objectClass, keyType, decodeKey(fn, objectClass, keyType, encoding)));
    }

    // ------------------------------------------------------------------
    // SIM: keys leave the HSM as sealed blobs and come back as working keys
    // ------------------------------------------------------------------

    /**
     * Seals the keys into a blob: AES-GCM under the HSM's own key, with the authentication
     * secrets (authSecretCount of them, lengths in secretLengths, bytes in secrets) as the
     * authenticated data, so only the same secrets open it again. secretType and simOptions are
     * not needed for that.
     */
    public byte[] SIMExtract(int session, int[] keys, int authSecretCount, int simOptions, long secretType,
                             int[] secretLengths, byte[] secrets)
    {
        String fn = "CA_SIMExtract";
        Session s = loggedIn(fn, session);
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(keys.length);
            for (int h : keys)
            {
                Obj o = object(fn, s, h, CKR_KEY_HANDLE_INVALID);
                if (o.key == null)
                    throw new LunaCryptokiException(fn, CKR_KEY_HANDLE_INVALID);
                byte[] enc = o.key.getEncoded();
                out.writeLong(o.cls);
                out.writeLong(o.type);
                out.writeBoolean(o.extractable);
                out.writeInt(enc.length);
                out.write(enc);
            }
            byte[] iv = new byte[12];
            HsmState.random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            c.init(Cipher.ENCRYPT_MODE, HsmState.masterKey, new GCMParameterSpec(128, iv), HsmState.random);
            c.updateAAD(authData(fn, authSecretCount, secretLengths, secrets));
            byte[] sealed = c.doFinal(bos.toByteArray());
            byte[] blob = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
            return blob;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new LunaCryptokiException(fn, CKR_FUNCTION_FAILED);
        }
    }

    /** Opens a blob from SIMExtract with the same secrets; returns the handles of the new keys. */
    public int[] SIMInsert(int session, int authSecretCount, long secretType, int[] secretLengths, byte[] secrets, byte[] blob)
    {
        String fn = "CA_SIMInsert";
        Session s = loggedIn(fn, session);
        byte[] plain;
        try
        {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            c.init(Cipher.DECRYPT_MODE, HsmState.masterKey, new GCMParameterSpec(128, blob, 0, 12));
            c.updateAAD(authData(fn, authSecretCount, secretLengths, secrets));
            plain = c.doFinal(blob, 12, blob.length - 12);
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            if (e instanceof LunaCryptokiException)
                throw (LunaCryptokiException) e;
            throw new LunaCryptokiException(fn, CKR_WRAPPED_KEY_INVALID);
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            int[] handles = new int[in.readInt()];
            for (int i = 0; i < handles.length; i++)
            {
                long cls = in.readLong();
                long type = in.readLong();
                boolean extractable = in.readBoolean();
                byte[] enc = new byte[in.readInt()];
                in.readFully(enc);
                Obj o = newObject(s, cls, type, decodeKey(fn, cls, type, enc));
                o.extractable = extractable;
                handles[i] = store(o);
            }
            return handles;
        }
        catch (IOException e)
        {
            throw new LunaCryptokiException(fn, CKR_WRAPPED_KEY_INVALID);
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static Slot slot(String fn, int id)
    {
        Slot s = HsmState.slots.get(id);
        if (s == null)
            throw new LunaCryptokiException(fn, CKR_SLOT_ID_INVALID);
        return s;
    }

    private static Session session(String fn, int handle)
    {
        Session s = HsmState.sessions.get(handle);
        if (s == null)
            throw new LunaCryptokiException(fn, CKR_SESSION_HANDLE_INVALID);
        return s;
    }

    /** The session, whose slot must be logged in. */
    private static Session loggedIn(String fn, int handle)
    {
        Session s = session(fn, handle);
        if (!s.slot.loggedIn())
            throw new LunaCryptokiException(fn, CKR_USER_NOT_LOGGED_IN);
        return s;
    }

    private static Obj object(String fn, int session, int handle, int invalid)
    {
        return object(fn, session(fn, session), handle, invalid);
    }

    /** An object of the session's slot; a private or secret key needs the slot logged in. */
    private static Obj object(String fn, Session s, int handle, int invalid)
    {
        Obj o = HsmState.objects.get(handle);
        if (o == null || o.slot != s.slot)
            throw new LunaCryptokiException(fn, invalid);
        if (o.isPrivate() && !s.slot.loggedIn())
            throw new LunaCryptokiException(fn, CKR_USER_NOT_LOGGED_IN);
        return o;
    }

    /** The objects of the session's slot that it may see, in handle order. */
    private static List<Obj> visible(Session s)
    {
        List<Obj> list = new ArrayList<Obj>();
        for (Obj o : new TreeMap<Integer, Obj>(HsmState.objects).values())
            if (o.slot == s.slot && (!o.isPrivate() || s.slot.loggedIn()))
                list.add(o);
        return list;
    }

    private static List<Obj> byAlias(Session s, String alias)
    {
        List<Obj> list = new ArrayList<Obj>();
        for (Obj o : visible(s))
            if (o.token && o.label.equals(alias))
                list.add(o);
        return list;
    }

    private static Obj newObject(Session s, long cls, long type, Key key)
    {
        Obj o = new Obj();
        o.slot = s.slot;
        o.cls = cls;
        o.type = type;
        o.key = key;
        return o;
    }

    /** Gives the object a handle and its fingerprint (SHA-1 of slot, handle and contents) and keeps it. */
    private static int store(Obj o)
    {
        o.handle = HsmState.newHandle();
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1", "SUN");
            md.update(o.slot.serial.getBytes(StandardCharsets.UTF_8));
            byte[] n = new byte[20];
            EncodeInteger(n, 0, o.handle);
            EncodeInteger(n, 4, (int) o.cls);
            EncodeInteger(n, 8, (int) o.type);
            md.update(n);
            md.update(o.key == null ? o.value : o.key.getEncoded());
            o.fingerprint = md.digest();
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException("C_CreateObject", CKR_FUNCTION_FAILED);
        }
        HsmState.objects.put(o.handle, o);
        return o.handle;
    }

    private static int[] pair(Session s, long type, KeyPair kp)
    {
        int pub = store(newObject(s, CKO_PUBLIC_KEY, type, kp.getPublic()));
        int pri = store(newObject(s, CKO_PRIVATE_KEY, type, kp.getPrivate()));
        return new int[] { pub, pri };
    }

    private static int[] generatePair(String fn, Session s, long type, String alg, String provider, AlgorithmParameterSpec spec)
    {
        try
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance(alg, provider);
            g.initialize(spec, HsmState.random);
            return pair(s, type, g.generateKeyPair());
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new LunaCryptokiException(fn, CKR_KEY_SIZE_RANGE);
        }
    }

    private static int storePublic(int session, long type, java.security.spec.KeySpec spec, Provider p)
    {
        String fn = "C_CreateObject";
        Session s = session(fn, session);
        PublicKey key;
        try
        {
            key = KeyFactory.getInstance(KEY_ALGS.get(type), p).generatePublic(spec);
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException(fn, CKR_ATTRIBUTE_VALUE_INVALID);
        }
        return store(newObject(s, CKO_PUBLIC_KEY, type, key));
    }

    /** A secret key value as a JCA key of the key type's algorithm (a double-length DES3 key made triple). */
    private static Key secretKey(String fn, long type, byte[] value)
    {
        String alg = KEY_ALGS.get(type);
        if (alg == null || type < 0x10)
            throw new LunaCryptokiException(fn, CKR_TEMPLATE_INCONSISTENT);
        if (alg.equals("DESede") && value.length == 16)
        {
            value = Arrays.copyOf(value, 24);
            System.arraycopy(value, 0, value, 16, 8);
        }
        return new SecretKeySpec(value, alg);
    }

    /** A key from its encoding: secret value, PKCS#8 private key or X.509 public key. */
    private static Key decodeKey(String fn, long cls, long type, byte[] enc)
    {
        if (cls == CKO_SECRET_KEY)
            return secretKey(fn, type, enc);
        String alg = KEY_ALGS.get(type);
        if (alg == null || type >= 0x10 || (cls != CKO_PRIVATE_KEY && cls != CKO_PUBLIC_KEY))
            throw new LunaCryptokiException(fn, CKR_TEMPLATE_INCONSISTENT);
        try
        {
            KeyFactory kf = KeyFactory.getInstance(alg, KEY_PROVIDERS.get(type));
            return cls == CKO_PRIVATE_KEY ? kf.generatePrivate(new PKCS8EncodedKeySpec(enc))
                                          : kf.generatePublic(new X509EncodedKeySpec(enc));
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            throw new LunaCryptokiException(fn, CKR_WRAPPED_KEY_INVALID);
        }
    }

    /** The algorithm parameters of an EC key as its encoding carries them (the curve OID for a named curve). */
    private static ASN1Encodable ecParams(Key k)
    {
        byte[] enc = k.getEncoded();
        return k instanceof PublicKey ? SubjectPublicKeyInfo.getInstance(enc).getAlgorithm().getParameters()
                                      : PrivateKeyInfo.getInstance(enc).getPrivateKeyAlgorithm().getParameters();
    }

    private static String curveOid(String fn, byte[] ecParamsDer)
    {
        try
        {
            return ASN1ObjectIdentifier.getInstance(ecParamsDer).getId();
        }
        catch (RuntimeException e)
        {
            throw new LunaCryptokiException(fn, CKR_DOMAIN_PARAMS_INVALID);
        }
    }

    private static int fieldBytes(Key k)
    {
        return (((ECKey) k).getParams().getCurve().getField().getFieldSize() + 7) / 8;
    }

    /** v as unsigned big-endian bytes without leading zeros (one zero byte for 0). */
    private static byte[] unsigned(BigInteger v)
    {
        byte[] b = v.toByteArray();
        return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** v right-aligned in n bytes of out at off. */
    private static void fixed(BigInteger v, byte[] out, int off, int n)
    {
        byte[] b = unsigned(v);
        int len = Math.min(b.length, n);
        System.arraycopy(b, b.length - len, out, off + n - len, len);
    }

    /** DER SEQUENCE { r, s } to r||s, each width bytes. */
    private static byte[] toRaw(byte[] der, int width)
    {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        byte[] raw = new byte[2 * width];
        fixed(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), raw, 0, width);
        fixed(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), raw, width, width);
        return raw;
    }

    /** r||s to DER SEQUENCE { r, s }. */
    private static byte[] toDer(byte[] raw) throws IOException
    {
        int w = raw.length / 2;
        return new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, w))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, w, raw.length))) }).getEncoded();
    }

    /** The authenticated data of a SIM blob: each secret as [length:4][bytes]. */
    private static byte[] authData(String fn, int count, int[] lengths, byte[] secrets)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int off = 0;
            for (int i = 0; i < count; i++)
            {
                byte[] len = new byte[4];
                EncodeInteger(len, 0, lengths[i]);
                bos.write(len);
                bos.write(secrets, off, lengths[i]);
                off += lengths[i];
            }
            return bos.toByteArray();
        }
        catch (IOException | RuntimeException e)
        {
            throw new LunaCryptokiException(fn, CKR_ARGUMENTS_BAD);
        }
    }

    private static PSSParameterSpec pss(String fn, byte[] params)
    {
        if (params == null || params.length == 0)
            throw new LunaCryptokiException(fn, CKR_MECHANISM_PARAM_INVALID);
        ByteBuffer b = ByteBuffer.wrap(params);
        String h = DIGESTS.get((long) b.getInt());
        String m = MGFS.get((long) b.getInt());
        int salt = b.getInt();
        if (h == null || m == null)
            throw new LunaCryptokiException(fn, CKR_MECHANISM_PARAM_INVALID);
        return new PSSParameterSpec(h, "MGF1", new MGF1ParameterSpec(m), salt, 1);
    }

    private static Op signOp(String fn, Session s, long mech, int key, byte[] params, boolean sign)
    {
        Op op = new Op();
        op.key = object(fn, s, key, CKR_KEY_HANDLE_INVALID);
        Key k = op.key.key;
        if (k == null)
            throw new LunaCryptokiException(fn, CKR_KEY_HANDLE_INVALID);
        try
        {
            if (mech == CKM_RSA_PKCS)
            {
                // PKCS#1 v1.5 block type 1 over the data as given
                if (!(k instanceof RSAKey))
                    throw new InvalidKeyException();
                op.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                op.cipher.init(sign ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, HsmState.random);
                return op;
            }
            if (HMACS.containsKey(mech))
            {
                op.mac = Mac.getInstance(HMACS.get(mech), "SunJCE");
                op.mac.init(k);
                return op;
            }
            String alg;
            Provider p;
            AlgorithmParameterSpec spec = null;
            if (mech == 0xC)
            {
                alg = "SHA1withRSA/X9.31";
                p = BC;
            }
            else if (mech == 0xD)
            {
                alg = "RAWRSASSA-PSS";
                p = BC;
                spec = pss(fn, params);
            }
            else if (mech == 0x11 || mech == 0x12)
            {
                alg = mech == 0x11 ? "NONEwithDSA" : "SHA1withDSA";
                p = Security.getProvider("SUN");
                op.width = (((DSAKey) k).getParams().getQ().bitLength() + 7) / 8;
            }
            else if (mech == CKM_ECDSA)
            {
                alg = "NONEwithECDSA";
                p = Security.getProvider("SunEC");
                op.width = fieldBytes(k);
            }
            else
                throw new LunaCryptokiException(fn, CKR_MECHANISM_INVALID);
            op.sig = Signature.getInstance(alg, p);
            if (spec != null)
                op.sig.setParameter(spec);
            if (sign)
                op.sig.initSign((PrivateKey) k, HsmState.random);
            else
                op.sig.initVerify((PublicKey) k);
            return op;
        }
        catch (InvalidKeyException | ClassCastException e)
        {
            throw new LunaCryptokiException(fn, CKR_KEY_TYPE_INCONSISTENT);
        }
        catch (GeneralSecurityException | BufferUnderflowException e)
        {
            throw new LunaCryptokiException(fn, CKR_MECHANISM_PARAM_INVALID);
        }
    }

    private static Op activeOp(String fn, Session s, boolean sign)
    {
        Op op = sign ? s.sign : s.verify;
        if (op == null)
            throw new LunaCryptokiException(fn, CKR_OPERATION_NOT_INITIALIZED);
        return op;
    }

    private static void feed(String fn, Op op, byte[] data, int offset, int length)
    {
        try
        {
            if (op.mac != null)
                op.mac.update(data, offset, length);
            else if (op.sig != null)
                op.sig.update(data, offset, length);
            else
                op.data.write(data, offset, length);
        }
        catch (GeneralSecurityException e)
        {
            throw new LunaCryptokiException(fn, CKR_OPERATION_NOT_INITIALIZED);
        }
    }

    /** A JCA cipher set up for the mechanism, key and "Luna"-encoded parameters. */
    private static Cipher cipher(String fn, long mech, Obj key, byte[] params, int jceMode)
    {
        String entry = CIPHERS.get(mech);
        if (entry == null)
            throw new LunaCryptokiException(fn, CKR_MECHANISM_INVALID);
        if (key.key == null)
            throw new LunaCryptokiException(fn, CKR_KEY_HANDLE_INVALID);
        String[] e = entry.split(" ");
        String transformation = e[0];
        String form = e.length > 1 ? e[1] : "";
        byte[] pb = params == null ? new byte[0] : params;
        ByteBuffer b = ByteBuffer.wrap(pb);
        Provider p = Security.getProvider("SunJCE");
        AlgorithmParameterSpec spec = null;
        try
        {
            if (form.equals("iv"))
            {
                int block = transformation.startsWith("AES") ? 16 : 8;
                spec = new IvParameterSpec(pb.length == block ? pb : Arrays.copyOfRange(pb, 1, 1 + (pb[0] & 0xFF)));
            }
            else if (form.equals("rc2"))
                spec = new RC2ParameterSpec(b.getInt());
            else if (form.equals("rc2cbc"))
            {
                int bits = b.getInt();
                byte[] iv = new byte[8];
                b.get(iv);
                spec = new RC2ParameterSpec(bits, iv);
            }
            else if (form.startsWith("rc5"))
            {
                int wordSize = b.getInt();
                int rounds = b.getInt();
                if (wordSize == 8)
                    transformation = transformation.replace("RC5", "RC5-64");
                p = BC;
                if (form.equals("rc5"))
                    spec = new RC5ParameterSpec(16, rounds, wordSize * 8);
                else
                {
                    byte[] iv = new byte[b.getInt()];
                    b.get(iv);
                    spec = new RC5ParameterSpec(16, rounds, wordSize * 8, iv);
                }
            }
            else if (form.equals("oaep") && pb.length > 0)
            {
                String hash = DIGESTS.get((long) b.getInt());
                String mgf = MGFS.get((long) b.getInt());
                b.getInt(); // source type: 1, data specified
                byte[] source = new byte[b.getInt()];
                b.get(source);
                if (hash == null || mgf == null)
                    throw new LunaCryptokiException(fn, CKR_MECHANISM_PARAM_INVALID);
                spec = new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(mgf), new PSource.PSpecified(source));
            }
            Cipher c = Cipher.getInstance(transformation, p);
            c.init(jceMode, key.key, spec, HsmState.random);
            return c;
        }
        catch (InvalidKeyException e1)
        {
            throw new LunaCryptokiException(fn, CKR_KEY_TYPE_INCONSISTENT);
        }
        catch (GeneralSecurityException | BufferUnderflowException | IllegalArgumentException | IndexOutOfBoundsException e1)
        {
            throw new LunaCryptokiException(fn, CKR_MECHANISM_PARAM_INVALID);
        }
    }

    private static Op cipherOp(String fn, Session s, int mode)
    {
        Op op = mode == 1 ? s.encrypt : s.decrypt;
        if (op == null)
            throw new LunaCryptokiException(fn, CKR_OPERATION_NOT_INITIALIZED);
        return op;
    }

    private static void endCipher(Session s, int mode)
    {
        if (mode == 1)
            s.encrypt = null;
        else
            s.decrypt = null;
    }

    private static int dataError(int mode, GeneralSecurityException e)
    {
        if (e instanceof BadPaddingException && !(e instanceof AEADBadTagException))
            return CKR_ENCRYPTED_DATA_INVALID;
        return mode == 1 ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE;
    }
}
