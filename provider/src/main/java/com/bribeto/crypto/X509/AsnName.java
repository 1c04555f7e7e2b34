package com.bribeto.crypto.X509;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * This represents an X.509 Name (a SEQUENCE of relative distinguished names); the conversion
 * between a distinguished name string and DER is X500Principal's
 */
public class AsnName extends AsnSequence {

    /**
     * Create a name from a distinguished name such as "CN=Test, O=Example"
     *
     * @param dn the distinguished name, RFC 2253 or RFC 1779 style
     */
    public AsnName(String dn) {
        this(new X500Principal(dn).getEncoded());
    }

    /**
     * Create a name from its DER encoding
     */
    AsnName(byte[] der) {
        super(der, 0, der.length);
    }

    public Principal GetPrincipal() {
        return new X500Principal(getEncoded());
    }

    /**
     * Returns the RFC 2253 string of the name
     */
    String GetName() {
        return new X500Principal(getEncoded()).getName();
    }
}
