package com.bribeto.crypto.X509;

/**
 * This represents an AlgorithmIdentifier ASN.1 structure:
 * SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY DEFINED BY algorithm OPTIONAL }
 *
 * The algorithm is named as the provider names it: digests "SHA1", "SHA256" ..., signatures
 * "SHA1withRSA", "SHA256withECDSA" ..., keys "RSA", "DSA", "ECDSA" (id-ecPublicKey), "DH".
 * RSASSA-PSS identifiers are AsnAlgorithmIdentifierRSAandPSS.
 */
public class AsnAlgorithmIdentifier extends AsnSequence {

    private static final String[] Names = {
        "MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512",
        "RSA", "DSA", "ECDSA", "DH",
        "MD2withRSA", "MD5withRSA", "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA",
        "SHA1withDSA", "SHA224withDSA", "SHA256withDSA",
        "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA"};
    private static final int[][] OIDs = {
        AsnOID.idMd2, AsnOID.idMd5, AsnOID.idSHA1, AsnOID.idSHA224, AsnOID.idSHA256, AsnOID.idSHA384, AsnOID.idSHA512,
        AsnOID.rsaEncryption, AsnOID.idDSA, AsnOID.idECDSA, AsnOID.dhKeyAgreement,
        AsnOID.md2WithRSAEncryption, AsnOID.md5WithRSAEncryption, AsnOID.sha1WithRSAEncryption,
        AsnOID.sha224WithRSAEncryption, AsnOID.sha256WithRSAEncryption, AsnOID.sha384WithRSAEncryption,
        AsnOID.sha512WithRSAEncryption,
        AsnOID.idDSAWithSHA1, {2, 16, 840, 1, 101, 3, 4, 3, 1}, {2, 16, 840, 1, 101, 3, 4, 3, 2},
        AsnOID.sha1WithECDSAEncryption, AsnOID.sha224WithECDSAEncryption, AsnOID.sha256WithECDSAEncryption,
        AsnOID.sha384WithECDSAEncryption, AsnOID.sha512WithECDSAEncryption};

    private AsnOID mAlgorithm;
    private AsnBase mParameters;

    /**
     * Create an identifier of oid with parameters; null parameters are left out
     */
    AsnAlgorithmIdentifier(AsnOID oid, AsnBase parameters) {
        mAlgorithm = oid;
        mParameters = parameters;
        mList = new AsnBase[] {oid};
        if (parameters != null) {
            mList = ExtendAsnBaseArray(mList, parameters);
        }
        EncodeValue();
    }

    /**
     * Create an identifier from DER encoded data, starting at offset and only reading length
     * bytes
     */
    AsnAlgorithmIdentifier(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /**
     * Returns the identifier of the named algorithm with the given parameters. For the
     * "...withRSAandMGF1" names the parameters are the RSASSA-PSS-params
     * (AsnAlgorithmIdentifierParametersRSAandPSS).
     *
     * @param name   algorithm name, e.g. "SHA256", "SHA1withRSA"
     * @param params the parameters, or null for none
     */
    public static AsnAlgorithmIdentifier GetInstance(String name, AsnBase params) {
        if (name.endsWith("withRSAandMGF1")) {
            return new AsnAlgorithmIdentifierRSAandPSS(params);
        }
        for (int x = 0; x < Names.length; x++) {
            if (Names[x].equals(name)) {
                return new AsnAlgorithmIdentifier(new AsnOID(OIDs[x]), params);
            }
        }
        throw new AsnEncodingException("Unknown algorithm: " + name);
    }

    /**
     * Decode the AlgorithmIdentifier of length bytes at offset; an id-RSASSA-PSS identifier
     * comes back as AsnAlgorithmIdentifierRSAandPSS
     */
    public static AsnAlgorithmIdentifier DecodeAlgId(byte[] data, int offset, int length) {
        AsnAlgorithmIdentifier algId = new AsnAlgorithmIdentifier(data, offset, length);

        if (algId.mAlgorithm.Equals(AsnOID.idRSAwithPSS)) {
            return new AsnAlgorithmIdentifierRSAandPSS(data, offset, length);
        }
        return algId;
    }

    /**
     * Returns the algorithm's name, or its OID as "1.2.3" when it has no name here
     */
    public String GetAlgorithm() {
        return GetName(mAlgorithm);
    }

    /**
     * Returns the parameters, or null when there are none. id-ecPublicKey parameters are
     * AsnCurveParameters.
     */
    public AsnBase GetParameters() {
        return mParameters;
    }

    public AsnOID GetOID() {
        return mAlgorithm;
    }

    static String GetName(AsnOID oid) {
        for (int x = 0; x < Names.length; x++) {
            if (oid.Equals(OIDs[x])) {
                return Names[x];
            }
        }
        return oid.GetOIDAsString();
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        super.DecodeValue(content, contentClass);
        if ((mList.length < 1) || (mList.length > 2) || !(mList[0] instanceof AsnOID)) {
            throw new AsnDecodingException("Invalid AlgorithmIdentifier encoding");
        }
        mAlgorithm = (AsnOID) mList[0];
        mParameters = (mList.length == 2) ? mList[1] : null;
        if (mAlgorithm.Equals(AsnOID.idECDSA) && (mParameters != null)) {
            byte[] enc = mParameters.getEncoded();
            mParameters = new AsnCurveParameters(enc, 0, enc.length);
            mList[1] = mParameters;
        }
    }

    public String toString() {
        return "AsnAlgorithmIdentifier(" + GetAlgorithm() + ")";
    }
}
