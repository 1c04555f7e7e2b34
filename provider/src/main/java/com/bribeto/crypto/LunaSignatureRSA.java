package com.bribeto.crypto;

import java.security.SignatureException;

/**
 * This class extends LunaSignature to support the RSA algorithm with PKCS#1 v1.5 padding. The
 * input is signed as it is given; no digest is made.
 */
public class LunaSignatureRSA extends LunaSignature {

	public LunaSignatureRSA() {
		super(LunaAPI.CKM_RSA_PKCS);
	}

	/**
	 * type is the mechanism handed to the parent; the no-argument constructor uses CKM_RSA_PKCS.
	 */
	public LunaSignatureRSA(long type) {
		super(type);
	}

	/**
	 * An RSA signature needs no encoding: the len bytes at offset are returned as they are.
	 */
	@Override
	protected byte[] EncodeSignature(byte[] sig, int offset, int len) throws SignatureException {
		byte[] newSig = new byte[len];
		System.arraycopy(sig, offset, newSig, 0, len);
		return newSig;
	}

	/**
	 * The inverse of EncodeSignature: the len bytes at offset are returned as they are.
	 */
	@Override
	protected byte[] DecodeSignature(byte[] sig, int offset, int len) throws SignatureException {
		byte[] newSig = new byte[len];
		System.arraycopy(sig, offset, newSig, 0, len);
		return newSig;
	}
}
