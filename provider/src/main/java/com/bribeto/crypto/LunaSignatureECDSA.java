package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnBase;
import com.bribeto.crypto.X509.AsnInteger;
import com.bribeto.crypto.X509.AsnSequence;
import com.bribeto.crypto.X509.AsnSubjectPublicKeyInfo;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;

import sun.security.x509.X509Key;

/**
 * This class extends LunaSignature to support the ECDSA algorithm.
 */
public class LunaSignatureECDSA extends LunaSignature {
	
	protected int expectedSize;		// Size (bytes) of one raw signature component (r or s);
									// Initialized by engineInitVerify only
	public LunaSignatureECDSA() {
		super(LunaAPI.CKM_ECDSA);
	}

	/**
	 * type is the mechanism handed to the parent; the no-argument constructor uses CKM_ECDSA.
	 */
	public LunaSignatureECDSA(long type) {
		super(type);
	}

	/**
	 * Accepts a LunaPublicKeyECDsa14, any ECPublicKey (rebuilt from its point and parameters) or
	 * an X509Key (parsed from its encoding). Other Luna public keys are rejected, because
	 * expectedSize needs the curve parameters.
	 */
	@Override
	protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
		LunaKey key = null;

		if (!(pubKey instanceof LunaPublicKey)) {
			if (pubKey instanceof ECPublicKey) {
				ECPublicKey ecPubKey = (ECPublicKey)pubKey;
				key = new LunaPublicKeyECDsa14(ecPubKey.getW(), ecPubKey.getParams());
	       	} else if (pubKey instanceof X509Key) {
				AsnSubjectPublicKeyInfo asn = new AsnSubjectPublicKeyInfo(((X509Key)pubKey).getEncoded());
				key = (LunaKey)asn.GetKey();
			} else {
				throw new InvalidKeyException("LunaSignatureECDSA.InitVerify invalid public key type: " +
					pubKey.getClass().getName());
			}
		} else {
			if (!(pubKey instanceof LunaPublicKeyECDsa14))
				throw new InvalidKeyException("LunaSignatureECDSA.InitVerify invalid public key type: " +
					pubKey.getClass().getName());

			key = (LunaKey)pubKey;
		}
		mKey = key;
		mIsSign = false;

		// Field size in bits, rounded up to whole bytes. For example, a 521-bit field gives (521 +
		// 7) >> 3 = 66 bytes for each of r and s. DecodeSignature pads both values to this width.
		expectedSize = ((LunaECUtils.getFieldSize(((LunaPublicKeyECDsa14)key).getParams()) + 7) >> 3);
	    mByteArray = new byte[0];		//Reset byte array 
	}

	/**
     * Encode the signature as a Sequence <r,s> DER.
     *
     * @param sig The raw signature (r followed by s) in byte array.
     * @param offset The offset of the signature in sig.
     * @param len The length of the raw signature.
     * @return the encoded signature in byte array.
     * @throws SignatureException if the length of the raw signature is odd
     */
	@Override
	protected byte[] EncodeSignature(byte []sig, int offset, int len) throws SignatureException {
		
		// The raw form is r and s of equal width back to back, so an odd length cannot be split
		// into two halves.
		if (len % 2 != 0) {
			throw new SignatureException("Unencoded ECDSA signature length incorrect: " + len);
		}
		
		len = len / 2;

		// BigInteger(byte[]) reads two's complement. The extra zero byte keeps a value with its
		// top bit set positive, e.g. 0x80 reads as 128 rather than -128.
		byte[] rByte = new byte[len+1];
		byte[] sByte = new byte[len+1];
		rByte[0] = 0;            // add leading zero for magnitude
		sByte[0] = 0;            // add leading zero for magnitude
		System.arraycopy(sig, offset, rByte, 1, len);       // copy r value from the result
		System.arraycopy(sig, offset+len, sByte, 1, len); 	// copy s value from the result
		BigInteger r = new BigInteger(rByte);
		BigInteger s = new BigInteger(sByte);

		AsnBase [] rgAsnRs = new AsnBase [2];
		rgAsnRs [0] = new AsnInteger (r);
		rgAsnRs [1] = new AsnInteger (s);

		// Encode
		AsnSequence asnSeq = new AsnSequence (rgAsnRs);
		sig = asnSeq.getEncoded();
		return sig;		//returns the signature in byte array
	}

	/** 
	 * Decode the signature from the <r,s> format into r and s, each padded to expectedSize.
	 * 
	 * @param sig The encoded signature in byte array.
	 * @param offset The offset of sig array.
	 * @param len The length of the encoded signature, in octets.
	 * @return The decoded signature in byte array.
	 * @throws SignatureException if the signature is invalid.
	 */
	@Override
    protected byte[] DecodeSignature(byte[] sig, int offset, int len) throws SignatureException {
		AsnSequence asnSeq = new AsnSequence (sig, offset, len);			// Get the sequence
		if(asnSeq.GetSequenceSize() != 2) {
		 	// Not an <r,s> pair; pass the bytes through unchanged.
			byte[] newSig = new byte [len];
			System.arraycopy(sig, offset, newSig, 0, len);
			return newSig;
		} else { 
			if (!(asnSeq.GetItem(0) instanceof AsnInteger) ||
				!(asnSeq.GetItem(1) instanceof AsnInteger)) {
					throw new SignatureException("Invalid ECDSA signature format");
			}
			BigInteger r = ((AsnInteger)asnSeq.GetItem(0)).GetBigIntegerValue();
			BigInteger s = ((AsnInteger)asnSeq.GetItem(1)).GetBigIntegerValue();
			// The output is r then s, each right-aligned in expectedSize bytes. With expectedSize
			// 32, a 31-byte r fills offsets 1 to 31 and s always starts at offset 32.
			byte[] newSig = new byte [2*expectedSize];
			
			byte[] rByte = r.toByteArray();
			byte[] sByte = s.toByteArray();
			int size = rByte.length;
			if (size <= expectedSize) {		// Pad zeros in front;
				System.arraycopy(rByte, 0, newSig, expectedSize-size, size);
			} else if (size == expectedSize+1 && rByte[0] == 0) {	// Clip the leading 0 
				System.arraycopy(rByte, 1, newSig, 0, expectedSize);
			} else {
				throw new SignatureException("R value in ECDSA signature is too large");
			}
			
			size = sByte.length;
			if (size <= expectedSize) {		// Pad zeros in front;
				System.arraycopy(sByte, 0, newSig, 2*expectedSize-size, size);
			} else if (size == expectedSize+1 && sByte[0] == 0) {	// Clip the leading 0 
				System.arraycopy(sByte, 1, newSig, expectedSize, expectedSize);
			} else {
				throw new SignatureException("S value in ECDSA signature is too large");
			}
			return newSig;	
		}
	}

	/**
	 * Helper method to add a leading zero (0) to given byte array
	 * 
	 * @param field	The byte array to which a leading zero is added.
	 * @return	a new byte array with 0 pre-pended to the given byte array
	 */

	private byte[] addLeadingZero(byte[] field) {
		byte[] newField = new byte[field.length + 1];
		newField[0] = 0;
		System.arraycopy(field, 0, newField, 1, field.length);
		return newField;
	}
}
