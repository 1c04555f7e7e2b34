package com.bribeto.crypto.X509;

import java.util.Arrays;

/**
 * This class represents an ASN.1 SEQUENCE. Decoded items are typed by their tag: INTEGER, BIT
 * STRING, OCTET STRING, NULL, OID and SEQUENCE get their own classes, anything else is kept as
 * an AsnBase with its tag.
 */
public class AsnSequence extends AsnBase {

    private static final byte[] AsnSequenceTag = {0x30};
    protected AsnBase[] mList;

    /**
     * Create a new empty sequence; the subclass fills mList and calls EncodeValue
     */
    protected AsnSequence() {
    }

    /**
     * Create a sequence of the given items
     *
     * @param list the items, in order
     */
    public AsnSequence(AsnBase[] list) {
        mList = list.clone();
        EncodeValue();
    }

    /**
     * Create a new sequence from DER encoded data, starting at offset and only reading length
     * bytes
     */
    public AsnSequence(byte[] data, int offset, int length) {
        super(data, offset, length, null);
    }

    public byte[] SubclassTag() {
        return AsnSequenceTag;
    }

    public int GetSequenceSize() {
        return (mList == null) ? 0 : mList.length;
    }

    public AsnBase GetItem(int index) {
        return mList[index];
    }

    /**
     * The content is the items' encodings, one after the other
     */
    protected void EncodeValue() {
        byte[] content = new byte[0];

        for (AsnBase item : mList) {
            byte[] enc = item.getEncoded();
            int len = content.length;
            content = Arrays.copyOf(content, len + enc.length);
            System.arraycopy(enc, 0, content, len, enc.length);
        }
        Initialize(content);
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        int offs = 0;
        int l;

        mList = new AsnBase[0];
        while (offs < content.length) {
            l = TupleLength(content, offs);
            mList = ExtendAsnBaseArray(mList, ReadItem(content, offs, l));
            offs += l;
        }
    }

    /**
     * Decode one element of length bytes at offset, as the class its tag names
     */
    static AsnBase ReadItem(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 0x02:
                return new AsnInteger(data, offset, length);
            case 0x03:
                return new AsnBitString(data, offset, length);
            case 0x04:
                return new AsnOctetString(data, offset, length);
            case 0x05:
                return new AsnNull(data, offset, length);
            case 0x06:
                return new AsnOID(data, offset, length);
            case 0x30:
                return new AsnSequence(data, offset, length);
            default:
                return new AsnBase(data, offset, length, null);
        }
    }

    /**
     * Returns a copy of array with value appended; a null array counts as empty
     */
    public static AsnBase[] ExtendAsnBaseArray(AsnBase[] array, AsnBase value) {
        AsnBase[] result = (array == null) ? new AsnBase[1] : Arrays.copyOf(array, array.length + 1);
        result[result.length - 1] = value;
        return result;
    }
}
