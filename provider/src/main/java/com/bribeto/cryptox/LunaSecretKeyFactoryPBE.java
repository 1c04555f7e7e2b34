/*
 * Turns password-based key specs into token keys and back. engineGenerateSecret reads the
 * password, salt and iteration count from a PBEKeySpec, wraps them in a LunaPBEKey with the
 * subclass's mechanism, and injects it into the token when a salt is present. engineGetKeySpec
 * rebuilds a PBEKeySpec from a key, and engineTranslateKey chains the two. The PBEKeySpec class is
 * looked up once and cached in a shared static field.
 */
package com.bribeto.cryptox;

import com.bribeto.crypto.LunaPBEKey;
import com.bribeto.crypto.LunaSecretKeyPBE;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public abstract class LunaSecretKeyFactoryPBE extends LunaSecretKeyFactory {
    // Parent class for the PBE secret key factories.
    static Class pbeKeySpecClass;
    //
    // --- LunaSecretKeyFactoryPBE --------------------------------------------
    //
    protected LunaSecretKeyFactoryPBE(long mechType) {
        super(mechType);
    }
    //
    // --- javax.crypto.SecretKeyFactorySpi -----------------------------------
    //
    // Takes a keyspec (password) and generates a secret key from it.
    protected SecretKey engineGenerateSecret(KeySpec keySpec) 
    throws InvalidKeySpecException 
    {
        // Any other spec type, and null, fails here.
        if (!(keySpec instanceof PBEKeySpec))
            throw new InvalidKeySpecException("LunaSecretKeyFactoryPBE: Need a PBEKeySpec");
        
        PBEKey key;
        
        // Get Password (if any) from keyspec
        char password[] = null;
        password = ((PBEKeySpec)keySpec).getPassword();
        if (password == null)
            throw new InvalidKeySpecException("LunaSecretKeyFactoryPBE: Password is null");
        
        // Get Salt
        byte[] salt = ((PBEKeySpec)keySpec).getSalt();

        // Get Iteration Count
        int iterationCount = ((PBEKeySpec)keySpec).getIterationCount();
        
        key = new LunaPBEKey(iterationCount, password, salt, mMechType);
        
        // Password is non-null by here, so only a missing salt returns the LunaPBEKey without
        // injecting it into the token.
        if((password == null) || (salt == null))
        	return key;
        else {
        	try {
				return LunaSecretKeyPBE.InjectPBEKey(key, null);
			} catch (InvalidKeyException e) {
				// Only the message carries over; the original exception is not attached as the
				// cause.
				throw new InvalidKeySpecException(e.getMessage());
			}
        }
    }

    // Function returns a keyspec given a key and the request class type.
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
    throws InvalidKeySpecException 
    {
        // Loads and caches the PBEKeySpec class on first use; the match is exact class equality,
        // so subclasses of PBEKeySpec are refused.
        if (!keySpec.equals(pbeKeySpecClass == null ? 
            (pbeKeySpecClass = classForName("javax.crypto.spec.PBEKeySpec")) 
            : pbeKeySpecClass))
            throw new InvalidKeySpecException("LunaSecretKeyFactoryPBE: Invalid class type, this factory only returns PBEKeySpec");

        char[] password = null;
        byte[] salt = null;
        int iterationCount = 0;
        PBEKeySpec keyspec = null;
        
        if (key instanceof PBEKey) {
            password = ((PBEKey) key).getPassword();
            salt = ((PBEKey) key).getSalt();
            // The iteration count is read only with a salt; without one the spec holds just the
            // password.
            if (salt != null) {
                iterationCount = ((PBEKey) key).getIterationCount();
                keyspec = new PBEKeySpec(password, salt, iterationCount);
            }
            else keyspec = new PBEKeySpec(password);
        }
        else {
            // Each encoded byte becomes one char by a sign-extending cast: 0x41 gives 'A', but
            // 0xFF gives 0xFFFF.
            byte[] temp = key.getEncoded();
            password = new char[temp.length];
            for(int i=0; i<password.length; i++)
                password[i] = (char) temp[i];
            keyspec = new PBEKeySpec(password);
        }        

        return keyspec;
    }

    // Function transforms a given key into a key of this factory's type.
    protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException 
    {
        try {
            // A key without salt comes back as a password-only spec with null salt, so the
            // regenerated key is not injected.
            return engineGenerateSecret(engineGetKeySpec(key, pbeKeySpecClass == null ? (pbeKeySpecClass = classForName("javax.crypto.spec.PBEKeySpec")) : pbeKeySpecClass));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
    //
    // --- Misc Functions -----------------------------------------------------
    //
    // Handles exception business for Class.ForName().
    static Class classForName(String cname) {
        Class aclass = null;
        try {
            aclass = Class.forName(cname);
        }
        catch (ClassNotFoundException ex) {
            // Turns the checked lookup failure into an unchecked error so callers need no catch.
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return aclass;
    }
}
