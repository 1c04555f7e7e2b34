package com.bribeto.crypto.X509;

import java.util.Arrays;

/**
 * Base of the ASN.1 types: one DER element, tag + length + content. The content octets are
 * kept in mValue and the encoding is built from them, so a subclass only has to turn its own
 * fields into content (EncodeValue) and back (DecodeValue).
 *
 * An AsnBase of its own holds an element of a type no subclass models (a time, a string, a
 * context specific tag ...) with the tag it was read with.
 */
public class AsnBase {

    protected byte[] mTag;
    protected byte[] mValue;

    /**
     * Create a new empty element; the subclass sets its content with Initialize
     */
    public AsnBase() {
    }

    /**
     * Create an element from DER encoded data, starting at offset and only reading length bytes
     *
     * @param value        byte array of DER encoded data
     * @param offset       start offset for reading the data
     * @param length       how many bytes we may read
     * @param contentClass passed on to DecodeValue
     */
    public AsnBase(byte[] value, int offset, int length, AsnBase contentClass) {
        Decode(value, offset, length, contentClass);
    }

    /**
     * Create an element with the given tag and content octets
     */
    AsnBase(int tag, byte[] content) {
        mTag = new byte[] {(byte) tag};
        Initialize(content);
    }

    /**
     * The tag of this type, or null if any tag is accepted (then the tag read is kept)
     */
    public byte[] SubclassTag() {
        return mTag;
    }

    /**
     * Set the content octets
     */
    protected void Initialize(byte[] content) {
        mValue = content;
    }

    /**
     * Turn the subclass's fields into content octets (with Initialize)
     */
    protected void EncodeValue() {
    }

    /**
     * Turn the content octets into the subclass's fields
     */
    protected void DecodeValue(byte[] content, AsnBase contentClass) {
    }

    /**
     * Decode the element at offset: check the tag, keep the content octets and hand them to
     * DecodeValue. Bytes after the element, within length, are not read.
     */
    public void Decode(byte[] data, int offset, int length, AsnBase contentClass) {
        byte[] tag = SubclassTag();

        if ((length < 2) || (offset < 0) || (offset + length > data.length)) {
            throw new AsnDecodingException("Invalid encoding: too short");
        }
        if (tag == null) {
            mTag = new byte[] {data[offset]};
        } else if (data[offset] != tag[0]) {
            throw new AsnDecodingException("Unexpected tag 0x" + Integer.toHexString(data[offset] & 0xff)
                    + " for " + getClass().getSimpleName());
        }
        byte[] octets = AsnUtils.extractLength(data, offset);
        int start = offset + 1 + octets.length;
        int len = AsnUtils.decodeLength(octets);
        if (start + len > offset + length) {
            throw new AsnDecodingException("Overran end of buffer");
        }
        mValue = Arrays.copyOfRange(data, start, start + len);
        DecodeValue(mValue, contentClass);
    }

    /**
     * Returns the content octets
     */
    public byte[] getValue() {
        return mValue.clone();
    }

    /**
     * Returns the DER encoding: tag, length octets, content octets
     */
    public byte[] getEncoded() {
        byte[] tag = SubclassTag();
        byte[] len = encodeLength(mValue);
        byte[] enc = new byte[tag.length + len.length + mValue.length];

        System.arraycopy(tag, 0, enc, 0, tag.length);
        System.arraycopy(len, 0, enc, tag.length, len.length);
        System.arraycopy(mValue, 0, enc, tag.length + len.length, mValue.length);
        return enc;
    }

    public int getEncodedLength() {
        return getEncoded().length;
    }

    /**
     * Returns the DER length octets for content: one byte below 128, else 0x80 + n and the
     * length in n bytes, most significant first. For example, 300 becomes 0x82 0x01 0x2C.
     */
    public static byte[] encodeLength(byte[] content) {
        int len = content.length;
        byte[] octets;
        int n;

        if (len < 128) {
            return new byte[] {(byte) len};
        }
        for (n = 1; (len >>> (8 * n)) != 0; n++) {
        }
        octets = new byte[n + 1];
        octets[0] = (byte) (0x80 + n);
        for (int x = n; x > 0; x--) {
            octets[x] = (byte) len;
            len >>>= 8;
        }
        return octets;
    }

    /**
     * Returns the length of the whole element (tag, length octets and content) at offset
     */
    public static int TupleLength(byte[] data, int offset) {
        byte[] octets = AsnUtils.extractLength(data, offset);
        return 1 + octets.length + AsnUtils.decodeLength(octets);
    }

    /**
     * Returns a copy of array with value appended; a null array counts as empty
     */
    public static int[] ExtendIntArray(int[] array, int value) {
        int[] result = (array == null) ? new int[1] : Arrays.copyOf(array, array.length + 1);
        result[result.length - 1] = value;
        return result;
    }

    /**
     * Returns a copy of array with value appended; a null array counts as empty
     */
    public static byte[] ExtendByteArray(byte[] array, byte value) {
        byte[] result = (array == null) ? new byte[1] : Arrays.copyOf(array, array.length + 1);
        result[result.length - 1] = value;
        return result;
    }
}
