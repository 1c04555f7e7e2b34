/*
 * Maps each role to a PKCS user-type number and back, throwing LunaException when no role matches.
 */
package com.bribeto.crypto;

public enum UserRole {
	USER(1L),
	CRYPTO_OFFICER(1L),
	LIMITED_USER(0x80000001L),
	CRYPTO_USER(0x80000001L);
	
	long pkcsUserType;
	
	UserRole( long pkcsUserType ) {
		this.pkcsUserType = pkcsUserType;
	}
	
	long getPkcsUserType() {
		return pkcsUserType;
	}
	
	/**
	 * Scans in declaration order, so shared values return the first role: 1 gives USER, 0x80000001
	 * gives LIMITED_USER.
	 */
	static UserRole getRole( long userType ) {
		for( UserRole role : values() ) {
			if( role.getPkcsUserType() == userType ) {
				return role;
			}
		}
		
		throw new LunaException( "No user role matching value " + Long.toHexString( userType ) );
	}
}
