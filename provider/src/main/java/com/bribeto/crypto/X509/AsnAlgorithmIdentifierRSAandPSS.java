package com.bribeto.crypto.X509;

import java.math.BigInteger;

/**
 * An AlgorithmIdentifier of id-RSASSA-PSS, whose parameters are RSASSA-PSS-params (RFC 4055)
 */
public class AsnAlgorithmIdentifierRSAandPSS extends AsnAlgorithmIdentifier {

    private AsnOID mHashOID;
    private AsnInteger mSalt;

    /**
     * @param params the RSASSA-PSS-params, e.g. an AsnAlgorithmIdentifierParametersRSAandPSS
     */
    AsnAlgorithmIdentifierRSAandPSS(AsnBase params) {
        super(new AsnOID(AsnOID.idRSAwithPSS), params);
        ReadParameters();
    }

    AsnAlgorithmIdentifierRSAandPSS(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /**
     * Returns the hash OID, id-sha1 when the parameters leave it at its default
     */
    public AsnOID getHashAlgorithmOID() {
        return mHashOID;
    }

    /**
     * Returns the salt length, 20 when the parameters leave it at its default
     */
    public AsnInteger getSaltValue() {
        return mSalt;
    }

    /**
     * Returns the provider's name of the signature, e.g. "SHA256withRSAandMGF1"
     */
    public String GetAlgorithm() {
        return GetName(mHashOID) + "withRSAandMGF1";
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        super.DecodeValue(content, contentClass);
        ReadParameters();
    }

    /**
     * Read the hash and the salt length out of the [0] and [2] fields of the parameters
     */
    private void ReadParameters() {
        mHashOID = new AsnOID(AsnOID.idSHA1);
        mSalt = new AsnInteger(BigInteger.valueOf(20));
        if (!(GetParameters() instanceof AsnSequence)) {
            return;
        }
        AsnSequence params = (AsnSequence) GetParameters();
        for (int x = 0; x < params.GetSequenceSize(); x++) {
            byte[] field = params.GetItem(x).getValue();
            if (params.GetItem(x).SubclassTag()[0] == (byte) 0xA0) {
                mHashOID = DecodeAlgId(field, 0, field.length).GetOID();
            } else if (params.GetItem(x).SubclassTag()[0] == (byte) 0xA2) {
                mSalt = AsnInteger.ReadAsInteger(field, 0, field.length);
            }
        }
    }
}
