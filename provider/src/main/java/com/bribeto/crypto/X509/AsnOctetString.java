package com.bribeto.crypto.X509;

/**
 * This class represents an ASN.1 OCTET STRING; the content octets are the string
 */
public class AsnOctetString extends AsnBase {

    private static final byte[] AsnOctetStringTag = {4};

    protected AsnOctetString() {
    }

    /**
     * Create a new octet string from DER encoded data, starting at offset and only reading
     * length bytes
     */
    public AsnOctetString(byte[] data, int offset, int length) {
        super(data, offset, length, null);
    }

    /**
     * Create an octet string holding the given bytes
     */
    public static AsnOctetString ConstructOctetString(byte[] octets) {
        AsnOctetString os = new AsnOctetString();
        os.Initialize(octets.clone());
        return os;
    }

    /**
     * Read the OCTET STRING at offset; bytes after it, within length, are not read
     */
    public static AsnOctetString ReadAsOctetString(byte[] data, int offset, int length) {
        return new AsnOctetString(data, offset, length);
    }

    public byte[] SubclassTag() {
        return AsnOctetStringTag;
    }
}
