package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnInteger;
import com.bribeto.crypto.X509.AsnSequence;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * Overriding ASN.1 encoding and decoding for Raw DSA signature to ignore ASN.1 encoding.
 */

public class LunaSignatureRawDSA extends LunaSignature {
    /**
     * The default is mechanism 17L. The other constructor lets the caller choose a different one.
     */
    public LunaSignatureRawDSA() {
        super(17L);
    }

    public LunaSignatureRawDSA(long signature_type) {
        super(signature_type);
    }

    protected byte[] EncodeSignature(byte[] in, int off, int len) throws SignatureException {
        // for DSA, the signature needs to consist of two components, r and
        // s.  The digest of the message binds the two params.

        // DSA signatures always have r and s of 20 bytes
        if (len != 40) {
            throw new SignatureException("Unencoded DSA signature length incorrect: " + len);
        }

        // The first 20 bytes of the token output are r and the next 20 are s.
        byte[] rBytes = new byte[20];
        byte[] sBytes = new byte[20];

        System.arraycopy(in, off, rBytes, 0, 20);
        System.arraycopy(in, off + 20, sBytes, 0, 20);

        // wrap r and s in an ASN.1 sequence of two integers

        BigInteger r = LunaKey.AttributeToBigInteger(rBytes);
        BigInteger s = LunaKey.AttributeToBigInteger(sBytes);

        AsnBase[] encoding = new AsnBase[2];
        encoding[0] = new AsnInteger(r);
        encoding[1] = new AsnInteger(s);
        AsnSequence sequence = new AsnSequence(encoding);
        return sequence.getEncoded();
    }

    /**
     * This is the inverse of EncodeSignature: it parses SEQUENCE { r, s } back into a 40-byte r||s
     * block.
     */
    protected byte[] DecodeSignature(byte[] data, int off, int len) throws SignatureException {
        AsnSequence sigAnswer = new AsnSequence(data, off, len);

        BigInteger r, s;
        byte[] rBytes, sBytes;

        // Exactly two items, both INTEGERs, are required. Anything else is rejected as malformed.
        if (sigAnswer.GetSequenceSize() != 2) {
            throw new SignatureException("Invalid DSA signature format");
        }

        if (!(sigAnswer.GetItem(0) instanceof AsnInteger) ||
                !(sigAnswer.GetItem(1) instanceof AsnInteger)) {
            throw new SignatureException("Invalid DSA signature format");
        }

        r = ((AsnInteger) sigAnswer.GetItem(0)).GetBigIntegerValue();
        s = ((AsnInteger) sigAnswer.GetItem(1)).GetBigIntegerValue();

        rBytes = LunaKey.BigIntegerToAttribute(r);
        sBytes = LunaKey.BigIntegerToAttribute(s);

        if (rBytes.length > 20 || sBytes.length > 20) {
            throw new SignatureException("Invalid DSA signature format");
        }

        byte[] sig = new byte[40];
        // Each value is right-aligned in its 20-byte half. For example, a 19-byte r is copied
        // starting at offset 1, leaving byte 0 zero.
        System.arraycopy(rBytes, 0, sig, 20 - rBytes.length, rBytes.length);
        System.arraycopy(sBytes, 0, sig, 40 - sBytes.length, sBytes.length);

        return sig;
    }
}
