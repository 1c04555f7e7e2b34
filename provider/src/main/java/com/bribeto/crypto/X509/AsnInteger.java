package com.bribeto.crypto.X509;

import java.math.BigInteger;

/**
 * This class represents an ASN.1 INTEGER; the content is the two's complement value in the
 * fewest bytes, as BigInteger.toByteArray gives it
 */
public class AsnInteger extends AsnBase {

    private static final byte[] AsnIntegerTag = {2};

    public AsnInteger(BigInteger value) {
        Initialize(value.toByteArray());
    }

    AsnInteger(byte[] data, int offset, int length) {
        super(data, offset, length, null);
    }

    /**
     * Read the INTEGER at offset; bytes after it, within length, are not read
     */
    public static AsnInteger ReadAsInteger(byte[] data, int offset, int length) {
        return new AsnInteger(data, offset, length);
    }

    public BigInteger GetBigIntegerValue() {
        return new BigInteger(mValue);
    }

    /**
     * The low 32 bits of the value
     */
    public int GetIntValue() {
        return GetBigIntegerValue().intValue();
    }

    public byte[] SubclassTag() {
        return AsnIntegerTag;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        if (content.length == 0) {
            throw new AsnDecodingException("Invalid INTEGER encoding: no content");
        }
    }

    public String toString() {
        return "AsnInteger(" + GetBigIntegerValue() + ")";
    }
}
