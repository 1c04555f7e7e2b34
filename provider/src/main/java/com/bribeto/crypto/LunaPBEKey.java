/*
 * Holds a password, salt and iteration count as a PBEKey whose algorithm name comes from a numeric
 * mechanism code; static methods map three algorithm names to codes and back.
 */
package com.bribeto.crypto;

import javax.crypto.interfaces.PBEKey;

// Password-based encryption key.

public class LunaPBEKey implements PBEKey {
	private int mIterationCount;
	private char[] mPassword;
	private byte[] mSalt;
	private String mAlgorithm;

	public LunaPBEKey(int iterationCount, char[] password, byte[] salt, long mechType) {
		mIterationCount = iterationCount;
		// The password and salt arrays are kept by reference, and the getters return those same
		// arrays.
		mPassword = password;
		mSalt = salt;
		mAlgorithm = MechTypeToAlgorithm(mechType);
	}

	/**
	 * Name matching ignores case. An unrecognized name yields 0, which MechTypeToAlgorithm maps to
	 * null.
	 */
	public static long AlgorithmToMechType(String algorithm) {
		if (algorithm.compareToIgnoreCase("PBEWithMD5AndDES") == 0) {
			return (929L);
		} else if (algorithm.compareToIgnoreCase("PBEWithMD2AndDES") == 0) {
			return (928L);
		} else if (algorithm.compareToIgnoreCase("PBEWithSHA1AndDESede") == 0) {
			return (936L);
		}
		return (0L);
	}

	public static String MechTypeToAlgorithm(long mechType) {
		if (mechType == 929L) {
			return ("PBEWithMD5AndDES");
		} else if (mechType == 928L) {
			return ("PBEWithMD2AndDES");
		} else if (mechType == 936L) {
			return ("PBEWithSHA1AndDESede");
		} else {
			return (null);
		}
	}

	public int getIterationCount() {
		return (mIterationCount);
	}

	public char[] getPassword() {
		return (mPassword);
	}

	public byte[] getSalt() {
		return (mSalt);
	}

	public byte[] getEncoded() {
		if (mPassword == null) {
			return (null);
		}
		// Each char keeps only its low 8 bits, so 'A' becomes 65, while a char above 255 loses its
		// high byte.
		byte[] e = new byte[mPassword.length];
		for (int i = 0; i < mPassword.length; i++) {
			e[i] = (byte) mPassword[i];
		}
		return (e);
	}

	public String getFormat() {
		return ("RAW");
	}

	public String getAlgorithm() {
		return (mAlgorithm);
	}
}
