package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaECUtils;
import com.bribeto.crypto.LunaNamedCurve;
import com.bribeto.crypto.LunaPublicKeyDh;
import com.bribeto.crypto.LunaPublicKeyDsa;
import com.bribeto.crypto.LunaPublicKeyECDsa14;
import com.bribeto.crypto.LunaPublicKeyRsa;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This represents the X.509 SubjectPublicKeyInfo ASN.1 structure:
 * SEQUENCE { algorithm AlgorithmIdentifier, subjectPublicKey BIT STRING }
 *
 * The key bits are RSAPublicKey SEQUENCE { modulus, publicExponent } for rsaEncryption (PKCS#1),
 * INTEGER y for id-dsa and dhKeyAgreement (RFC 3279, PKCS#3), and the uncompressed point for
 * id-ecPublicKey (X9.62).
 */
public class AsnSubjectPublicKeyInfo extends AsnSequence {

    private AsnAlgorithmIdentifier mAlgorithm;
    private AsnBitString mKeyBits;
    private PublicKey mKey;

    /**
     * Create the structure from its DER encoding
     *
     * @param der byte array of DER encoded data
     */
    public AsnSubjectPublicKeyInfo(byte[] der) {
        super(der, 0, der.length);
    }

    /**
     * Create the structure for a RSA, DSA, DH or EC public key
     *
     * @param key       the public key
     * @param algParams the parameters of the key's algorithm identifier: NULL for RSA, the domain
     *                  parameters for DSA and DH, the named curve for EC; null for none
     */
    public AsnSubjectPublicKeyInfo(PublicKey key, AsnBase algParams) {
        int[] oid;
        byte[] bits;

        if (key instanceof RSAPublicKey) {
            oid = AsnOID.rsaEncryption;
            bits = new AsnSequence(new AsnBase[] {new AsnInteger(((RSAPublicKey) key).getModulus()),
                    new AsnInteger(((RSAPublicKey) key).getPublicExponent())}).getEncoded();
        } else if (key instanceof DSAPublicKey) {
            oid = AsnOID.idDSA;
            bits = new AsnInteger(((DSAPublicKey) key).getY()).getEncoded();
        } else if (key instanceof DHPublicKey) {
            oid = AsnOID.dhKeyAgreement;
            bits = new AsnInteger(((DHPublicKey) key).getY()).getEncoded();
        } else if (key instanceof ECPublicKey) {
            oid = AsnOID.idECDSA;
            bits = LunaECUtils.encodePointNoAsn(((ECPublicKey) key).getW(), ((ECPublicKey) key).getParams().getCurve());
        } else {
            throw new AsnEncodingException("Unsupported public key: " + key.getClass().getName());
        }
        mKey = key;
        mAlgorithm = new AsnAlgorithmIdentifier(new AsnOID(oid), algParams);
        mKeyBits = new AsnBitString(bits, 8 * bits.length);
        mList = new AsnBase[] {mAlgorithm, mKeyBits};
        EncodeValue();
    }

    /**
     * Returns the key as a token public key: LunaPublicKeyRsa, LunaPublicKeyDsa, LunaPublicKeyDh
     * or LunaPublicKeyECDsa14. A decoded key is stored on the token at the first call.
     */
    public PublicKey GetKey() {
        if (mKey != null) {
            return mKey;
        }
        AsnOID oid = mAlgorithm.GetOID();
        AsnBase params = mAlgorithm.GetParameters();
        byte[] bits = mKeyBits.GetBytes();

        try {
            if (oid.Equals(AsnOID.rsaEncryption)) {
                AsnSequence rsaKey = new AsnSequence(bits, 0, bits.length);
                mKey = new LunaPublicKeyRsa(Value(rsaKey, 1), Value(rsaKey, 0));
            } else if (oid.Equals(AsnOID.idDSA)) {
                AsnSequence dss = (AsnSequence) params;
                mKey = new LunaPublicKeyDsa(Value(dss, 0), Value(dss, 1), Value(dss, 2),
                        AsnInteger.ReadAsInteger(bits, 0, bits.length).GetBigIntegerValue());
            } else if (oid.Equals(AsnOID.dhKeyAgreement)) {
                AsnSequence dh = (AsnSequence) params;
                int l = (dh.GetSequenceSize() > 2) ? Value(dh, 2).intValue() : 0;
                mKey = new LunaPublicKeyDh(Value(dh, 0), Value(dh, 1),
                        AsnInteger.ReadAsInteger(bits, 0, bits.length).GetBigIntegerValue(), l);
            } else if (oid.Equals(AsnOID.idECDSA)) {
                AsnCurveParameters cp = (AsnCurveParameters) params;
                ECParameterSpec spec;
                if (cp.isNamedCurve()) {
                    spec = LunaNamedCurve.getECParameterSpec(cp.getNamedCurve().GetOIDAsString());
                } else {
                    spec = LunaNamedCurve.getNamedCurve(cp.getEcParameters().getEcParameterSpec());
                }
                if (spec == null) {
                    throw new AsnDecodingException("Can't decode public key on an unnamed curve");
                }
                // The token holds the point as an OCTET STRING
                mKey = new LunaPublicKeyECDsa14(AsnOctetString.ConstructOctetString(bits).getEncoded(), spec);
            } else {
                throw new AsnDecodingException("AsnSubjectPublicKeyInfo has unknown algorithm: " + oid.GetOIDAsString());
            }
        } catch (ClassCastException e) {
            throw new AsnDecodingException("Invalid parameters for " + mAlgorithm.GetAlgorithm() + " public key", e);
        }
        return mKey;
    }

    /**
     * Returns the algorithm identifier
     */
    AsnAlgorithmIdentifier GetAlgorithmId() {
        return mAlgorithm;
    }

    private static BigInteger Value(AsnSequence seq, int index) {
        return ((AsnInteger) seq.GetItem(index)).GetBigIntegerValue();
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        int l = TupleLength(content, 0);

        mAlgorithm = AsnAlgorithmIdentifier.DecodeAlgId(content, 0, l);
        mKeyBits = new AsnBitString(content, l, content.length - l);
        if (l + mKeyBits.getEncodedLength() != content.length) {
            throw new AsnDecodingException("Invalid SubjectPublicKeyInfo encoding");
        }
        mList = new AsnBase[] {mAlgorithm, mKeyBits};
    }
}
