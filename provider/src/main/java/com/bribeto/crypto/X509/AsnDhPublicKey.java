package com.bribeto.crypto.X509;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The algorithm parameters of a Diffie Hellman public key (PKCS#3):
 * DHParameter ::= SEQUENCE { prime INTEGER, base INTEGER, privateValueLength INTEGER OPTIONAL }
 */
public class AsnDhPublicKey {

    /**
     * Returns the key's DHParameter; the private value length is written when it is set
     */
    public static AsnBase EncodeAlgorithmParameters(DHPublicKey key) {
        DHParameterSpec spec = key.getParams();
        AsnBase[] list = {new AsnInteger(spec.getP()), new AsnInteger(spec.getG())};

        if (spec.getL() != 0) {
            list = AsnSequence.ExtendAsnBaseArray(list, new AsnInteger(BigInteger.valueOf(spec.getL())));
        }
        return new AsnSequence(list);
    }
}
