package com.bribeto.crypto.X509;

import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * The algorithm parameters of a DSA public key (RFC 3279):
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }
 */
public class AsnDsaPublicKey {

    /**
     * Returns the key's Dss-Parms, or null when the key has no parameters
     */
    public static AsnBase EncodeAlgorithmParameters(DSAPublicKey key) {
        DSAParams params = key.getParams();

        if (params == null) {
            return null;
        }
        return new AsnSequence(new AsnBase[] {new AsnInteger(params.getP()), new AsnInteger(params.getQ()),
                new AsnInteger(params.getG())});
    }
}
