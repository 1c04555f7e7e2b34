package com.bribeto.crypto.X509;

/**
 * This represents an X.509 Extension ASN.1 structure:
 * SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }
 */
public class AsnX509Extension extends AsnSequence {

    private AsnOID mExtnID;
    private boolean mCritical;
    private AsnOctetString mExtnValue;

    AsnX509Extension(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    public AsnOID GetExtnID() {
        return mExtnID;
    }

    public boolean IsCritical() {
        return mCritical;
    }

    /**
     * Returns the extnValue OCTET STRING, whose content is the DER encoding of the extension
     */
    public AsnOctetString GetExtnValue() {
        return mExtnValue;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        super.DecodeValue(content, contentClass);
        int n = mList.length;
        if ((n < 2) || (n > 3) || !(mList[0] instanceof AsnOID) || !(mList[n - 1] instanceof AsnOctetString)) {
            throw new AsnDecodingException("Invalid Extension encoding");
        }
        mExtnID = (AsnOID) mList[0];
        // BOOLEAN, tag 1: any nonzero content octet is TRUE
        mCritical = (n == 3) && (mList[1].SubclassTag()[0] == 1) && (mList[1].getValue()[0] != 0);
        mExtnValue = (AsnOctetString) mList[n - 1];
    }
}
