package com.bribeto.crypto.X509;

/**
 * Helpers for the DER length octets
 */
public class AsnUtils {

    /**
     * Return the length octets of the DER element whose tag is at offset. The short form is one
     * byte; the long form is 0x80 + n followed by n bytes, all of them returned.
     *
     * @param der    DER encoded data
     * @param offset offset of the element's tag
     */
    public static byte[] extractLength(byte[] der, int offset) {
        if (offset + 1 >= der.length) {
            throw new AsnDecodingException("Invalid encoding: no length octets");
        }
        int b = der[offset + 1] & 0xff;
        int n = (b < 0x80) ? 1 : 1 + (b & 0x7f);
        // 0x80 alone is BER's indefinite length, and more than four length bytes can't describe
        // an array length
        if ((b == 0x80) || (n > 5) || (offset + 1 + n > der.length)) {
            throw new AsnDecodingException("Invalid encoding: bad length octets");
        }
        byte[] octets = new byte[n];
        System.arraycopy(der, offset + 1, octets, 0, n);
        return octets;
    }

    /**
     * Return the content length the length octets describe
     *
     * @param lengthOctets length octets as returned by extractLength
     */
    public static int decodeLength(byte[] lengthOctets) {
        int len = lengthOctets[0] & 0xff;
        if (len < 0x80) {
            return len;
        }
        len = 0;
        for (int x = 1; x < lengthOctets.length; x++) {
            len = (len << 8) + (lengthOctets[x] & 0xff);
        }
        if (len < 0) {
            throw new AsnDecodingException("Invalid encoding: length too large");
        }
        return len;
    }
}
