package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnInteger;
import com.bribeto.crypto.X509.AsnSequence;

import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Defaults to mechanism 17 and converts between the token's 40-byte signature and DER.
 */
public class LunaSignatureRawDSA extends LunaSignature
{
	public LunaSignatureRawDSA()
		{
		super(17L);
		}

	public LunaSignatureRawDSA(long mechanismId)
		{
		super(mechanismId);
		}

    /**
    encodes a signature to ASN.1 DER format
     */
	protected byte[] EncodeSignature(byte[] sigBytes, int offset, int length) throws SignatureException
		{
		// check length
		if(length != 40)
			throw new SignatureException("unencoded DSA signature length incorrect: "+length);

		// split into R and S halves
		byte[] signatureR = new byte[20];
		// The first 20 bytes become R and the next 20 bytes become S.
		byte[] signatureS = new byte[20];
		System.arraycopy(sigBytes, offset, signatureR, 0, signatureR.length);
		System.arraycopy(sigBytes, offset+signatureS.length, signatureS, 0, signatureS.length);
		
		// get them into big integers
		BigInteger br = LunaKey.AttributeToBigInteger(signatureR);
		BigInteger bs = LunaKey.AttributeToBigInteger(signatureS);


		// and finally encode in a sequence.
		AsnBase[] items = new AsnBase[2];
		items[0] = new AsnInteger(br);
		items[1] = new AsnInteger(bs);
		AsnSequence seq = new AsnSequence(items);

		return seq.getEncoded();
		}

	/**
	 decodes a signature from ASN.1 DER format into LUNA format
	*/
	protected byte[] DecodeSignature(byte[] sigBytes, int offset, int length)
											throws SignatureException
		{
		// Requires a DER SEQUENCE of exactly two INTEGERs.
		AsnSequence seq = new AsnSequence(sigBytes, offset, length);
		if(seq.GetSequenceSize() != 2)	
			throw new SignatureException("Invalid DSA signature format");
		if(!(seq.GetItem(0) instanceof AsnInteger) ||
			!(seq.GetItem(1) instanceof AsnInteger))
			throw new SignatureException("Invalid DSA signature format");

		BigInteger br = ((AsnInteger)(seq.GetItem(0))).GetBigIntegerValue();
		BigInteger bs = ((AsnInteger)(seq.GetItem(1))).GetBigIntegerValue();

		byte[] signatureR = LunaKey.BigIntegerToAttribute(br);
		byte[] signatureS = LunaKey.BigIntegerToAttribute(bs);
		if(signatureR.length > 20 || signatureS.length > 20)
			throw new SignatureException("Invalid DSA signature format");

		// now pad them out to 20 bytes as appropriate
		byte[] decodedSig = new byte[40];
		Arrays.fill(decodedSig, (byte)0x0);
		// Each value is right-aligned in its 20-byte half with leading zeros. For example, a
		// 19-byte R lands at offsets 1 to 19. A value longer than 20 bytes was refused above.
		System.arraycopy(signatureR, 0, 
						 decodedSig, decodedSig.length/2 - signatureR.length, signatureR.length);
		System.arraycopy(signatureS, 0, 
						 decodedSig, decodedSig.length - signatureS.length,signatureS.length);

		return decodedSig;
		}
}
