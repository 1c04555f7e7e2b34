package com.bribeto.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class LunaKeyStore1_3 extends java.security.KeyStoreSpi {
    private LunaAPI mLunaAPI = null; 
    private ByteArrayOutputStream mInput = null;
    
    public LunaKeyStore1_3() {
        mLunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
    }

    private boolean ListContainsString(String[] list, int count, String name) {
        for (int loop=0; loop<count; loop++) {
            if (list[loop].compareTo(name) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean CertChainEntry(String entryName) {
        String baseName = entryName;
        // Strips all trailing digits first, so "srv--cert0" and "srv--cert12" both reduce to
        // "srv--cert" and count as chain entries. An all-digit name such as "123" reduces to ""
        // and does not.
        while ((baseName.length() > 0) && Character.isDigit(baseName.charAt(baseName.length()-1))) {
            // chop the last character off
            baseName = baseName.substring(0, baseName.length()-1);
        }
        if ((baseName.length() > 0) && baseName.endsWith("--cert")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists one alias per entry: chain entries and repeated aliases are left out. engineAliases
     * and engineSize both rely on this.
     */
    private String[] GetAliasNames() {
        // Get the key list
        LunaSession session = LunaSession.GetNewInstance();
        // The session is only needed to read the handle list and is freed straight after. Each
        // alias is then read through its own LunaTokenObject.
        int[] keyList = mLunaAPI.GetKeyList(session.GetSessionHandle());
        session.Free(); session = null;

        // assemble the array of aliases
        String[] aliasList = new String[keyList.length];
        int aliasCount = 0;
        
        for (int loop=0; loop<keyList.length; loop++) {
            aliasList[aliasCount] = (new LunaTokenObject(keyList[loop])).GetAlias();

            // A skipped alias is not counted, so the next object overwrites its slot. Only earlier
            // kept aliases are searched, so the first copy of a duplicate stays and later copies
            // are dropped.
            if (CertChainEntry(aliasList[aliasCount])
             || ListContainsString(aliasList, aliasCount, aliasList[aliasCount])) {
                // cert chain entry or duplicate alias
                // Ignore it
            } else {
                // Keep track of the next alias
                aliasCount++;
            }
        }

        // trim the list to the number of aliases found
        String[] finalList = new String[aliasCount];
        System.arraycopy(aliasList, 0, finalList, 0, aliasCount);
        return finalList;
    }

    ////////////////////////////////////////////////////////////////////////////
    // KeyStoreSpi methods    
    ////////////////////////////////////////////////////////////////////////////

    public java.util.Enumeration<String> engineAliases() {
        String[] aliasList = GetAliasNames();
        return (new LunaAliasEnumerator(aliasList, aliasList.length));
    }

    public boolean engineContainsAlias(String alias) {
        try {
            // Looks up the raw object alias, so a chain entry name such as "k--cert0" also returns
            // true even though engineAliases hides it.
            LunaTokenObject.LocateObjectByAlias(alias);
            return true;
        } catch(KeyStoreException kse) {
            return false;
        }
    }
    
    public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
		LunaTokenObject lunaObj = null;
		try {
			lunaObj = LunaTokenObject.LocateObjectByAlias(alias);
		} catch(KeyStoreException kse) {
			// does not exist, success is always silent
			return;
		}
		
		// get the key class
        long objClass = lunaObj.GetClassAndType()[0];
        
        // destroy the base object
        lunaObj.DestroyObject();
        
        // destroy the cert chain entries of a private key (if they exist)
        if (objClass == LunaTokenConstants.CKO_PRIVATE_KEY) {
            // Removes chain entries from index 0 up to the first missing one. An entry past a gap
            // in the numbering is left on the token.
            try {
		        for (int loop=0; true; loop++) {
                   LunaTokenObject.LocateObjectByAlias(
                           LunaCertificateX509.GetCertChainEntryName(alias, loop)).DestroyObject();
		        }
    		} catch(KeyStoreException kse) {
    		    // that's it
    		}
        }
    }
    
    public java.security.cert.Certificate engineGetCertificate(String alias) {
	    // Return the certificate for the specified alias
        // Return the first certificate for keyEntries which have cert chains
    	LunaTokenObject lunaObj = null;
    	LunaCertificateX509 certificate = null;
    	try {
    		lunaObj = LunaTokenObject.LocateObjectByAlias(alias);
    		// Class 1 objects are returned directly. Any other class is looked up through its
    		// chain entry at index 0.
    		if (lunaObj.GetClassAndType()[0] == 1L) {
    			// this is a certificate object
    			certificate = new LunaCertificateX509(lunaObj);
    		} else {
    			// Retrieve the first certificate on the cert list
    		    // assume this is a private key
    			certificate = LunaCertificateX509.LocateCertByAlias(
    					LunaCertificateX509.GetCertChainEntryName(alias, 0));
    		}
    	} catch(KeyStoreException | java.security.cert.CertificateException kse) {
    		// does not exist
    		certificate = null;
    	}
        
        return certificate;
    }
    
    public String engineGetCertificateAlias(java.security.cert.Certificate certificate) {
        // Search the aliases for an entry whose certificate (or first chain
        // certificate) matches the specified certificate
    	byte[] checkEncoding = null;
    	try {
    		checkEncoding = certificate.getEncoded();
    	} catch (java.security.cert.CertificateEncodingException cee) {
    	    return null;
    	}

    	java.security.cert.Certificate checkCert = null;
        // Aliases are checked in enumeration order and the first match wins. A chain's first
        // certificate is compared in preference to a single certificate.
        LunaAliasEnumerator enumerator = (LunaAliasEnumerator)this.engineAliases();
        while (enumerator.hasMoreElements()) {
            String alias = enumerator.nextElement();

        	checkCert = null;
        	
        	// get the certificate chain (if it exists)
            java.security.cert.Certificate[] certChain = engineGetCertificateChain(alias);
        	if (certChain != null) {
        		checkCert = certChain[0];
        	} else {
        		// get the single certificate (if it exists)
        		checkCert = engineGetCertificate(alias);
        	}
        	
        	// compare the encoding
        	try {
        		byte[] encoding = null;
        		if (checkCert != null) {
        			encoding = checkCert.getEncoded();
        		}
        		// checkCert being null leaves encoding null, which does not equal the non-null
        		// encoding of the argument, so such an alias is skipped.
        		if (Arrays.equals(encoding, checkEncoding)) {
        			// that's a match!
        			return alias;
        		}
        	} catch (java.security.cert.CertificateEncodingException cee) {
        		// can't get its encoding, skip this alias
        	}
        }
        
        // didn't find it
        return null;
    }
    
    public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
        // Return the certificate chain for the specified alias
    	java.security.cert.Certificate[] certChain = null;
    	LunaKey lunaKey = LunaKey.LocateKeyByAlias(alias);
    	if (lunaKey != null) {
	    	// Only class 3 entries have a chain. Every other class, and an unknown alias, yields
	    	// null.
	    	if (lunaKey.GetKeyClass() == LunaTokenConstants.CKO_PRIVATE_KEY) {
				// private key, assume there's a cert chain
	    		int chainCount = 0;
	    		// Counts contiguous chain entries from index 0. The count stops at the first
	    		// missing index.
	    		while (true) {
	    			try {
	    				LunaTokenObject.LocateObjectByAlias(LunaCertificateX509.GetCertChainEntryName(alias, chainCount));
	    				chainCount++;
	    			} catch(KeyStoreException kse) {
	    				break;
	    			}
	    		}
	    		// With no chain entries this returns null rather than an empty array.
	    		// engineGetCertificateAlias depends on the null to fall back to the single
	    		// certificate.
	    		if (chainCount == 0) {
	    			certChain = null;
	    		} else {
		    		certChain = new java.security.cert.Certificate[chainCount];
		    		for (int loop=0; loop<chainCount; loop++) {
		    			try {
		    			certChain[loop] = LunaCertificateX509.LocateCertByAlias(
		    					LunaCertificateX509.GetCertChainEntryName(alias, loop));
		    			} catch (java.security.cert.CertificateException ce) {
		    				certChain[loop] = null;
		    			}
		    		}
	    		}
	    	}
    	}
    	
    	return certChain;
    }

    public java.util.Date engineGetCreationDate(String alias) {
	    // Return the creation date of the entry identified by alias
    	try {
    		return LunaTokenObject.LocateObjectByAlias(alias).GetDateMadePersistent();
    	} catch(KeyStoreException kse) {
    		// does not exist
    		return null;
    	}
    }

    public java.security.Key engineGetKey(String alias, char[] passwd)
        throws NoSuchAlgorithmException, UnrecoverableKeyException {
	    // For secret and private key entries only
    	// Return the specified key
        LunaKey lunaKey = LunaKey.LocateKeyByAlias(alias);
        if (lunaKey != null) {
	        // The password is not used. A missing alias and an entry of any class other than 4 or
	        // 3 both end in UnrecoverableKeyException rather than null.
	        if ((lunaKey.GetKeyClass() != LunaTokenConstants.CKO_SECRET_KEY)
			&& (lunaKey.GetKeyClass() != LunaTokenConstants.CKO_PRIVATE_KEY)) {
				lunaKey = null;
	        }
        }
        if (lunaKey != null) {
            return lunaKey;
        } else {
            throw new UnrecoverableKeyException("Couldn't find key '" + alias + "'");
        }
    }
    
    public boolean engineIsCertificateEntry(String alias) {
        try {
            long objClass = LunaTokenObject.LocateObjectByAlias(alias).GetClassAndType()[0];
            if (objClass != 1L) {
                return false;
            } else {
                return true;
            }
        } catch (KeyStoreException kse) {
            return false;
        }
    }
    
    public boolean engineIsKeyEntry(String alias) {
        try {
            long objClass = LunaTokenObject.LocateObjectByAlias(alias).GetClassAndType()[0];
            if ((objClass == LunaTokenConstants.CKO_SECRET_KEY) || (objClass == LunaTokenConstants.CKO_PRIVATE_KEY)) {
                return true;
            } else {
                return false;
            }
        } catch (KeyStoreException kse) {
            return false;
        }
    }
    
    public void engineSetCertificateEntry(String alias,
        java.security.cert.Certificate cert) throws java.security.KeyStoreException {
        
        // Get the java certificate
        LunaCertificateX509 certObj;
        if (cert instanceof LunaCertificateX509) {
            certObj = (LunaCertificateX509) cert;
        } else {
            if (cert instanceof X509Certificate) {
                try {
                    certObj = new LunaCertificateX509((X509Certificate)cert);
                } catch (java.security.cert.CertificateEncodingException cee) {
                    throw new java.security.KeyStoreException("LunaKeyStore1_3- bad certificate encoding");
                }
            } else {
                throw new java.security.KeyStoreException("LunaKeyStore1_3- bad certificate class: " + cert.getClass().getName());
            }
        }

        // see if the alias maps to an existing object
        LunaTokenObject certEntry = null;
        try {
			certEntry = LunaTokenObject.LocateObjectByAlias(alias);
        } catch(KeyStoreException kse) {
            // use the initial null value
        }
        
        // see if the cert is already in use
        if ((certEntry != null)
         && (certEntry.GetHandle() != certObj.GetCertHandle())) {
            // alias exists but is for a different object
            this.engineDeleteEntry(alias);
            certEntry = null;
        }
        
        // write it out to the token
        certObj.MakePersistent(alias);
    }
    
    public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain)
        throws java.security.KeyStoreException {
        
        // Raw key bytes are not supported
        throw new java.security.KeyStoreException("Unsupported engineSetKeyEntry method");
    }
    
    public void engineSetKeyEntry(String alias, java.security.Key key, char[] passwd,
       java.security.cert.Certificate[] chain) throws java.security.KeyStoreException {
        
        // Get the java key
        LunaKey keyObj = null;
        if (key instanceof LunaKey) {
            keyObj = (LunaKey)key;
        } else {
            try {
	            if (key instanceof SecretKey) {
		            keyObj = LunaSecretKey.InjectSecretKey((SecretKey)key);
	            } else {
		            if (key instanceof PrivateKey) {
			            keyObj = (LunaKey) LunaKey.InjectPrivateKey((PrivateKey)key);
		            } else {
			            throw new java.security.KeyStoreException("LunaKeyStore1_3- Unsupported key class: " + key.getClass().getName());
		            }
	            }
            } catch (java.security.InvalidKeyException ike) {
                throw new java.security.KeyStoreException("LunaKeyStore1_3- " + ike.getMessage());
            }
        }

        LunaKey keyEntry = LunaKey.LocateKeyByAlias(alias);
        // Classes 4 and 3 are handled differently. For class 4 the whole old entry is deleted,
        // while for class 3 the existing chain indexes are reused.
        if (keyObj.GetKeyClass() == LunaTokenConstants.CKO_SECRET_KEY) {
                // secret key: destroy the old key if it's different
                if ((keyEntry != null)
                 && (keyEntry.GetKeyHandle() != keyObj.GetKeyHandle())) {
                    // alias exists but is for a different object
                    this.engineDeleteEntry(alias);
                    keyEntry = null;
                }
                // write the key out to the token
                keyObj.MakePersistent(alias);
        } else if (keyObj.GetKeyClass() == LunaTokenConstants.CKO_PRIVATE_KEY) {    

    		// private key: convert all the certificates
    		LunaCertificateX509[] certList = new LunaCertificateX509[chain.length];
    		for (int loop=0; loop<chain.length; loop++) {
    		    if (chain[loop] instanceof LunaCertificateX509) {
    		        certList[loop] = (LunaCertificateX509) chain[loop];
    		    } else {
    		        if (chain[loop] instanceof X509Certificate) {
    		            try {
    		                certList[loop] = new LunaCertificateX509((X509Certificate)chain[loop]);
    		            } catch (java.security.cert.CertificateEncodingException cee) {
    		                throw new java.security.KeyStoreException("LunaKeyStore1_3- bad certificate encoding");
    		            }
    		        } else {
        		        throw new java.security.KeyStoreException("LunaKeyStore1_3- bad certificate class: " + chain[loop].getClass().getName());
    		        }
    		    }
    		}

    		// destroy the old key if it's different
    		if ((keyEntry != null)
    		 && (keyEntry.GetKeyHandle() != keyObj.GetKeyHandle())) {
    			// alias exists but is for a different object
    			// destroy the key, but leave the cert chain alone
        		keyEntry.DestroyKey();
    		}

    		// write the key out to the token
    		keyObj.MakePersistent(alias);

    		// write the cert list (if it exists)
    		for (int loop=0; loop<certList.length; loop++) {
    		    LunaTokenObject certOld = null;
            	try
            	{
            		certOld = LunaTokenObject.LocateObjectByAlias(LunaCertificateX509.GetCertChainEntryName(alias, loop));
            	} catch(KeyStoreException kse) {
                    // use the initial null value
    		    }
    		    // An entry already holding the same handle is kept and only persisted again under
    		    // its chain name.
    		    if ((certOld != null)
                 && (certOld.GetHandle() != certList[loop].GetCertHandle())) {
                    // alias exists but is for a different object
                    certOld.DestroyObject();
                    certOld = null;
                }
    		    certList[loop].MakePersistent(LunaCertificateX509.GetCertChainEntryName(alias, loop));
    		}

    		// delete remaining certificates, if any
    		try {
    			// Removes chain entries left over from a longer earlier chain. For example, with 3
    			// old entries and a new chain of 2, index 2 is destroyed and the loop stops at 3.
    			for (int loop=certList.length; true; loop++) {
                   LunaTokenObject.LocateObjectByAlias(
                           LunaCertificateX509.GetCertChainEntryName(alias, loop)).DestroyObject();
    			}
    		} catch(KeyStoreException kse) {
    		    // no more chain entries
    		}
        } else {
            throw new java.security.KeyStoreException("LunaKeyStore1_3- Unsupported key entry class");
        }
    }
    
    /**
     * Counts the same filtered list as engineAliases, so chain entries and duplicates are not
     * included.
     */
    public int engineSize() {
	    // Return the number of entries in the keystore
        return GetAliasNames().length;
    }

    public void engineLoad(java.io.InputStream stream, char[] passwd) throws 
	IOException, java.security.NoSuchAlgorithmException,
	java.security.cert.CertificateException {

            // If no input stream was specified, just return quietly
            if (stream == null) return;
            
            // The stream is read in chunks sized by available(), and only these bytes are kept.
            // Nothing is parsed and the password is not checked.
            int numBytes = stream.available();
            mInput = new ByteArrayOutputStream(numBytes);
            
            while (numBytes > 0) {
                // buffer it by the number of bytes in the stream
                byte[] bytes = new byte[numBytes];
                // read the stream data
                int numRead = stream.read(bytes);
                // re-write the stream data
                mInput.write(bytes, 0, numRead);
                // see how much is left to read...
                numBytes = stream.available();
            }
            mInput.flush();
            mInput.close();
	}

    public void engineStore(java.io.OutputStream stream, char[] passwd) 
    	throws IOException,java.security.NoSuchAlgorithmException,
    	java.security.cert.CertificateException {
            	
        // If no output stream was specified, just return quietly
        if (stream == null) return;
        // Writes back exactly the bytes from the last engineLoad if there were any, otherwise a
        // fixed marker string. The token contents are never written to the stream.
        if (mInput != null) {
            // write what was input
            stream.write(mInput.toByteArray());
        } else {
            // write a marker string identifying the provider
            stream.write("Default LunaJCAProvider keystore".getBytes());
        }
        stream.flush();
        // The caller's stream is closed here, so it cannot be written to after store returns.
        stream.close();
	}
}
