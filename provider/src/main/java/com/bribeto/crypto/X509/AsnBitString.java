package com.bribeto.crypto.X509;

import java.util.Arrays;

/**
 * This class represents an ASN.1 BIT STRING. The first content octet counts the unused bits at
 * the end of the last octet; the bits follow, most significant bit first.
 */
public class AsnBitString extends AsnBase {

    private static final byte[] AsnBitStringTag = {3};

    AsnBitString() {
    }

    /**
     * Create a bit string of the first bitCount bits of bits
     *
     * @param bits     the bits, most significant bit of bits[0] first
     * @param bitCount how many bits are used
     */
    public AsnBitString(byte[] bits, int bitCount) {
        int n = (bitCount + 7) / 8;
        byte[] content = new byte[n + 1];

        content[0] = (byte) (8 * n - bitCount);
        System.arraycopy(bits, 0, content, 1, n);
        if (n > 0) {
            // DER wants the unused bits zero
            content[n] &= (byte) (0xff << content[0]);
        }
        Initialize(content);
    }

    AsnBitString(byte[] data, int offset, int length) {
        super(data, offset, length, null);
    }

    /**
     * Returns one boolean per bit, the first bit first
     */
    public boolean[] GetBitString() {
        boolean[] bits = new boolean[8 * (mValue.length - 1) - mValue[0]];

        for (int x = 0; x < bits.length; x++) {
            bits[x] = (mValue[1 + x / 8] & (0x80 >> (x % 8))) != 0;
        }
        return bits;
    }

    /**
     * Returns the octets holding the bits, without the unused bits count
     */
    byte[] GetBytes() {
        return Arrays.copyOfRange(mValue, 1, mValue.length);
    }

    public byte[] SubclassTag() {
        return AsnBitStringTag;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        if ((content.length == 0) || (content[0] < 0) || (content[0] > 7)
                || ((content.length == 1) && (content[0] != 0))) {
            throw new AsnDecodingException("Invalid BIT STRING encoding");
        }
    }
}
