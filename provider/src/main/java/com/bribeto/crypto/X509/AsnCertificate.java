package com.bribeto.crypto.X509;

/**
 * This represents the X.509 Certificate ASN.1 structure (RFC 5280):
 * SEQUENCE { tbsCertificate TBSCertificate, signatureAlgorithm AlgorithmIdentifier,
 * signatureValue BIT STRING }
 */
public class AsnCertificate extends AsnSequence {

    private AsnTBSCertificate mTbsCertificate;
    private AsnAlgorithmIdentifier mSignatureAlgorithmId;
    private AsnBitString mSignature;

    /**
     * Create a certificate from its DER encoding
     *
     * @param data byte array of DER encoded data
     */
    public AsnCertificate(byte[] data) {
        super(data, 0, data.length);
    }

    /**
     * Create a certificate from its parts
     *
     * @param tbs       the signed part
     * @param algId     the signature algorithm, the same as the one inside tbs
     * @param signature the signature over tbs.getEncoded()
     */
    public AsnCertificate(AsnTBSCertificate tbs, AsnAlgorithmIdentifier algId, AsnBitString signature) {
        mTbsCertificate = tbs;
        mSignatureAlgorithmId = algId;
        mSignature = signature;
        mList = new AsnBase[] {tbs, algId, signature};
        EncodeValue();
    }

    public AsnTBSCertificate GetTbsCertificate() {
        return mTbsCertificate;
    }

    public AsnAlgorithmIdentifier GetSignatureAlgorithmId() {
        return mSignatureAlgorithmId;
    }

    /**
     * Returns the signature's bytes
     */
    public byte[] GetSignature() {
        return mSignature.GetBytes();
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        int offs = 0;
        int l = TupleLength(content, offs);

        mTbsCertificate = new AsnTBSCertificate(content, offs, l);
        offs += l;
        l = TupleLength(content, offs);
        mSignatureAlgorithmId = AsnAlgorithmIdentifier.DecodeAlgId(content, offs, l);
        offs += l;
        mSignature = new AsnBitString(content, offs, content.length - offs);
        if (offs + mSignature.getEncodedLength() != content.length) {
            throw new AsnDecodingException("Invalid Certificate encoding");
        }
        mList = new AsnBase[] {mTbsCertificate, mSignatureAlgorithmId, mSignature};
    }
}
