// Stand-in for the HSM and its client library (no HSM can be had here); see the class comment.
package com.bribeto.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Stand-in for the HSM and its client library: the state of the one emulated HSM of this JVM,
 * shared by every LunaAPI instance. Its slots come from hsm.properties beside this class; the
 * sessions and objects live in memory until the JVM ends.
 */
final class HsmState
{
    /** A slot (partition) of the HSM. */
    static final class Slot
    {
        String label;
        String serial;
        long maxObjects;
        /** PIN per PKCS#11 user type. */
        final Map<Long, String> pins = new HashMap<Long, String>();
        /** HSM policy values by policy number. */
        final Map<Long, Long> policies = new HashMap<Long, Long>();
        /** Serial numbers of the members when the slot is an HA group, else null. */
        long[] haMembers;
        /** The logins of this slot: session handle the login was made on, and its user type. */
        final Map<Integer, Long> logins = new HashMap<Integer, Long>();

        synchronized boolean loggedIn()
        { return !logins.isEmpty(); }
    }

    /** An open session; each kind of operation can be active once, as in PKCS#11. */
    static final class Session
    {
        final int handle;
        final Slot slot;
        Op digest, sign, verify, encrypt, decrypt;

        Session(int handle, Slot slot)
        { this.handle = handle; this.slot = slot; }
    }

    /** The state of one active operation of a session. */
    static final class Op
    {
        Obj key;
        MessageDigest md;
        Signature sig;
        Mac mac;
        Cipher cipher;
        /** Data gathered for a mechanism that works on the whole input at the end. */
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        /** Width in bytes of r and of s of a DSA/ECDSA signature (PKCS#11 form r||s). */
        int width;
        /** A result computed but not yet handed out because the caller's buffer was too small. */
        byte[] result;
    }

    /** An object (key or certificate) held by the HSM. */
    static final class Obj
    {
        int handle;
        Slot slot;
        long cls;
        long type;
        /** The key, as a JCA key object; null for a certificate. */
        Key key;
        /** Certificate DER (certificates only). */
        byte[] value;
        String label = "";
        boolean token = false;
        boolean extractable = true;
        /** The date the object was made persistent, as the caller gave it; empty while not. */
        byte[] date = new byte[0];
        byte[] fingerprint;

        /** Private and secret keys are private objects: they need a login. */
        boolean isPrivate()
        { return cls == 3 || cls == 4; }

        Obj copy()
        {
            Obj o = new Obj();
            o.slot = slot; o.cls = cls; o.type = type; o.key = key;
            o.value = value;
            o.label = label; o.token = token; o.extractable = extractable; o.date = date;
            return o;
        }
    }

    static final Map<Integer, Slot> slots = new TreeMap<Integer, Slot>();
    static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    static final Map<Integer, Obj> objects = new ConcurrentHashMap<Integer, Obj>();
    /** Session and object handles come from one counter, so they never collide. */
    static final AtomicInteger handles = new AtomicInteger();
    static final SecureRandom random;
    /** The HSM's own key: SIM blobs are sealed under it. */
    static final SecretKey masterKey;

    static
    {
        Properties p = new Properties();
        try (InputStream in = HsmState.class.getResourceAsStream("hsm.properties"))
        {
            p.load(in);
            random = SecureRandom.getInstance("DRBG", "SUN");
            KeyGenerator kg = KeyGenerator.getInstance("AES", "SunJCE");
            kg.init(256, random);
            masterKey = kg.generateKey();
        }
        catch (IOException | NoSuchAlgorithmException | NoSuchProviderException | NullPointerException e)
        {
            throw new ExceptionInInitializerError(e);
        }

        int count = Integer.parseInt(p.getProperty("slots").trim());
        for (int id = 1; id <= count; id++)
        {
            String pre = "slot." + id + ".";
            Slot s = new Slot();
            s.label = p.getProperty(pre + "label");
            s.serial = p.getProperty(pre + "serial").trim();
            s.maxObjects = Long.parseLong(p.getProperty(pre + "maxObjects").trim());
            for (String name : p.stringPropertyNames())
            {
                if (name.startsWith(pre + "pin."))
                    s.pins.put(Long.decode(name.substring(pre.length() + 4)), p.getProperty(name));
                else if (name.startsWith(pre + "policy."))
                    s.policies.put(Long.decode(name.substring(pre.length() + 7)),
                                   Long.decode(p.getProperty(name).trim()));
            }
            String members = p.getProperty(pre + "ha.members");
            if (members != null)
            {
                String[] m = members.split(",");
                s.haMembers = new long[m.length];
                for (int i = 0; i < m.length; i++)
                    s.haMembers[i] = Long.parseLong(m[i].trim());
            }
            slots.put(id, s);
        }
    }

    private HsmState()
    {
    }

    static int newHandle()
    { return handles.incrementAndGet(); }

    /** Closes a session; a login made on it ends with it. */
    static void close(Session s)
    {
        sessions.remove(s.handle);
        synchronized (s.slot)
        { s.slot.logins.remove(s.handle); }
    }
}
