package com.bribeto.crypto.X509;

/**
 * This represents the SEC 1 ECPrivateKey ASN.1 structure:
 * SEQUENCE { version INTEGER (1), privateKey OCTET STRING, parameters [0] ECParameters OPTIONAL,
 * publicKey [1] BIT STRING OPTIONAL }
 */
public class AsnECPrivateKey extends AsnSequence {

    /**
     * Create the key structure from its DER encoding
     *
     * @param data byte array of DER encoded data
     */
    public AsnECPrivateKey(byte[] data) {
        super(data, 0, data.length);
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        super.DecodeValue(content, contentClass);
        if ((mList.length < 2) || !(mList[0] instanceof AsnInteger) || (((AsnInteger) mList[0]).GetIntValue() != 1)
                || !(mList[1] instanceof AsnOctetString)) {
            throw new AsnDecodingException("Invalid ECPrivateKey encoding");
        }
    }
}
