/*
 * Holds an ASN.1 object identifier as an int array of arcs and converts it to and from its DER
 * content bytes. The int array and dotted-string constructors fill mOID and encode it at once
 * through EncodeValue. DecodeValue rebuilds mOID from content bytes. The static arrays are
 * well-known algorithm and extension identifiers that callers match with Equals(int[]). mOID is
 * the only instance state and stays null after the no-argument constructor.
 */
package com.bribeto.crypto.X509;

import java.util.Arrays;

/**
 * This class represents an ASN.1 Object Identifier (OID)
 */
public class AsnOID extends AsnBase {

    /**
     * Universal tag 6 is the ASN.1 OBJECT IDENTIFIER type; SubclassTag returns this shared array.
     */
    private static final byte[] AsnOIDTag = {6};
    /**
     * Arcs in order, for example {1, 2, 840}; null until a constructor or DecodeValue sets it.
     */
    private int[] mOID;

    /**
     * Constants for matching with Equals(int[]) or for building an AsnOID; the int[] constructor
     * clones its argument, so an instance never shares these arrays.
     */
    public static final int[] rsaEncryption = new int[] {1, 2, 840, 113549, 1, 1, 1};
    public static final int[] md2WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 2};
    public static final int[] md5WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 4};
    public static final int[] sha1WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 5};
    public static final int[] sha224WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 14};
    public static final int[] sha256WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 11};
    public static final int[] sha384WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 12};
    public static final int[] sha512WithRSAEncryption = new int[] {1, 2, 840, 113549, 1, 1, 13};
    public static final int[] idDSA = new int[]{1, 2, 840, 10040, 4, 1};
    public static final int[] idDSAWithSHA1 = new int[]{1, 2, 840, 10040, 4, 3};
    public static final int[] idMd2 = new int[]{1, 2, 840, 113549, 2, 2};
    public static final int[] idMd5 = new int[]{1, 2, 840, 113549, 2, 5};
    public static final int[] idSHA1 = new int[]{1, 3, 14, 3, 2, 26};
    public static final int[] idSHA224 = new int[]{2, 16, 840, 1, 101, 3, 4, 2, 4};
    public static final int[] idSHA256 = new int[]{2, 16, 840, 1, 101, 3, 4, 2, 1};
    public static final int[] idSHA384 = new int[]{2, 16, 840, 1, 101, 3, 4, 2, 2};
    public static final int[] idSHA512 = new int[]{2, 16, 840, 1, 101, 3, 4, 2, 3};
    public static final int[] sha1WithECDSAEncryption = new int[] {1, 2, 840, 10045, 4, 1};
    public static final int[] sha224WithECDSAEncryption = new int[] {1, 2, 840, 10045, 4, 3, 1};
    public static final int[] sha256WithECDSAEncryption = new int[] {1, 2, 840, 10045, 4, 3, 2};
    public static final int[] sha384WithECDSAEncryption = new int[] {1, 2, 840, 10045, 4, 3, 3};
    public static final int[] sha512WithECDSAEncryption = new int[] {1, 2, 840, 10045, 4, 3, 4};
    public static final int[] idECDSA = new int[]{1, 2, 840, 10045, 2, 1};
    public static final int[] idRSAwithPSS = new int[]{1, 2, 840, 113549, 1, 1, 10};
    public static final int[] idMGF1 = new int[] {1,2,840,113549,1,1,8};
    public static final int[] idCeKeyUsage = new int[]{2,5,29,15};
    public static final int[] idCeExtKeyUsage = new int[]{2,5,29,37};
    public static final int[] idCeBasicConstraints = new int[]{2,5,29,19};
    public static final int[] dhKeyAgreement = new int[] { 1,2,840,113549,1,3,1 };


    /**
     * Create a new empty ASN.1 Object Identifier struct
     */
    public AsnOID() {
        mOID = null;
    }

    /**
     * Create a new OID with specific components
     *
     * @param oid OID array
     */
    public AsnOID(int[] oid) {
        // Cloning keeps later changes to the caller's array out of this OID, and encoding at once
        // rejects arrays shorter than two arcs.
        mOID = oid.clone();
        EncodeValue();
    }

    /**
     * Create a new OID from a period delimited String representation of the OID
     *
     * @param oidStr "1.2.3.4" style String representation of an OID
     */
    public AsnOID(String oidStr) {
        String sa[];
        mOID = null;

        // A string with an empty or non-numeric part, such as "1..2", fails parseInt and is
        // reported as an AsnDecodingException naming that part.
        sa = oidStr.split("\\.");
        for (String s : sa) {
            try {
                mOID = ExtendIntArray(mOID, Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw new AsnDecodingException("exception parsing oid string: '" + oidStr + "' ('" + s + "')");
            }
        }
        EncodeValue();
    }

    public AsnOID(byte[] value, int offset, int length) {
        super(value, offset, length, new AsnNull());
    }

    public AsnOID(byte[] value) {
        super(value, 0, value.length, new AsnNull());
    }

    public int[] GetOID() {
        // Returns a copy so callers cannot alter the stored arcs.
        return mOID.clone();
    }

    public String GetOIDAsString() {
        StringBuffer buffer = new StringBuffer();

        // Joins arcs with periods, so {1, 2, 840} becomes "1.2.840".
        for (int x = 0; x < mOID.length; x++) {
            if (x != 0) {
                buffer.append(".");
            }
            buffer.append(mOID[x]);
        }

        return buffer.toString();
    }

    public String toString() {
        return "AsnOID(" + GetOIDAsString() + ")";
    }

    public boolean Equals(AsnOID other) {
        // Arrays.equals compares arc by arc, and two instances whose mOID is null count as equal.
        return Arrays.equals(other.mOID, mOID);
    }

    public boolean Equals(int[] other) {
        return Arrays.equals(other, mOID);
    }

    public byte[] SubclassTag() {
        return AsnOIDTag;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        int i, t, x;

        mOID = null;
        if ((content == null) || (content.length == 0)) {
            throw new AsnDecodingException("Invalid OID encoding: too short");
        }
        // The first content byte packs the first two arcs as first*40+second, so 42 splits back
        // into 1 and 2.
        mOID = ExtendIntArray(mOID, content[0] / 40);
        mOID = ExtendIntArray(mOID, content[0] % 40);
        t = 0;
        for (x = 1; x < content.length; x++) {
            /*
             * Each component is base 128; bytes with the high bit set
             * are continued by the following byte
             */
            i = content[x];
            // Java bytes are signed, so a byte with the continuation bit set is negative here, and
            // masking with 127 keeps its seven value bits; for 840 the bytes 0x86 0x48 give t=6,
            // then 6*128+72=840.
            if (i < 0) {
                t = (t * 128) + (i & 127);
            } else {
                /* Last byte of a component: add it to the running total */
                t = (t * 128) + i;
                mOID = ExtendIntArray(mOID, t);
                t = 0;
            }
        }
        // A nonzero running total means the content ended inside a component.
        if (t != 0) {
            throw new AsnDecodingException("Invalid OID encoding: last value not terminated");
        }
    }

    protected void EncodeValue() {
        int x, y, b;
        byte v[];
        byte content[];

        if ((mOID == null) || (mOID.length < 2)) {
            throw new AsnEncodingException("Invalid OID");
        }
        // Inverse of the split in DecodeValue: arcs 1 and 2 become the byte 42.
        content = ExtendByteArray(null, (byte) (mOID[0] * 40 + mOID[1]));
        for (x = 2; x < mOID.length; x++) {
            b = mOID[x];
            v = null;
            y = 1;
            // Without this the while loop would not run for zero and the arc would emit no byte.
            if (b == 0) {
                /* A zero component is encoded as a single zero byte */
                v = ExtendByteArray(v, (byte) 0);
            }
            // Collects seven-bit groups least significant first, and only the first group
            // collected, which ends the component, lacks the 0x80 bit; for 840 this gives 72, then
            // 6+128=134.
            while (b != 0) {
                if (y == 1) {
                    /* Last byte is just 7 bits */
                    v = ExtendByteArray(v, (byte) (b % 128));
                    y = 0;
                } else {
                    /* All others are base 128, indicated with bit 7 */
                    v = ExtendByteArray(v, (byte) ((b % 128) + 128));
                }
                b = b / 128;
            }
            // Reversing puts the most significant group first, so 840 is written as 134, 72.
            for (y = v.length - 1; y >= 0; y--) {
                content = ExtendByteArray(content, v[y]);
            }
        }
        Initialize(content);
    }

}
