package com.bribeto.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wraps an HSM object handle. Handles of objects finalized without DestroyObject are queued in
 * GARBAGE and deleted in batches, but only when not persistent.
 */
public class LunaTokenObject {
    /**
     * Attempt to locate an object by its alias attribute.
     * 
     * @param pAlias Alias of the object to locate, an exact match is necessary.
     * @return LunaTokenObject with handle to the object in the HSM
     * @exception KeyStoreException if the alias is not found or is duplicated
     */
    public static LunaTokenObject LocateObjectByAlias( String pAlias )
    throws KeyStoreException {
        int objectHandle = -1;
        boolean success = false;
        if ( pAlias == null ) throw new LunaException( "Alias is null" );
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
        int tries = 0;
        // Return values 48 and 179 retry with a fresh session and are rethrown after 500 tries.
        // Other Cryptoki errors are printed and end the loop. Other exceptions are printed and
        // retried, up to 1000 tries.
        do {
            ++tries;
            LunaSession ls = LunaSession.GetNewInstance();
            // -10 means no handle was returned. If it survives to the check below it is reported
            // as not found, like -1; -2 is reported as duplicate.
            objectHandle = -10;
            try {
                objectHandle = lunaAPI.LocateKeyByAlias( ls.GetSessionHandle(), pAlias );
                success = true;
            } catch ( LunaCryptokiException e ) {
            	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
            		if (tries > 500) {
                        ls.Free();
                        throw e;
                    }
            	}
            	else {
            	    e.printStackTrace();
            		success = true;
            	}
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            ls.Free();
        } while ( (success == false) && (objectHandle == -10) && (tries <= 1000) );
        if ( objectHandle == -1 || objectHandle == -10 )
            throw new KeyStoreException( "Alias '" + pAlias + "' not found." );
        else if ( objectHandle == -2 )
            throw new KeyStoreException( "Duplicate entries for alias '" + pAlias + "'" );
        else 
            return new LunaTokenObject( objectHandle );
    }
    /**
     * Internal identifier used by the HSM to identify the object.
     */
    
    private int mHandle;
    /**
     * Shared by all threads; changed only inside synchronized static methods.
     */
    private static ArrayList GARBAGE = new ArrayList();
    /**
     * TakeOutTheTrash starts deleting once this many handles are queued.
     */
    static final int MAXGARBAGE = 10;
    
    /**
     * Compares indexes first through last-1. Returns false when either array is shorter than last
     * or first.
     */
    private boolean isEqual(byte[] b1, byte[] b2, int first, int last){
        if ((b1.length < last) || (b2.length < last) || (b1.length < first) || (b2.length < first))
            return false;
        for (int i = first; i < last; i++)
        {
            if (b1[i] != b2[i])
                return false;
        }
        return true;
    }

    /**
     * Internal use only. Only access valid objects. Problems may occur if an invalid handle is accessed or if the 
     * object is used after it has been freed by the HSM.  
     * 
     */
    public LunaTokenObject() {
        mHandle = -1;
    }
    
    /**
     * Removes the handle from the garbage queue so a queued deletion cannot reach the object this
     * wrapper now holds, then runs a collection pass.
     */
    public LunaTokenObject( int pHandle ) {
        mHandle = pHandle;
        UnTrash(mHandle); //Just in case it has been used before.
        LunaTokenObject.TakeOutTheTrash();
    }
    
    private boolean isDestroyed = false;
    
    private static synchronized void MarkForDestruction(int pHandle) {
        if (pHandle > -1) {
            Integer i = new Integer(pHandle);
            if (!LunaTokenObject.GARBAGE.contains(i))
                LunaTokenObject.GARBAGE.add(i);
        }
    }
    
    /**
     * Loops until every occurrence of the handle is gone from the list.
     */
    public static synchronized void UnTrash(int pHandle){
        Integer i = new Integer(pHandle);
        while (LunaTokenObject.GARBAGE.contains(i))
            LunaTokenObject.GARBAGE.remove(i);
    }
    
    /**
     * Acts only when 10 or more handles are queued, and drains them all using one session. Handles
     * whose persistence attribute is true are dropped without deletion. Return value 130 skips to
     * the next handle. LunaException and other Cryptoki errors propagate with the remaining
     * handles still queued. Other exceptions are printed and draining continues.
     */
    private static synchronized void TakeOutTheTrash() {
        if (LunaTokenObject.GARBAGE.size() >= LunaTokenObject.MAXGARBAGE) {
            LunaSession ls = LunaSession.GetNewInstance();
            try {
            synchronized (LunaTokenObject.GARBAGE) {
                while (!LunaTokenObject.GARBAGE.isEmpty()) {
                    int trashHandle = -1;
                    try {
                        trashHandle = ((Integer)LunaTokenObject.GARBAGE.remove(0)).intValue();
                        //If it is persistent do nothing. Otherwise delete this object.
                        if (!LunaTokenManager.getInstance().GetLunaAPI().GetBooleanAttribute(
                                ls.GetSessionHandle(), trashHandle,
                                1L)){
                            LunaTokenManager.getInstance().GetLunaAPI().DeleteKey(
                                    ls.GetSessionHandle(), trashHandle);
                        }
                    }
                    catch (LunaCryptokiException e) {
                        if (e.GetCKRValue() == 130){
                            continue;
                        } else
                            throw e;
                    }
                    catch (LunaException e) {
                        throw e;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            } finally {
                ls.Free();
            }
        }
    }

    /**
     * Destroyed objects are not queued, and MarkForDestruction ignores negative handles. Deletion
     * happens later, in TakeOutTheTrash.
     */
    protected void finalize() throws Throwable {
        try {
            if (!isDestroyed) {
                LunaTokenObject.MarkForDestruction(mHandle);
            }
        } finally {
            super.finalize();
        }
    }
    
    public int GetHandle() {
        return mHandle;
    }
    
    /**
     * Needs a positive handle. Any Cryptoki error is replaced by a new LunaCryptokiException.
     */
    public long[] GetClassAndType() { //Necessary to distinguish the difference between private and public keys
        long[] ret = null;
        
        if (mHandle > 0) {
            LunaSession ls = LunaSession.GetNewInstance();
            try {
                ret = LunaTokenManager.getInstance().GetLunaAPI().GetObjectClassAndType(ls.GetSessionHandle(), mHandle);
                ls.Free();
            } catch ( LunaCryptokiException e ) {
                ls.Free();
                e.printStackTrace();
                throw new LunaCryptokiException();
            }
        } else {
            throw new LunaException("Object invalid: Object Handle Invalid.");
        }
    
        return ret;		
	}
    
    /**
     * Gets large data (e.g. prime, public data) assosciated with This object.     
     * 
     * @param pAttrib Handle of the attribute being requested
     * @return data in the attribute
     */
    public byte[] GetLargeAttribute( long pAttrib ) {
        LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
        byte[] ret = null;
        
        // Only 48 and 179 keep the loop going, for up to 500 tries. Any other Cryptoki error ends
        // it and returns null. Other exceptions propagate.
        int tries = 0;
        boolean success = false;
        
        if (mHandle > 0) {
            do {
                ++tries;
                LunaSession ls = LunaSession.GetNewInstance();
                try {
                    ret = lunaAPI.GetLargeAttribute(ls.GetSessionHandle(), mHandle, pAttrib);
                    success = true;
                } catch ( LunaCryptokiException e ) {
                	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
                		if (tries > 500) {
                            ls.Free();
                            throw e;
                        }
                	} else {
                	    e.printStackTrace();
                		success = true;
                	}
                } 
                ls.Free();
            } while (!success);
        } 
        else {
            throw new LunaException("Object invalid: Object Handle Invalid.");
        }
    
        return ret;
    }
    
    /**
     * Gets small data (e.g. class, type, keysize) assosciated with This object.     
     * 
     * @param pAttrib Handle of the attribute being requested
     * @return data in the attribute
     */
    public long GetSmallAttribute( long pAttrib ) {
    	LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
        long ret = 0L;
        
        // Same retry rule as GetLargeAttribute; returns 0 after a Cryptoki error other than 48 or
        // 179.
        int tries = 0;
        boolean success = false;
        
        if (mHandle > 0) {
            do {
                ++tries;
                LunaSession ls = LunaSession.GetNewInstance();
                try {
                    ret = lunaAPI.GetSmallAttribute(ls.GetSessionHandle(), mHandle, pAttrib);
                    success = true;
                } catch ( LunaCryptokiException e ) {
                	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
                		if (tries > 500) {
                            ls.Free();
                            throw e;
                        }
                	} else {
                	    e.printStackTrace();
                		success = true;
                	}
                }
                ls.Free();
            } while (!success);
        } 
        else {
            throw new LunaException("Object invalid: Object Handle Invalid.");
        }
    
        return ret;
    }
    
    
    /**
     * Gets Fingerprint assosciated with This object.     
     * 
     * @return data in the attribute
     */
    public byte[] GetFingerprint() {

        // Handle 0 passes this check, but GetLargeAttribute then rejects it.
        if (mHandle != -1) {
            return(GetLargeAttribute(2147483650L));
        } 
        else {
            throw new LunaException("Object invalid: uninitialized.");
        }
    
    }

    /**
     * Ensures that the token object retains persistence for its entire lifetime. 
     * The input alias will be associated to the object until further notice.
     * The alias can be used to locate the object once it becomes persistent.
     * If the object is already persistent, this method can be used to change the alias.
     * 
     * @param pAlias The string to be set as the alias attribute of the object.
     */
    public void MakePersistent( String pAlias ) {
        if( mHandle > 0 ) {
            if (pAlias == null) throw new LunaException( "Alias is null" );
            LunaSession ls = null;
            
            //No need to copy if the handle is already pointing to a persistent object
            if (IsObjectPersistent() && pAlias.equals(GetAlias())) return;
            
            try {
                //Record the time as a byte array.
                Date temp = new Date();
                // The time is stored as 8 big-endian bytes of epoch milliseconds. For example,
                // getTime() 1000 gives 00 00 00 00 00 00 03 E8.
                ByteArrayOutputStream tempArrayStream = new ByteArrayOutputStream();
                DataOutputStream tempDataStream = new DataOutputStream(tempArrayStream); 
                tempDataStream.writeLong(temp.getTime());
                tempDataStream.flush();
                byte[] tempVal = tempArrayStream.toByteArray();

                //whenever we make a key persistent, copy the key and delete the old object
                int sourceHandle = -1;
                // A non-persistent source is deleted after AssignAlias returns the new handle. An
                // object that is already persistent is not deleted.
                if (IsObjectPersistent() == false) { //not persistent
                    sourceHandle = mHandle;
                }
                ls = LunaSession.GetNewInstance();
                int s = ls.GetSessionHandle();
                mHandle = LunaTokenManager.getInstance().GetLunaAPI().AssignAlias(s, mHandle, pAlias, tempVal);
                if (sourceHandle != -1) {
                    LunaTokenManager.getInstance().GetLunaAPI().DeleteKey( s, sourceHandle);
                }
            } catch (IOException e) {
                throw new InternalError( "Couldn't create date array" ); 
            } catch ( LunaCryptokiException e ) {
                // 48, 130 and -2147483621 become a partition-full error only when the message
                // names C_CopyObject; otherwise the error is rethrown.
                if ( ((e.GetCKRValue() == 48) || (e.GetCKRValue() == 130)
                        || (e.GetCKRValue() == -2147483621)) && e.getMessage().startsWith("function 'C_CopyObject'")){            
                    throw new LunaPartitionFullException("LunaTokenObject: Partition object storage limit has been reached. (" + e.GetCKRValue() + ")");
                }
                else{
                    throw e;
                }
            } finally {
                if(ls != null) ls.Free();
            }
        } 
        else {
            throw new LunaException("Object invalid: Object Handle Invalid.");
        }
    }
    
    /**
     * Retrieves the alias attribute of This object. Returns null if the alias cannot be read.
     */
    public String GetAlias(){
        String keyAlias = null;
        boolean success = false;
        int tries = 0;
        if (mHandle > 0){
            // Returns null after a Cryptoki error other than 48 or 179.
            do {
                ++tries;
                LunaSession ls = LunaSession.GetNewInstance();
                try {
                    keyAlias = LunaTokenManager.getInstance().GetLunaAPI().GetKeyAlias(ls.GetSessionHandle(), mHandle);
                    success = true;
                } catch ( LunaCryptokiException e ) {
                	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
                		if (tries > 500) {
                            ls.Free();
                            throw e;
                        }
                	}
                	else {
                	    e.printStackTrace();
                		success = true;
                	}
                } 
                ls.Free();
            } while (!success);
        }
        else {
            throw new LunaException("Object invalid: Object Handle Invalid.");
        }
        return keyAlias;
    }
    
    /**
     * Deletes This object.  It then can no longer be used.  (KeyStore methods may throw exceptions.)
     */
    public void DestroyObject() {
        int tries = 0;
        
        if (mHandle < 0) {
            throw new LunaException( "Object invalid: Object Handle Invalid." );
        }
        LunaSession ls = LunaSession.GetNewInstance();
        try {
                // Handle 0 passes the check above, but nothing is deleted for it.
                if (mHandle > 0) {
                    LunaTokenManager.getInstance().GetLunaAPI().DeleteKey( ls.GetSessionHandle(), mHandle);
                }
                ls.Free();
        } catch ( LunaCryptokiException e ) {
        	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
        		if (tries > 500) {
                    ls.Free();
                    throw e;
                }
        	}
        	else {
        	    e.printStackTrace();
        	}
        	ls.Free();
        	throw e;
        } 

        // Set only once the deletion succeeded, so finalize queues a handle still on the token.
        isDestroyed = true;
    }
    
    /**
     * If the object is persistent, returns the date that the object became persistent.
     * @return Date the object was made persistent or null if output can not be produced
     */
    public Date GetDateMadePersistent() {
        Date ret = null;
        
        if (mHandle > 0) {
            byte[] temp = null;
            boolean success = false;
            int tries = 0;
            do {
                ++tries;
                LunaSession ls = LunaSession.GetNewInstance();
                try {
                    // Decoded below as a long, in the same layout as the bytes MakePersistent
                    // passes to AssignAlias.
                    temp = LunaTokenManager.getInstance().GetLunaAPI().GetLargeAttribute(ls.GetSessionHandle(), mHandle, 258L);
                    success = true;
                } catch ( LunaCryptokiException e ) {
                	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
                		if (tries > 500) {
                            ls.Free();
                            throw e;
                        }
                	}
                	else {
                		success = true;
                	}
                } 
                ls.Free();
            } while (!success);
            // Null when the read failed or the attribute is empty. Fewer than 8 bytes makes
            // readLong throw, which becomes InternalError.
            if (temp == null || temp.length == 0) {
                return null;    
            } 
            else {
                try {
                    ByteArrayInputStream tempArrayStream = new ByteArrayInputStream( temp );
                    DataInputStream tempDataStream = new DataInputStream( tempArrayStream );
                    ret = new Date(tempDataStream.readLong());
                } catch (java.io.IOException e) {
                    throw new InternalError( "Couldn't read date array" );
                }
            }

        } 
        else {
            throw new LunaException("Object invalid: Object Handle Invalid.");
        } 
        
        return ret;
    }

    /**
     * Checks to determine whether the object is persistent or not.
     * @return true if the object is persistent, false otherwise. 
     */
    public boolean IsObjectPersistent() {
        boolean persistent = false;
        boolean success = false;
        // Only -1 returns early; any other handle, including 0, is queried. A Cryptoki error other
        // than 48 or 179 reports false.
        if (mHandle == -1){
            return false;
        }
        int tries = 0;
        do { 
            ++tries;
            LunaSession ls = LunaSession.GetNewInstance();
            try {
                persistent = LunaTokenManager.getInstance().GetLunaAPI().GetBooleanAttribute(ls.GetSessionHandle(), mHandle, 1L);
                success = true;
            } catch ( LunaCryptokiException e ) {
            	if ( (e.GetCKRValue() == 48) || (e.GetCKRValue() == 179) ) {
            		if (tries > 500) {
                        ls.Free();
                        throw e;
                    }
            	}
            	else {
            		success = true;
            	}
            } 
            ls.Free();
        } while (!success);         
        return persistent;
    }
}
