/*
 * Holds, as static long fields, the PKCS#11 numbers that other provider classes pass to the token
 * or compare with its answers. For example, LunaSecretKey unwraps with CKM_DES3_CBC_PAD and asks
 * for CKO_SECRET_KEY. The values are fixed by the PKCS#11 standard, so they must not be changed.
 */
package com.bribeto.crypto;

/**
 * LunaTokenConstants - The PKCS#11 numbers the provider reads: object classes, key types,
 * attributes, mechanisms and return values.
 */
public class LunaTokenConstants
{
    /** Object classes */
    public static final long CKO_PUBLIC_KEY = 0x2L;
    public static final long CKO_PRIVATE_KEY = 0x3L;
    public static final long CKO_SECRET_KEY = 0x4L;

    /** Key types; CKK_ECDSA is the older name of CKK_EC */
    public static final long CKK_RSA = 0x0L;
    public static final long CKK_DSA = 0x1L;
    public static final long CKK_DH = 0x2L;
    public static final long CKK_EC = 0x3L;
    /**
     * Has the same value, 3, as CKK_EC, so a switch over key types cannot use both as case labels.
     */
    public static final long CKK_ECDSA = 0x3L;
    public static final long CKK_GENERIC_SECRET = 0x10L;
    public static final long CKK_RC2 = 0x11L;
    public static final long CKK_RC4 = 0x12L;
    public static final long CKK_DES = 0x13L;
    public static final long CKK_DES2 = 0x14L;
    public static final long CKK_DES3 = 0x15L;
    public static final long CKK_RC5 = 0x19L;
    public static final long CKK_AES = 0x1FL;
    public static final long CKK_ARIA = 0x26L;

    /** Attributes */
    public static final long CKA_MODULUS = 0x120L;
    public static final long CKA_MODULUS_BITS = 0x121L;
    public static final long CKA_PRIME = 0x130L;
    public static final long CKA_SUBPRIME = 0x131L;
    public static final long CKA_BASE = 0x132L;

    /** Mechanisms */
    public static final long CKM_RSA_PKCS_KEY_PAIR_GEN = 0x0L;
    public static final long CKM_X9_31_RSA_KEY_PAIR_GEN = 0xAL;
    public static final long CKM_RSA_PKCS_PSS = 0xDL;
    /**
     * Pads to whole 8-byte blocks, which is why LunaSecretKey sizes its wrapped blob as (length +
     * 8) & ~7; for 16 raw bytes that gives 24.
     */
    public static final long CKM_DES3_CBC_PAD = 0x136L;

    /** Return values */
    public static final long CKR_PIN_INCORRECT = 0xA0L;
}
