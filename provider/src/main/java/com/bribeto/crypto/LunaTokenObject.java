package com.bribeto.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a PKCS#11 token object (key, certificate, etc.) within the partition.
 * <p>
 * Provides capabilities for locating objects by alias or fingerprint,
 * and managing object lifecycle including persistence flags and destruction.
 */
public class LunaTokenObject {

	/**
	 * Locate the object, using the key alias.
	 * 
	 * @param alias alias on the LunaTokenObject to find
	 * @return LunaTokenObject that is specified by the alias
	 * @exception KeyStoreException if an error occurs
	 */
	public static LunaTokenObject LocateObjectByAlias(String alias) throws KeyStoreException {

		// -10 means the lookup never returned, e.g. it threw on the first call. It is reported as
		// not found, like -1. A result of -2 means duplicates.
		int handle = -10;
		int errors = 0;

		if (alias == null)
			throw new LunaException("Alias is null");

		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		LunaSession session = LunaSession.GetNewInstance();
		int sessionHandle = session.GetSessionHandle();

		try {
			// retry while the object is reported missing, up to 10 times
			do {
				// Only -1 is retried, for at most 10 calls in total. A valid handle or -2 stops
				// the loop at once.
				handle = lunaAPI.LocateKeyByAlias(sessionHandle, alias);
				errors++;
			} while (handle == -1 && errors < 10);
		} catch (Exception e) {
			// a failed lookup is reported as not found below
		} finally {
			// The session is freed even when the lookup throws.
			session.Free();
		}

		if (handle == -1 || handle == -10) {
			throw new KeyStoreException("Alias '" + alias + "' not found.");
		} else if (handle == -2) {
			throw new KeyStoreException("Duplicate entries for alias '" + alias + "'");
		}

		// Constructing the wrapper registers one reference to the handle.
		return new LunaTokenObject(handle);
	}

	/**
	 * Locate the key by fingerprint
	 * 
	 * @param Fingerprint fingerprint of the object to find
	 * @return LunaTokenObject that has a fingerprint attribute that equals the input
	 * @exception KeyStoreException if an error occurs
	 */
	public static LunaTokenObject LocateObjectByFingerprint(byte[] Fingerprint) throws KeyStoreException {

		int handle = -10;
		int errors = 0;

		if (Fingerprint == null)
			throw new LunaException("Fingerprint is null");

		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		LunaSession session = LunaSession.GetNewInstance();
		int sessionHandle = session.GetSessionHandle();

		try {
			// retry while the object is reported missing, up to 10 times
			do {
				// The length is passed explicitly alongside the array; an empty array still goes
				// to the HSM.
				handle = lunaAPI.LocateKeyByFingerprint(sessionHandle, Fingerprint, Fingerprint.length);
				errors++;
			} while (handle == -1 && errors < 10);
		} catch (Exception e) {
			// a failed lookup is reported as not found below
		} finally {
			session.Free();
		}

		if (handle == -1 || handle == -10) {
			throw new KeyStoreException("Fingerprint '" + Fingerprint + "' not found.");
		} else if (handle == -2) {
			throw new KeyStoreException("Duplicate entries for fingerprint '" + Fingerprint + "'");
		}

		return new LunaTokenObject(handle);
	}

	/**
	 * Locate the object, using only the key alias.
	 * 
	 * @param alias alias on the LunaTokenObject to find
	 * @return LunaTokenObject that is specified by the alias
	 * @exception KeyStoreException if an error occurs
	 */
	public static LunaTokenObject LocateObjectOnlyByAlias(String alias) throws KeyStoreException {

		int handle = -10;
		int errors = 0;

		if (alias == null)
			throw new LunaException("Alias is null");

		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		LunaSession session = LunaSession.GetNewInstance();
		int sessionHandle = session.GetSessionHandle();

		try {
			// retry while the object is reported missing, up to 10 times
			do {
				handle = lunaAPI.LocateKeyOnlyByAlias(sessionHandle, alias);
				errors++;
			} while (handle == -1 && errors < 10);
		} catch (Exception e) {
			// a failed lookup is reported as not found below
		} finally {
			session.Free();
		}

		if (handle == -1 || handle == -10) {
			throw new KeyStoreException("Alias '" + alias + "' not found.");
		} else if (handle == -2) {
			throw new KeyStoreException("Duplicate entries for alias '" + alias + "'");
		}

		return new LunaTokenObject(handle);
	}

	public static void UnTrash(int handle) {
	}

	private int mHandle;

	private boolean isDestroyed = false;

	// This registry helps prevent deleting an object that is still in use by another thread
	private static final ConcurrentMap<Integer, AtomicInteger> HANDLE_REGISTRY = new ConcurrentHashMap<Integer, AtomicInteger>();

	// Increments the reference count for a handle
	private static synchronized void incrementReference(int handle) {
		// putIfAbsent starts a new handle at 1. If an entry exists, that counter is incremented
		// instead, so all wrappers of one handle share a count.
		AtomicInteger count = HANDLE_REGISTRY.putIfAbsent(handle, new AtomicInteger(1));
		if (count != null) {
			count.incrementAndGet();
		}
	}

	// Decrements the reference count of a registered handle
	private void decrementReference(int handle) {
		// Negative handles, such as -1 from the default constructor, are never registered.
		if (handle < 0)
			return;

		AtomicInteger count = HANDLE_REGISTRY.get(handle);
		if (count == null)
			return;
		
		// The entry stays at zero here; auditReference removes it.
		count.decrementAndGet();
		
	}
	
	/**
	 * Makes sure no outstanding references exist and if the caller wants, deletes the associated handle from 
	 * the HSM if it is not a token (persistent) object.
	 */
	private static synchronized void auditReference(int handle, boolean needRemove) {
		// Unregistered handles are left alone, so a handle already removed from the registry is
		// not deleted again through this path.
		AtomicInteger count = HANDLE_REGISTRY.get(handle);

		if (count == null)
			return;

		if (count.get() == 0) {
			// incrementReference takes the same lock, so no other thread can raise the count
			// between the check above and the removal and deletion below.
			
			HANDLE_REGISTRY.remove(handle);
			
			// finalize passes true. DestroyObject passes false because it has already deleted the
			// object.
			if (needRemove) {
				
				LunaSession session = null;
				
				LunaAPI lapi = LunaTokenManager.getInstance().GetLunaAPI();
				
				try {
					
					// Attribute 1L is read as the persistence flag. Only objects where it is false
					// are deleted, so persistent objects outlive their wrappers.
					session = LunaSession.GetNewInstance();
					
					// Make sure the object isn't persistent
					if (lapi.GetBooleanAttribute(session.GetSessionHandle(), handle, 1L) == false)
						lapi.DeleteKey(session.GetSessionHandle(), handle);
					
				} finally {
					if (session != null)
						session.Free();
				}			
			}
		}
	}

	
	/**
	 * Base constructor for LunaTokenObject
	 */
	public LunaTokenObject() {
		// -1 marks an empty wrapper, which is never registered.
		mHandle = -1;
	}

	/**
	 * Constructor for a LunaTokenObject wrapping an existing handle
	 * 
	 * @param handle LUNA_HANDLE to use for the class
	 */
	public LunaTokenObject(int handle) {
		mHandle = handle;
		incrementReference(handle);
	}

	/**
	 * Finalizer method.  Releases this reference and deletes the object from the
	 * HSM if it is the last reference to a non-persistent object.
	 */
	protected void finalize() throws Throwable {
		// isDestroyed stops a second decrement after DestroyObject has already released this
		// reference.
		if (!isDestroyed) {
			// we can't really trust when the finalizer will be called, so we need to know
			// we're actually still referenced.
			decrementReference(mHandle);
			auditReference(mHandle, true);
			isDestroyed = true;
		}
	}

	/**
	 * Gets the handle of the object in the HSM
	 * 
	 * @return handle of the object class
	 */
	public int GetHandle() {
		return mHandle;
	}

	/**
	 * Returns the Attribute class and object type for this object
	 * 
	 * @return long array with the class type and object type of this object
	 */
	public long[] GetClassAndType() {
		if (mHandle <= 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		LunaSession session = LunaSession.GetNewInstance();
		int sessionHandle = session.GetSessionHandle();

		try {
			return LunaTokenManager.getInstance().GetLunaAPI().GetObjectClassAndType(sessionHandle, mHandle);
		} finally {
			session.Free();
		}
	}

	/**
	 * Get large attribute
	 * 
	 * @param attrCode long attribute code to get from the object e.g CKA_MODULUS
	 * @return array of the attribute data that matches the code, or null on
	 *         an error other than the retried ones
	 */
	public byte[] GetLargeAttribute(long attrCode) {
		if (mHandle <= 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		int tries = 0;
		boolean done = false;
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		// Retry on CKR 48 or 179 up to 500 times; any other error ends the loop
		do {

			// Only CKR 48 and 179 are retried, each attempt with a fresh session. The 501st
			// retried failure throws. Any other code returns null.
			tries++;

			LunaSession session = LunaSession.GetNewInstance();
			int sessionHandle = session.GetSessionHandle();

			try {
				return lunaAPI.GetLargeAttribute(sessionHandle, mHandle, attrCode);
			} catch (LunaCryptokiException pkexp) {
				int ckr = pkexp.GetCKRValue();
				if (ckr != 48 && ckr != 179) {
					done = true;
				} else if (tries > 500) {
					throw pkexp;
				}
			} finally {
				session.Free();
			}
		} while (!done);

		return null;
	}

	/**
	 * Get short attribute
	 * 
	 * @param attrCode long attribute code to get from the object e.g CKA_MODULUS
	 * @return long value of the data specified by the attribute code, or 0 on
	 *         an error other than the retried ones
	 */
	public long GetSmallAttribute(long attrCode) {
		int tries = 0;
		boolean done = false;
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		if (mHandle <= 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		// Retry on CKR 48 or 179 up to 500 times; any other error ends the loop
		do {

			// Same retry rule as GetLargeAttribute, except a non-retried error returns 0.
			tries++;

			LunaSession session = LunaSession.GetNewInstance();
			int sessionHandle = session.GetSessionHandle();

			try {
				return lunaAPI.GetSmallAttribute(sessionHandle, mHandle, attrCode);
			} catch (LunaCryptokiException pkexp) {
				int ckr = pkexp.GetCKRValue();
				if (ckr != 48 && ckr != 179) {
					done = true;
				} else if (tries > 500) {
					throw pkexp;
				}
			} finally {
				session.Free();
			}
		} while (!done);

		return 0L;
	}

	/**
	 * Gets the fingerprint from the object
	 * 
	 * @return array with the fingerprint of the Object
	 */
	public byte[] GetFingerprint() {
		if (mHandle != -1) {
			// Reads attribute 2147483650L as the fingerprint. A handle other than -1 is checked
			// again by GetLargeAttribute.
			return GetLargeAttribute(2147483650L);
		} else {
			throw new LunaException("Object invalid: uninitialized.");
		}
	}

	/**
	 * Makes the Object Persistent.  The Object will persist if this process dies or even the
	 * computer is turned off.  This also assigns the alias to the newly saved object.
	 * 
	 * @param alias Alias to assign to the persisted object
	 * @exception LunaPartitionFullException if there is no room in the partition for another object
	 */
	public void MakePersistent(String alias) {
		int oldHandle = -1;

		if (mHandle <= 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		if (alias == null)
			throw new LunaException("Alias is null");

		// Nothing to do if the object is already persistent under this alias
		if (IsObjectPersistent() && alias.equals(GetAlias()))
			return;

		LunaSession session = null;

		try {
			Date currentDate = new Date();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// The time is stored as 8 big-endian bytes of epoch milliseconds, which
			// GetDateMadePersistent reads back with readLong. For example, 1000 ms gives 00 00 00
			// 00 00 00 03 E8.
			dos.writeLong(currentDate.getTime());
			dos.flush();

			byte[] millisToBytes = bos.toByteArray();

			if (!IsObjectPersistent()) {
				// Only a non-persistent object's old handle is recorded for deletion after the
				// alias is assigned.
				oldHandle = mHandle;
			}

			session = LunaSession.GetNewInstance();

			// AssignAlias may return a different handle, which becomes this wrapper's handle.
			int sessionHandle = session.GetSessionHandle();

			// Set the key to be persistent with the given alias
			mHandle = LunaTokenManager.getInstance().GetLunaAPI().AssignAlias(sessionHandle, mHandle, alias, millisToBytes);

			// New key (may be a copy)
			incrementReference(mHandle);

			// Delete the old key if necessary
			if (oldHandle != -1) {
				
				// The old handle's reference is released before it is deleted; the new handle now
				// carries this wrapper's reference.
				decrementReference(oldHandle);

				LunaTokenManager.getInstance().GetLunaAPI().DeleteKey(sessionHandle, oldHandle);
			}

		} catch (IOException exc) {
			// An in-memory stream should not fail; if it does, it becomes an InternalError.
			throw new InternalError("Couldn't create date array");
		} catch (LunaCryptokiException e) {
			// These codes become LunaPartitionFullException only when the message shows the copy
			// step failed. The same codes from other steps propagate unchanged.
			if ((e.GetCKRValue() == 48 || e.GetCKRValue() == 130 || e.GetCKRValue() == -2147483621)
					&& e.getMessage().startsWith("function 'C_CopyObject'")) {
				throw new LunaPartitionFullException("LunaTokenObject: Partition object storage limit has been reached. (" + e.GetCKRValue() + ")");
			} else {
				throw e;
			}
		} finally {
			if (session != null) {
				session.Free();
			}
		}

	}

	/**
	 * Gets the alias (label) for this Object from the HSM.
	 * 
	 * @return string alias of the Object object
	 */
	public String GetAlias() {
		int tries = 0;
		boolean done = false;

		if (mHandle <= 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		// Retry on CKR 48 or 179 up to 500 times; any other error ends the loop
		do {
			tries++;

			LunaSession session = LunaSession.GetNewInstance();
			int sessionHandle = session.GetSessionHandle();

			try {
				// Same retry rule as GetLargeAttribute: retried codes loop, and other errors
				// return null.
				return lunaAPI.GetKeyAlias(sessionHandle, mHandle);
			} catch (LunaCryptokiException pkexp) {
				int ckr = pkexp.GetCKRValue();
				if (ckr != 48 && ckr != 179) {
					done = true;
				} else if (tries > 500) {
					throw pkexp;
				}
			} finally {
				session.Free();
			}
		} while (!done);

		return null;
	}

	/**
	 * Destroys the Object from the HSM and marks this instance as destroyed.
	 * Errors reported by the HSM while deleting are ignored.
	 */
	public void DestroyObject() {
		if (mHandle < 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		int tries = 0;

		LunaSession session = LunaSession.GetNewInstance();
		int sessionHandle = session.GetSessionHandle();

		// If our handle is still valid
		try {
			if (mHandle > 0) {
				
				// The reference is dropped before deletion. The audit with needRemove false then
				// clears the registry entry if no other wrapper holds it, without deleting again.
				decrementReference(mHandle);
				// Marked at once, so the finalizer never releases this reference a second time,
				// even when the deletion below fails.
				isDestroyed = true;
				
				LunaTokenManager.getInstance().GetLunaAPI().DeleteKey(sessionHandle, mHandle);
				
				auditReference(mHandle, false);
			}
		} catch (LunaCryptokiException pkexp) {
			int ckr = pkexp.GetCKRValue();
			if ((ckr != 48 && ckr != 179) || tries <= 500)
				return;
			throw pkexp;
		} finally {
			session.Free();
		}

	}

	/**
	 * Gets the date this Object was made persistent
	 * 
	 * @return date the Object has been marked persistent, or null if the object is not
	 *         persistent
	 */
	public Date GetDateMadePersistent() {
		if (mHandle <= 0)
			throw new LunaException("Object invalid: Object Handle Invalid.");

		Date dateVal = null;
		byte[] dateArray = null;
		int tries = 0;
		boolean done = false;
		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		// Retry on CKR 48 or 179 up to 500 times; any other error ends the loop
		do {
			tries++;

			LunaSession session = LunaSession.GetNewInstance();
			int sessionHandle = session.GetSessionHandle();

			try {
				// Attribute 258L is read as the date bytes written by MakePersistent.
				dateArray = lunaAPI.GetLargeAttribute(sessionHandle, mHandle, 258L);
				done = true;
			} catch (LunaCryptokiException pkexp) {
				int ckr = pkexp.GetCKRValue();
				if (ckr != 48 && ckr != 179) {
					done = true;
				} else if (tries > 500) {
					throw pkexp;
				}
			} finally {
				session.Free();
			}
		} while (!done);

		// A missing or empty attribute returns null, meaning not persistent. Fewer than 8 bytes
		// makes readLong throw, which becomes an InternalError.
		if (dateArray != null && dateArray.length != 0) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(dateArray);
				DataInputStream dis = new DataInputStream(bais);

				dateVal = new Date(dis.readLong());

			} catch (IOException exc) {
				throw new InternalError("Couldn't read date array");
			}
		}

		return dateVal;
	}

	/*
	 * Check if this object's handle points to a persistent key or not
	 */
	public boolean IsObjectPersistent() {
		boolean returnValue = false;
		int tries = 0;
		boolean done = false;

		// Only -1 short-circuits; any other handle value is sent to the HSM.
		if (mHandle == -1)
			return false;

		LunaAPI lunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

		// Retry on CKR 48 or 179 up to 500 times; any other error ends the loop
		do {
			tries++;

			LunaSession session = LunaSession.GetNewInstance();
			int sessionHandle = session.GetSessionHandle();

			try {
				// Attribute 1L is the same flag auditReference checks before deleting. A
				// non-retried error leaves the result false.
				returnValue = lunaAPI.GetBooleanAttribute(sessionHandle, mHandle, 1L);
				done = true;
			} catch (LunaCryptokiException pkexp) {
				int ckr = pkexp.GetCKRValue();
				if (ckr != 48 && ckr != 179) {
					done = true;
				} else if (tries > 500) {
					throw pkexp;
				}
			} finally {
				session.Free();
			}
		} while (!done);

		return returnValue;
	}
}
