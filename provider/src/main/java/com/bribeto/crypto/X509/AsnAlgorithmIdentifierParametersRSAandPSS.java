package com.bribeto.crypto.X509;

import java.math.BigInteger;

/**
 * This represents the RSASSA-PSS-params ASN.1 structure (RFC 4055):
 * SEQUENCE { hashAlgorithm [0] DEFAULT sha1, maskGenAlgorithm [1] DEFAULT mgf1SHA1,
 * saltLength [2] INTEGER DEFAULT 20, trailerField [3] INTEGER DEFAULT 1 }
 * The mask generation is MGF1 with the same hash. DER leaves out the fields at their default.
 */
public class AsnAlgorithmIdentifierParametersRSAandPSS extends AsnSequence {

    /**
     * @param hash       the hash name, "SHA1", "SHA224", "SHA256", "SHA384" or "SHA512"
     * @param saltLength the salt length in bytes
     */
    public AsnAlgorithmIdentifierParametersRSAandPSS(String hash, int saltLength) {
        mList = new AsnBase[0];
        if (!hash.equals("SHA1")) {
            AsnAlgorithmIdentifier hashId = AsnAlgorithmIdentifier.GetInstance(hash, new AsnNull());
            AsnAlgorithmIdentifier mgf = new AsnAlgorithmIdentifier(new AsnOID(AsnOID.idMGF1), hashId);
            mList = ExtendAsnBaseArray(mList, new AsnBase(0xA0, hashId.getEncoded()));
            mList = ExtendAsnBaseArray(mList, new AsnBase(0xA1, mgf.getEncoded()));
        }
        if (saltLength != 20) {
            mList = ExtendAsnBaseArray(mList, new AsnBase(0xA2, new AsnInteger(BigInteger.valueOf(saltLength)).getEncoded()));
        }
        EncodeValue();
    }
}
