package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaECUtils;
import com.bribeto.crypto.LunaKey;
import com.bribeto.crypto.LunaNamedCurve;
import com.bribeto.crypto.LunaTokenConstants;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECParameterSpec;

/**
 * This represents a PrivateKeyInfo ASN.1 structure
 */
public class AsnPrivateKeyInfo extends AsnSequence {

    private AsnAlgorithmIdentifier algorithm;
    private PrivateKey key;
    private boolean isBinaryField;

    /**
     * Create a new Private Key Info ASN structure from DER encoded data,
     * starting at offset and only reading length bytes
     *
     * @param data   byte array of DER encoded data
     * @param offset start offset for reading the data
     * @param length how many bytes we may read
     */
    public AsnPrivateKeyInfo(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /**
     * Create a new Private Key Info ASN structure from DER encoded data
     *
     * @param data byte array of DER encoded data
     */
    public AsnPrivateKeyInfo(byte[] data) {
        super(data, 0, data.length);
    }

    /**
     * Return the private key contained in the Private Key Info structure
     *
     * @return the private key contained in the structure
     */
    public PrivateKey GetKey() {
        return this.key;
    }

    public String toString() {
        return "AsnPrivateKeyInfo(algid=" + mList[0].toString() + ",key=" + mList[1].toString() + ")";
    }

    /**
     * Encoding is refused for this structure. Decode bypasses this by calling the parent's
     * EncodeValue.
     */
    protected void EncodeValue() {
        throw new UnsupportedOperationException("Encoding private keys is not permitted");
    }

    /**
     * Reads version, algorithm and the key octet string in that order. mList ends up as [version,
     * algorithm, octet string], and Decode relies on index 2 being the octet string.
     */
    protected void DecodeValue(byte[] data, AsnBase contentClass) {
        // The components are decoded by hand, so we don't call super here
        int len = data.length;
        int offs = 0;

        // Version is always 0 for the versions we accept
        AsnInteger v = AsnInteger.ReadAsInteger(data, offs, len);
        if (v.GetIntValue() != 0) {
            throw new AsnDecodingException("Version in PrivateKeyInfo must be 0");
        }

        mList = ExtendAsnBaseArray(mList, v);

        offs += v.getEncodedLength();
        len -= v.getEncodedLength();

        // Now read the algorithm component and decode it
        int l = TupleLength(data, offs);
        // The algorithm tuple must fit within the bytes left after the version.
        if (l > len) {
            throw new AsnDecodingException("Overran end of buffer");
        }
        this.algorithm = AsnAlgorithmIdentifier.DecodeAlgId(data, offs, l);
        mList = ExtendAsnBaseArray(mList, this.algorithm);
        offs += l;
        len -= l;

        // Next, the octet string
        AsnOctetString oct = AsnOctetString.ReadAsOctetString(data, offs, len);
        mList = ExtendAsnBaseArray(mList, oct);
        offs += v.getEncodedLength();
        len -= v.getEncodedLength();

        // Only EC keys are accepted. Any other algorithm fails decoding here.
        if (algorithm.GetAlgorithm().equals("ECDSA")) {
            AsnCurveParameters cp = (AsnCurveParameters) algorithm.GetParameters();
            ECParameterSpec ecParameterSpec;
            if (cp.isNamedCurve()) {
                ecParameterSpec = LunaNamedCurve.getECParameterSpec(cp.getNamedCurve().GetOIDAsString());
            } else {
                ecParameterSpec = LunaNamedCurve.getNamedCurve(cp.getEcParameters().getEcParameterSpec());
            }
            // The key can only be decoded when its parameters resolve to a curve known to
            // LunaNamedCurve.
            if (ecParameterSpec == null) {
                throw new AsnDecodingException("Can't decode private key on an unnamed curve");
            }

            // Keys on binary fields need their encoding transcoded before injection
            if (ecParameterSpec.getCurve().getField() instanceof ECFieldF2m) {
                this.isBinaryField = true;
            }
        } else {
            throw new AsnDecodingException("AsnPrivateKeyInfo has unknown algorithm: " + algorithm.GetAlgorithm());
        }
    }

    @Override
    public void Decode(byte[] bytes, int offset, int length, AsnBase contentClass) {
        super.Decode(bytes, offset, length, contentClass);
        // Now we have to unwrap the inner EC private key
        if ("ECDSA".equals(algorithm.GetAlgorithm())) {
            // The inner EC private key is parsed and re-encoded, then the sequence is rebuilt
            // around it. The parent's EncodeValue is called directly because this class's own
            // EncodeValue always throws.
            AsnECPrivateKey ecPrivateKey = new AsnECPrivateKey(mList[2].getValue());
            mList[2] = AsnOctetString.ConstructOctetString(ecPrivateKey.getEncoded());
            super.EncodeValue();
        } else {
            throw new AsnDecodingException("AsnPrivateKeyInfo has unknown algorithm: " + algorithm.GetAlgorithm());
        }

        // Runs after the re-encode so it works on the final encoded bytes held in mValue.
        if (isBinaryField) {
            LunaECUtils.transcodeChar2Encoding(mValue);
        }

        // The key is only produced here. GetKey stays null until Decode has completed.
        try {
            this.key = LunaKey.InjectPrivateKey(getEncoded(), LunaTokenConstants.CKK_EC);
        } catch (InvalidKeyException e) {
            throw new AsnDecodingException("Unable to decode private key", e);
        }
    }
}
