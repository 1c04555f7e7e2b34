package com.bribeto.crypto.X509;

import com.bribeto.crypto.LunaNamedCurve;

import java.security.spec.ECParameterSpec;

/**
 * The algorithm parameters of an EC public key: the named curve's OID (RFC 3279
 * EcpkParameters, namedCurve)
 */
public class AsnEcdsaPublicKey {

    /**
     * Returns the OID of the named curve the parameters match
     */
    public static AsnBase EncodeAlgorithmParameters(ECParameterSpec spec) {
        LunaNamedCurve curve = LunaNamedCurve.getNamedCurve(spec);

        if (curve == null) {
            throw new AsnEncodingException("Only named curves can be encoded: " + spec);
        }
        return new AsnOID(curve.getObjectIdentifier().toString());
    }
}
