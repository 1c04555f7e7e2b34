package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaECUtils;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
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

    public String toString() {
        return "AsnCurveParameters(" + (isNamedCurve() ? mNamedCurve.GetOIDAsString() : "explicit") + ")";
    }

    /**
     * The explicit curve:
     * ECParameters ::= SEQUENCE { version INTEGER, fieldID FieldID, curve Curve, base ECPoint,
     * order INTEGER, cofactor INTEGER OPTIONAL }
     * FieldID ::= SEQUENCE { fieldType OBJECT IDENTIFIER, parameters ANY }, a prime p for
     * prime-field, SEQUENCE { m, basis, trinomial k or pentanomial k1, k2, k3 } for
     * characteristic-two-field.
     * Curve ::= SEQUENCE { a OCTET STRING, b OCTET STRING, seed BIT STRING OPTIONAL }
     */
    public static class EcParameters extends AsnSequence {

        private static final int[] primeField = {1, 2, 840, 10045, 1, 1};
        private static final int[] characteristicTwoField = {1, 2, 840, 10045, 1, 2};
        private static final int[] tpBasis = {1, 2, 840, 10045, 1, 2, 3, 2};
        private static final int[] ppBasis = {1, 2, 840, 10045, 1, 2, 3, 3};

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
                } else if (fieldType.Equals(characteristicTwoField)) {
                    AsnSequence c2 = (AsnSequence) fieldId.GetItem(1);
                    int m = ((AsnInteger) c2.GetItem(0)).GetIntValue();
                    AsnOID basis = (AsnOID) c2.GetItem(1);
                    if (basis.Equals(tpBasis)) {
                        field = new ECFieldF2m(m, new int[] {((AsnInteger) c2.GetItem(2)).GetIntValue()});
                    } else if (basis.Equals(ppBasis)) {
                        // ECFieldF2m wants the middle terms highest first: k3, k2, k1
                        AsnSequence k = (AsnSequence) c2.GetItem(2);
                        field = new ECFieldF2m(m, new int[] {((AsnInteger) k.GetItem(2)).GetIntValue(),
                                ((AsnInteger) k.GetItem(1)).GetIntValue(), ((AsnInteger) k.GetItem(0)).GetIntValue()});
                    } else {
                        throw new AsnDecodingException("Unsupported basis: " + basis.GetOIDAsString());
                    }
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
