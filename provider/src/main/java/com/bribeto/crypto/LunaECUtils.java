package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnUtils;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Static helpers for EC point encoding and decoding, curve names, and rewriting the DER of a
 * characteristic-two curve basis.
 */
public class LunaECUtils {

    //
    // Search for the OID for a custom basis curve (encoding is 2A 86 48 CE 3D 01 02 03)
    // Knuth-Morris-Pratt algorithm

    private static int[] failure;
    private static byte[] basisOid;

    static {
        // The failure table must exist before kmpSearch runs, so transcodeChar2Encoding depends on
        // this class initialiser.
        computeFailure();
    }

    /**
     * Decode a point from a byte array.
     * @param encoded point to decode
     * @param curve for the decoded point
     */
    public static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) {

        int len = (encoded == null) ? 0 : encoded.length;
        // Three bytes is the shortest accepted input, e.g. 04 01 00, a wrapped point at infinity;
        // null or shorter throws.
        if ((encoded == null) || (len < 3)) {
            throw new LunaException("Invalid encoded point");
        }

        int skip = 0;
        // Single-byte length path: the second byte, read signed, must equal length minus two, e.g.
        // 04 41 plus 65 bytes gives 67. Only payloads of up to 127 bytes can match.
        if ((encoded[0] == 0x04) && (encoded[1] + 2 == encoded.length)) {
            // Octet string with a single-byte length
            skip = 2;
        } else {
            byte[] octets = AsnUtils.extractLength(encoded, 0);
            // skip covers one tag byte plus the length octets returned by extractLength.
            skip = 1 + octets.length;
            int oidLength = AsnUtils.decodeLength(octets);

            // The length in the ASN.1 header must match the length of the data that follows it.
            if (oidLength != (encoded.length - skip)) {
                throw new LunaException("Encoded point returned in bad ASN.1 encoding");
            } // if the length agreed
        }

        // offset now points at the point's own format byte.
        int offset = 0 + skip;
        // length of the point data without the ASN.1 header
        len -= skip;

        // should be at least 0x00  for the point at infintiy
        if (len == 1) {
            // Any lone byte other than 0x00 falls through to the final throw.
            if (encoded[offset] == 0) {
                return ECPoint.POINT_INFINITY;
            }
        } else {
            int fieldSize = curve.getField().getFieldSize();
            // Bytes per coordinate, rounded up: 256 bits gives 32, 521 bits gives 66.
            int byteLength = (fieldSize + 7) >> 3;
            // A compressed point is always rejected; the header is checked only to give a more
            // specific message.
            if (len == 1 + byteLength) { // Format compressed point
                if (encoded[offset] != 0x02 && encoded[offset] != 0x03) {
                    throw new LunaException("Compressed point representation has invalid header " + encoded[offset]);
                }
                throw new LunaException("Compressed point representation unsupported");
            } else if (len == 2 * byteLength + 1) { // Format Uncompressed point
                if (encoded[offset] == 0x04) {
                    byte[] xb = new byte[byteLength];
                    byte[] yb = new byte[byteLength];
                    System.arraycopy(encoded, 1 + offset, xb, 0, byteLength);
                    System.arraycopy(encoded, 1 + offset + byteLength, yb, 0, byteLength);
                    // Signum 1 keeps coordinates whose top bit is set positive.
                    BigInteger xi = new BigInteger(1, xb);
                    BigInteger yi = new BigInteger(1, yb);
                    return (new ECPoint(xi, yi));
                } else {
                    throw new LunaException("Uncompressed point representation has invalid header " + encoded[offset]);
                }
            } else {
                throw new LunaException("Encoded point data length " + len + " does not match field size " + fieldSize);
            }
        }

        // Only reached for a single octet that is not the point at infinity (0x00)

        throw new LunaException("Encoded point contains single octet not at inifinty");

    }

    /**
     * Encode given point to its uncompressed form.
     * NO ASN wrapping.
     *
     * @param point to encode
     * @param curve for encoding
     *
     * @return the encoded ECPoint as byte array
     */
    public static byte[] encodePointNoAsn(ECPoint point, EllipticCurve curve) {

        if (point == ECPoint.POINT_INFINITY) {
            // A single 0x00 is the form decodePoint maps back to POINT_INFINITY.
            return new byte[]{0};
        }

        int fieldSize = curve.getField().getFieldSize();
        byte[] data;

        int n = (fieldSize + 7) >> 3;

        // toByteArray may add a leading 0x00 sign byte or return fewer than n bytes, so only
        // significant bytes are copied.
        byte[] xb = point.getAffineX().toByteArray();
        byte[] yb = point.getAffineY().toByteArray();

        int xFillBy = findActualSize(xb);
        int yFillBy = findActualSize(yb);

        if (xFillBy > n || yFillBy > n) {
            throw new LunaException("Point coordinate sizes do not match field size");
        }

        data = new byte[1 + (n * 2)];
        data[0] = 0x04; // uncompressed point
        // Each coordinate is right-aligned in its n-byte slot; the new array's zeros are the
        // padding. With n = 32 and a 31-byte x, x lands in data[2..32].
        System.arraycopy(xb, (xb.length - xFillBy), data, 1 + (n - xFillBy), xFillBy);
        System.arraycopy(yb, (yb.length - yFillBy), data, data.length - yFillBy,
                yFillBy);

        return data;

    }

    /**
     * Encode given point to its uncompressed form.
     * ASN wrapping.
     *
     * @param point to encode
     * @param curve for encoding
     *
     * @return the encoded ECPoint as byte array
     */
    public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {

        // Wraps the raw point as an OCTET STRING: tag 0x04, then the length octets, then the
        // point.
        byte[] noncoded = encodePointNoAsn(point, curve);
        byte[] octets = AsnBase.encodeLength(noncoded);
        byte[] data = new byte[1 + octets.length + noncoded.length];
        data[0] = 0x04; // octet string

        System.arraycopy(octets, 0, data, 1, octets.length);
        System.arraycopy(noncoded, 0, data, 1 + octets.length, noncoded.length);

        return data;

    }

    /**
     * Returns the byte count after leading zeros, keeping at least one: {00, 80, 01} gives 2 and
     * {00} gives 1.
     */
    private static int findActualSize(byte[] xb) {
        int filler = 0;

        while ((filler < (xb.length - 1)) && (xb[filler] == 0)) {
            filler++;
        }

        return (xb.length - filler);
    }

    /**
     * Returns true if the given encoded point
     * is compressed.
     *
     * @param encoded point returned from decodePoint()
     *
     * @return boolean.
     */
    public static boolean isCompressed(byte[] encoded) {

        // Only the first byte is inspected, so an OCTET STRING-wrapped encoding starting with 0x04
        // reports false.
        return (encoded[0] == 0x02) || (encoded[0] == 0x03);
    }

    /**
     * Given ECParameterSpec, returns String
     * representation of its OID.
     *
     * @param ecp ECParameterSpec.
     *
     * @return the OID.
     */
    public static String getCurveName(ECParameterSpec ecp) {

        LunaNamedCurve curve = LunaNamedCurve.getNamedCurve(ecp);

        // Null when the spec matches no known named curve.
        if (curve == null) {
            return null;
        }

        return curve.getObjectIdentifier().toString();
    }

    /**
     * Given a known Named Curve, returns the common name for that curve.
     *
     * @param ecp ECParameterSpec.
     *
     * @return the name.
     */
    public static String getCurveCommonName(ECParameterSpec ecp) {

        LunaNamedCurve curve = LunaNamedCurve.getNamedCurve(ecp);
        if (curve == null) {
            return null;
        }

        return curve.getName(); // eg secp256r1
    }

    /**
     * Given hex string,
     * convenient conversion to BigInteger.
     *
     * @param s to convert.
     *
     * @return the BigInteger.
     */
    public static BigInteger bi(String s) { //convenience
        // Radix 16, with no 0x prefix expected.
        return new BigInteger(s, 16);
    }

    /**
     * Fast access to EC field size, in bits.
     *
     * @param ecp for which to return field size
     *
     * @return the field size, in bits.
     */
    public static int getFieldSize(ECParameterSpec ecp) {
        return ecp.getCurve().getField().getFieldSize(); //in bits
    }

    /**
     * failure[i] is the length of the longest proper prefix of basisOid that also ends at i. No
     * byte in basisOid repeats, so every entry is 0.
     */
    private static void computeFailure() {

        //
        // Compute the failure function using a boot-strapping process,
        // where we use the failure function we've already computed to
        // match the pattern against itself.

        basisOid = new byte[]{0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x01, 0x02, 0x03};

        failure = new int[basisOid.length];
        int j = 0;
        for (int i = 1; i < basisOid.length; i++) {

            while ((j > 0) && (basisOid[j] != basisOid[i])) {
                j = failure[j - 1];
            }
            if (basisOid[j] == basisOid[i]) {
                j++;
            }
            failure[i] = j;

        }

    }

    // Rewrites, in place, the DER encoding of a characteristic-two curve basis found in the value
    public static void transcodeChar2Encoding(byte[] value) {

        //0.Search for a substring BASIS_OID: KMP search;
        int baseOidStart = kmpSearch(value, basisOid);
        // Only the first match is rewritten; without a match the array is left unchanged.
        if (baseOidStart == -1) {
            return; // done
        } else {

            //1. search, before the BASIS_OID location, for an INTEGER tag (0x02)
            //   preceded two bytes earlier by a SEQUENCE tag (0x30)

            int integerTagPos = -1;

            // Scanning starts at the OID tag, and k >= 2 keeps k - 2 in bounds.
            for (int k = baseOidStart; k >= 2; k--) {

                if ((value[k] == 0x02) && (value[k - 2] == 0x30)) {
                    integerTagPos = k; // the pos of 02, with previous 30 are good
                    break;
                }
            }

            if (integerTagPos == -1) {
                throw new LunaException("Bad ASN encoding of public key; no m parameter found");
            }
            //2. decrease the OID length by one and increase the INTEGER length by one;
            value[baseOidStart + 1] -= 1;
            // The OID length byte loses one and the INTEGER length byte gains one, so the total
            // encoded length is unchanged.
            value[integerTagPos + 1] += 1;

            // 3. shift the bytes from the INTEGER value up to the end of the OID one position ahead
            for (int k = baseOidStart + 9; k >= (integerTagPos + 1 + 1); k--) {
                // Moves bytes integerTagPos+1 through baseOidStart+8 one place right, overwriting the last
                // matched byte at baseOidStart+9.
                value[k] = value[k - 1];
            }

            // 4. insert a leading zero byte into the INTEGER value
            value[integerTagPos + 2] = 0;
        }
    }

    /**
     * Returns the start of the first match, or -1. The failure table is built only for basisOid,
     * so ne must be basisOid.
     */
    private static int kmpSearch(byte[] ha, byte[] ne) {

        int j = 0;

        for (int i = 0; i < ha.length; i++) {
            while ((j > 0) && (ne[j] != ha[i])) {
                j = failure[j - 1];
            }

            if (ne[j] == ha[i]) {
                j++;
            }

            if (j == ne.length) {
                return i - ne.length + 1;
            }
        }

        return -1;
    }

}
