package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaECUtils;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

/**
 * This represents the EC parameters of an id-ecPublicKey AlgorithmIdentifier (X9.62, RFC 3279):
 * CHOICE { namedCurve OBJECT IDENTIFIER, ecParameters ECParameters, implicitlyCA NULL }
 */
public class AsnCurveParameters extends AsnBase {

    private AsnOID mNamedCurve;
    private EcParameters mEcParameters;

    /**
     * Create the parameters from DER encoded data, starting at offset and only reading length
     * bytes
     */
    public AsnCurveParameters(byte[] data, int offset, int length) {
        super(data, offset, length, null);
    }

    public boolean isNamedCurve() {
        return mNamedCurve != null;
    }

    /**
     * Returns the curve's OID, or null when the curve is not named
     */
    public AsnOID getNamedCurve() {
        return mNamedCurve;
    }

    /**
     * Returns the explicit curve, or null when the curve is named or implicit
     */
    public EcParameters getEcParameters() {
        return mEcParameters;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        if (mTag[0] == 0x06) {
            mNamedCurve = new AsnOID(getEncoded());
        } else if (mTag[0] == 0x30) {
            byte[] enc = getEncoded();
            mEcParameters = new EcParameters(enc, 0, enc.length);
        } else if (mTag[0] != 0x05) {
            throw new AsnDecodingException("Invalid EC parameters encoding");
        }
    }

    /**
     * The explicit curve:
     * ECParameters ::= SEQUENCE { version INTEGER, fieldID FieldID, curve Curve, base ECPoint,
     * order INTEGER, cofactor INTEGER OPTIONAL }
     * FieldID ::= SEQUENCE { fieldType OBJECT IDENTIFIER, parameters ANY }, a prime p for
     * prime-field. LunaNamedCurve knows only prime curves, so any other field type is refused.
     * Curve ::= SEQUENCE { a OCTET STRING, b OCTET STRING, seed BIT STRING OPTIONAL }
     */
    public static class EcParameters extends AsnSequence {

        private static final int[] primeField = {1, 2, 840, 10045, 1, 1};

        EcParameters(byte[] data, int offset, int length) {
            super(data, offset, length);
        }

        public ECParameterSpec getEcParameterSpec() {
            try {
                AsnSequence fieldId = (AsnSequence) mList[1];
                AsnSequence curve = (AsnSequence) mList[2];
                AsnOID fieldType = (AsnOID) fieldId.GetItem(0);
                ECField field;

                if (fieldType.Equals(primeField)) {
                    field = new ECFieldFp(((AsnInteger) fieldId.GetItem(1)).GetBigIntegerValue());
                } else {
                    throw new AsnDecodingException("Unsupported field type: " + fieldType.GetOIDAsString());
                }
                EllipticCurve ec = new EllipticCurve(field, new BigInteger(1, curve.GetItem(0).getValue()),
                        new BigInteger(1, curve.GetItem(1).getValue()));
                int h = (mList.length > 5) ? ((AsnInteger) mList[5]).GetIntValue() : 1;
                return new ECParameterSpec(ec, LunaECUtils.decodePoint(mList[3].getEncoded(), ec),
                        ((AsnInteger) mList[4]).GetBigIntegerValue(), h);
            } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
                throw new AsnDecodingException("Invalid EC parameters encoding", e);
            }
        }
    }
}
