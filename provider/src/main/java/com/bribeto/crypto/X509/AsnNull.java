/*
 * Models the ASN.1 NULL, tag 5: the public constructor builds it with empty content, and decoding
 * from DER refuses any content bytes.
 */
package com.bribeto.crypto.X509;

/**
 * This class represents the ASN.1 NULL, an element with no content
 */
public class AsnNull extends AsnBase {

    private static final byte[] AsnNullTag = {5};

    public AsnNull() {
        Initialize(new byte[0]);
    }

    AsnNull(byte[] data, int offset, int length) {
        super(data, offset, length, null);
    }

    public byte[] SubclassTag() {
        return AsnNullTag;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        // A DER NULL is the two bytes 05 00, so any nonzero content length is refused.
        if (content.length != 0) {
            throw new AsnDecodingException("Invalid NULL encoding: content not empty");
        }
    }
}
