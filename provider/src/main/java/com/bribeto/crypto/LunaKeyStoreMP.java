/*
 * Keeps a keystore of LunaKey and LunaCertificateX509 objects in an alias-keyed map, where keys
 * and certificates live as token objects and the keystore stream only holds their handles and
 * fingerprints. engineLoad must run first: it creates the entry map and the pending-delete list,
 * then rebuilds entries from the stream, skipping records whose token objects cannot be found
 * again. The set and delete methods change only the map, except that re-setting a stored key under
 * its own alias destroys old certificates at once; removed entries wait in the delete list.
 * engineStore makes new entries persistent on the token, writes every entry to the stream, and
 * only then destroys the token objects of queued entries that had been persisted. Every public
 * engine method is synchronized on the instance, so the map and list share one lock.
 */
package com.bribeto.crypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.PBEKey;

public class LunaKeyStoreMP extends KeyStoreSpi {
    
    private LunaAPI mLunaAPI = null;
    private boolean mLoaded = false;
    /**
     * Maps each alias to its StoreEntry; every SetEntry call passes the entry's own alias, so the
     * key always matches the entry's mAlias.
     */
    private HashMap mEntries = null;
    /**
     * Entries removed or replaced since the last engineStore; their token objects are destroyed
     * there, after the stream is written, unless the entry was never made persistent.
     */
    private ArrayList mEntriesToDelete = null;
    
    /**
     * Leaves both collections null, so engineLoad has to be called before any other engine method,
     * as java.security.KeyStore requires of its callers.
     */
    public LunaKeyStoreMP() {
        
         mLoaded = false;
         mLunaAPI = null;
         mEntries = null;
         mEntriesToDelete = null;
    }
        
    /**
     * Aliases are copied into an array in HashMap iteration order, which is unspecified, so the
     * enumeration order can differ from insertion order; later changes to the store do not show in
     * the array.
     */
    public synchronized Enumeration engineAliases() {
        
        String[] aliasArray = new String[mEntries.size()];
        
        int i = 0;
        Iterator j = mEntries.values().iterator();
        while (j.hasNext()) {
            
            StoreEntry store_entry = (StoreEntry)j.next();
            aliasArray[i++] = store_entry.Alias();
        }
        return new LunaAliasEnumerator(aliasArray, aliasArray.length);
    }
    
    public synchronized boolean engineContainsAlias(String alias) {
        
        return mEntries.containsKey(alias);
    }
         
    /**
     * Key entries report when their key was made persistent, certificate entries when their
     * certificate at index 0 was; an unknown alias gives null.
     */
    public synchronized Date engineGetCreationDate(String alias) {
        
        StoreEntry store_entry = GetEntry(alias);
        if (store_entry != null) {
            
            if (store_entry.IsKeyEntry()) {
                
                return store_entry.Key().GetDateMadePersistent();
                
            } else {
                
                return store_entry.CertChain()[0].GetDateMadePersistent();
            }
            
        } else {
            
            return null;
        }
    }

    
    /**
     * Moves the entry out of the map and onto the delete list instead of destroying it, so its
     * token objects survive until the next engineStore; an unknown alias is ignored.
     */
    private void DeleteEntryWork(String alias) throws KeyStoreException {
        
        StoreEntry old_entry = GetEntry(alias);
        if (old_entry != null) {
            
            mEntriesToDelete.add(old_entry);
            mEntries.remove(alias);
        }
    }
     
    public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
        
         // Nothing on the token changes here; dropping the keystore without calling engineStore
         // leaves the deleted objects in place.
         DeleteEntryWork(alias);
    }
    

    /**
     * Key entries with a null or empty chain give null; certificate entries hold their certificate
     * at index 0.
     */
    public synchronized Certificate engineGetCertificate(String alias) {
  
        StoreEntry store_entry = GetEntry(alias);
        if (store_entry != null) {
                
            LunaCertificateX509[] cert_chain = store_entry.CertChain();
            if (store_entry.IsKeyEntry()) {
                    
                if ( (cert_chain != null) && (cert_chain.length > 0) ) {

                    return cert_chain[0];
                }

            } else {

                return cert_chain[0];
            }
        }
      
        return null;
    }

    
    /**
     * Matches by comparing encoded bytes against the first certificate of every entry, key or
     * certificate, and returns the first match in map iteration order, so with duplicates which
     * alias wins is unspecified. If the argument cannot be encoded the result is null, and entries
     * whose certificate fails to encode are skipped.
     */
    public synchronized String engineGetCertificateAlias(Certificate cert) {

        byte[] cert_bytes;
        try {
            cert_bytes = cert.getEncoded();
            
        } catch (CertificateEncodingException x) {
            
            return null;
        }
        
        Iterator i = mEntries.values().iterator();
        while (i.hasNext()) {
            
            StoreEntry store_entry = (StoreEntry)i.next();
            
            LunaCertificateX509 trial_cert = null;
            LunaCertificateX509[] cert_chain = store_entry.CertChain();
            if (store_entry.IsKeyEntry()) {
                    
                if ( (cert_chain != null) && (cert_chain.length > 0) ) {

                    trial_cert = cert_chain[0];
                }

            } else {

                trial_cert = cert_chain[0];
            }
            
            try {
                
                byte[] trial_bytes = null;
                if (trial_cert != null)
                    trial_bytes = trial_cert.getEncoded();
                if (Arrays.equals(trial_bytes, cert_bytes))
                    return store_entry.Alias();
                
            } catch (CertificateEncodingException x) {
                
                //  Ignore
            }
        }
        
        return null;
    }
      
    /**
     * Returns a fresh array so a caller writing into it cannot alter the stored chain array;
     * certificate entries and key entries with a null chain give null. A key entry loaded with no
     * surviving certificates gives an empty array rather than null.
     */
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
   
        StoreEntry store_entry = GetEntry(alias);
        if (store_entry != null) {
            
            LunaCertificateX509[] cert_chain = store_entry.CertChain();
            if ( store_entry.IsKeyEntry() && (cert_chain != null) ) {
                
                Certificate[] cert_chain_ret = new Certificate[cert_chain.length];
                
                for (int i = 0; i < cert_chain_ret.length; i++) {
                
                    cert_chain_ret[i] = cert_chain[i];
                }
                
                return cert_chain_ret;
            }
        }
        
        return null;
    }
    
    /**
     * The password argument is not used; certificate entries and unknown aliases give null.
     */
    public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
         
        StoreEntry entry = GetEntry(alias);
        if (entry != null) {
            
            if (entry.IsKeyEntry()) {

               return entry.Key();
            }
        }
        
        return null;
    }
         
    public synchronized boolean engineIsCertificateEntry(String alias) {
        
        // Unknown aliases give false here and in engineIsKeyEntry, so both can be false for one
        // alias.
        StoreEntry entry = GetEntry(alias);
        if (entry != null) {
            
            return !entry.IsKeyEntry();
        }
        
        return false;
    }
     
    public synchronized boolean engineIsKeyEntry(String alias) {
        
        StoreEntry entry = GetEntry(alias);
        if (entry != null) {
            
            return entry.IsKeyEntry();
        }
        
        return false;
    }
        
    public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        
        // A LunaCertificateX509 is used as is and any other X509Certificate is wrapped; other
        // Certificate types are rejected before the store is changed.
        LunaCertificateX509 cert_new = null;
        if (cert instanceof LunaCertificateX509) {
            
            cert_new = (LunaCertificateX509)cert;
        
        } else {
            
            if (cert instanceof X509Certificate) {
                
                try {
                
                    cert_new = new LunaCertificateX509( (X509Certificate)cert );
                
                } catch (CertificateEncodingException x) {
                    
                    throw new KeyStoreException("LunaKeyStore- bad certificate encoding");
                }
                
            } else {
            
                throw new KeyStoreException("LunaKeyStore- bad certificate class: " + cert.getClass().getName());
            }
        }
        
        // A key entry under this alias is kept and the call rejected. Any previous cert entry is
        // queued for destruction at the next store before being replaced.
        if (engineIsKeyEntry(alias)) {
            
            throw new KeyStoreException("LunaKeyStore- alias holds a key entry: " + alias);
        }
        // Queues any old certificate entry under this alias; its token object is destroyed at the
        // next engineStore only if it had been persisted.
        DeleteEntryWork(alias);
        
        LunaCertificateX509[] cert_chain = new LunaCertificateX509[1];
        cert_chain[0] = cert_new;
        byte[] fingerprint = cert_new.GetFingerprint();
        // The entry is marked new, so engineStore makes its certificate persistent under the
        // alias, and deleting it before then destroys nothing on the token.
        StoreEntry entry = new StoreEntry(alias, false, null, cert_chain, fingerprint, true);
        SetEntry(alias, entry);
    }
          
    public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
          
        // Pre-encoded keys are not supported; this overload always throws.
        throw new KeyStoreException("Unsupported engineSetKeyEntry method");
    }
    
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, java.security.cert.Certificate[] chain) throws KeyStoreException {

        // Converts the key to a LunaKey, builds the chain for private keys, settles the old entry
        // under the alias, and puts in a new entry marked new. The password argument is not used.
        LunaKey key_new = null;
        if (key instanceof LunaKey) {
            
            key_new = (LunaKey)key;
        
        } else {
            
            try {
                
                // PBEKey is tested before SecretKey because PBEKey extends SecretKey; in the other
                // order a PBE key would go through InjectSecretKey.
                if (key instanceof PBEKey) {
                    
                    key_new = LunaSecretKeyPBE.InjectPBEKey( (PBEKey)key, null );
                    
                } else {
                    
                    if (key instanceof SecretKey) {
                    
                        key_new = LunaSecretKey.InjectSecretKey( (SecretKey)key );
                    
                    } else {
                    
                        if (key instanceof PrivateKey) {
                    
                            key_new = (LunaKey)LunaKey.InjectPrivateKey((PrivateKey)key);
                            
                        } else {
                            
                            // Public keys and other Key types end here; a KeyStoreException is not
                            // an InvalidKeyException, so it passes the catch below unchanged.
                            throw new KeyStoreException("LunaKeyStore- Unsupported key class: " + key.getClass().getName());
                        }
                    }
                }
                
            } catch (InvalidKeyException x) {
                
                // Injection failures are rethrown carrying only the message; the original
                // exception is not attached as the cause.
                throw new KeyStoreException("LunaKeyStore- " + x.getMessage());
            }
        }

        LunaCertificateX509[] cert_chain = null;
        // Taken from the converted key and stored as the entry fingerprint; engineLoad later
        // locates the key again by this value.
        byte[] fingerprint = key_new.GetFingerprint();

        // A chain is kept only for private keys. Secret keys get a null chain, and other key
        // classes are rejected before the old entry under the alias is touched.
        if (key_new.GetKeyClass() == LunaTokenConstants.CKO_PRIVATE_KEY) {
            
            if (chain != null) {
                
                // Each chain certificate is converted as in engineSetCertificateEntry; one bad
                // certificate rejects the whole call with the old entry still in place.
                cert_chain = new LunaCertificateX509[chain.length];
                for (int i = 0; i < chain.length; i++) {
                    
                    if (chain[i] instanceof LunaCertificateX509) {
                        
                        cert_chain[i] = (LunaCertificateX509)chain[i];
                    
                    } else {

                        if (chain[i] instanceof X509Certificate) {

                            try {

                                cert_chain[i] = new LunaCertificateX509( (X509Certificate)chain[i] );

                            } catch (CertificateEncodingException x) {

                                throw new KeyStoreException("LunaKeyStore- bad certificate encoding");
                            }

                        } else {

                            throw new KeyStoreException("LunaKeyStore- bad certificate class: " + chain[i].getClass().getName());
                        }
                    }
                }
            }      
          
        } else {
            
            if (key_new.GetKeyClass() != LunaTokenConstants.CKO_SECRET_KEY) {
                
                throw new KeyStoreException("LunaKeyStore- Unsupported key entry class");
            }
        }
        
        StoreEntry old_entry = GetEntry(alias);
        // When the caller hands back the same token key (same handle) already stored under this
        // alias, the old entry is dropped from the map without being queued, so engineStore does
        // not destroy the key the new entry still uses.
        if (key instanceof LunaKey) {
            
            old_entry = GetEntry(alias);
            if ( (old_entry != null) && (old_entry.mKey != null) && (old_entry.mKey.GetKeyHandle() == ((LunaKey)key).GetKeyHandle()) ) {
                
                mEntries.remove(alias);
                
                // On this path old certificates are destroyed immediately rather than at the next
                // engineStore.
                if (chain != null) {
                    
                    if (old_entry.mCertChain != null) {
                        
                        // Destroy only the old certs that are not part of the new chain.
                        for (int i = 0; i < old_entry.mCertChain.length; i++) {

                            boolean destroy_cert = true;
                            for (int j = 0; j < chain.length; j++) {

                                if (old_entry.mCertChain[i].equals(chain[j]))
                                    destroy_cert = false;
                            }

                            if (destroy_cert) {
                                
                                old_entry.mCertChain[i].DestroyCert();
                            }
                        }
                    }
                    
                } else {
                    
                    // With no new chain every certificate of the old entry is destroyed.
                    if (old_entry.mCertChain != null) {
                        
                        for (int i = 0; i < old_entry.mCertChain.length; i++) {
                            
                            old_entry.mCertChain[i].DestroyCert();
                        }
                    }
                }
                
            } else {
                    
                 // Any other replacement queues the whole old entry, key included, for destruction
                 // at the next engineStore if it had been persisted.
                 DeleteEntryWork(alias);
            }
            
        } else {

            DeleteEntryWork(alias);
        }
        
        // The entry is marked new, so engineStore persists the key and chain under the alias
        // before writing their handles.
        StoreEntry entry = new StoreEntry(alias, true, key_new, cert_chain, fingerprint, true);
        SetEntry(alias, entry);
    }
        
    public synchronized int engineSize() {
        
        return mEntries.size();
    }
    
    /**
     * Always replaces the map and delete list, so loading again discards unsaved changes and
     * forgets pending deletions; a null stream gives an empty store. The password argument is not
     * used.
     */
    public synchronized void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
         
        mLunaAPI = LunaTokenManager.getInstance().GetLunaAPI();

        mEntries = new HashMap();
        mEntriesToDelete = new ArrayList();
        
        if (stream != null) {
            
            DataInputStream input_stream = new DataInputStream(stream);
          
            // The header picks the record layout: FixedHeader gives major_version 1, where
            // certificates are found by stored handle, and FixedHeader_1_1, which engineStore
            // writes, gives major_version 0, where each certificate also carries its own
            // fingerprint.
            int major_version = 0;
            String fixed_header = input_stream.readUTF();
            if (fixed_header.equals(FixedHeader)) {
                
                major_version = 1;
                
            } else {
                
                if (fixed_header.equals(FixedHeader_1_1)) {
                    
                    major_version = 0;
                    
                } else {
                    
                    throw new IOException("Corrupt LunaMP key store file");
                }
            }

            // Each record is: boolean key flag, UTF alias, int key handle, int cert count, per
            // cert an int handle plus, for major_version 0, an int length and fingerprint bytes,
            // then an int length and the entry fingerprint bytes.
            int num_entries = input_stream.readInt();
            for (int i = 0; i < num_entries; i++) {

                boolean is_key_entry = input_stream.readBoolean();
                String alias = input_stream.readUTF();
                
                // Key handle, not used.
                input_stream.readInt();
                int num_certs = input_stream.readInt();
                int[] cert_handles = null;
                Vector cert_fingerprints = null;
                // Arrays are only made for a positive count; with zero or fewer certs the per-cert
                // loop does not run, so the null arrays are never touched.
                if (num_certs > 0) {
                    
                    cert_handles = new int[num_certs];
                    cert_fingerprints = new Vector();
                }

                for (int ii = 0; ii < num_certs; ii++) {

                    cert_handles[ii] = input_stream.readInt();
                    
                    if (major_version == 0) {
                        
                        int len_of_fingerprint = input_stream.readInt();
                        byte[] fingerprint = new byte[len_of_fingerprint];
                        for (int iii = 0; iii < len_of_fingerprint; iii++) {

                            fingerprint[iii] = input_stream.readByte();
                        }
                        
                        cert_fingerprints.add(fingerprint);
                    }
                }
   
                // A length of zero or less leaves the entry fingerprint null and reads no bytes.
                int len_of_fingerprint = input_stream.readInt();
                byte[] fingerprint = null;
                if (len_of_fingerprint > 0)
                    fingerprint = new byte[len_of_fingerprint];

                for (int iii = 0; iii < len_of_fingerprint; iii++) {
                    
                    fingerprint[iii] = input_stream.readByte();
                }
                
                LunaKey key = null;
                LunaCertificateX509[] cert_chain = null;                
                byte[] computed_fingerprint = null;
                if (is_key_entry) {
                    
                    // The key is located by the entry fingerprint alone; for certificates
                    // major_version 1 uses the stored handle and major_version 0 the
                    // per-certificate fingerprint.
                    key = LunaKey.LocateKeyByFingerprint(fingerprint);
                    cert_chain = new LunaCertificateX509[num_certs];
                    for (int ii = 0; ii < num_certs; ii++) {
                        
                        try {
                            
                            if (major_version != 0) {

                                cert_chain[ii] = new LunaCertificateX509(new LunaTokenObject(cert_handles[ii]));
                                
                            } else {
                                
                                cert_chain[ii] = new LunaCertificateX509(LunaTokenObject.LocateObjectByFingerprint((byte[])cert_fingerprints.elementAt(ii)));
                            }
                            
                        } catch (Exception x) {
                            
                            // A cert that cannot be found leaves a null slot, dropped from the
                            // chain below, but the key entry is still added.
                            cert_chain[ii] = null;
                        }
                    }
                    // Example: three certs where the second is missing give the chain [first,
                    // third]; the loop repeats because each remove(null) drops only one null.
                    Vector found_certs = new Vector(Arrays.asList(cert_chain));
                    while (found_certs.remove(null));
                    cert_chain = (LunaCertificateX509[])found_certs.toArray(new LunaCertificateX509[0]);
                    
                    // For key entries the stored fingerprint is reused as the computed one, so the
                    // equality check below passes for them unless their key is no longer found.
                    computed_fingerprint = (key != null) ? fingerprint : null;
                    
                } else {

                    // Only a record with exactly one certificate gets a computed fingerprint here;
                    // for other counts, or when the lookup fails, computed_fingerprint stays null
                    // and the check below drops the record unless its stored fingerprint is also
                    // empty.
                    if (num_certs == 1) {
                        
                        cert_chain = new LunaCertificateX509[1];
                        try {

                            if (major_version != 0) {

                                cert_chain[0] = new LunaCertificateX509(new LunaTokenObject(cert_handles[0]));
                                
                            } else {
                                
                                cert_chain[0] = new LunaCertificateX509(LunaTokenObject.LocateObjectByFingerprint((byte[])cert_fingerprints.elementAt(0)));
                            }
                            
                            computed_fingerprint = cert_chain[0].GetFingerprint();
                            
                        } catch (Exception x) {
                            
                            cert_chain[0] = null;
                        }
                    }
                }
                
                try {
                    
                    // Records failing the check are skipped without failing the load; loaded
                    // entries are marked not new, so deleting them later destroys their token
                    // objects at engineStore. A duplicate alias in the stream overwrites the
                    // earlier record.
                    if (Arrays.equals(fingerprint, computed_fingerprint)) {
                        
                        StoreEntry store_entry = new StoreEntry(alias, is_key_entry, key, cert_chain, fingerprint, false);
                        SetEntry(alias, store_entry);
                    }
                    
                } catch (LunaCryptokiException x) {
                    
                    // ignore
                }
            }
            
            // The trailer is checked after all records, so a truncated stream throws here or as an
            // EOFException from an earlier read; entries already put in the map stay there.
            String fixed_trailer = input_stream.readUTF();
            if (!fixed_trailer.equals(FixedTrailer)) {
                
                throw new IOException("Corrupt LunaMP key store file");
            }
          
            // We're happy with the contents of the stream. Enjoy your certs and keys.
        }
        
        mLoaded = true;
    }
        
    /**
     * Persists new entries first, then writes every entry, then destroys queued objects, so an
     * IOException while writing leaves queued objects intact. The password argument is not used.
     */
    public synchronized void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        
        DataOutputStream data_stream = new DataOutputStream(stream);
        
        // Always writes FixedHeader_1_1, so engineLoad reads stored files with major_version 0 and
        // per-certificate fingerprints.
        data_stream.writeUTF(FixedHeader_1_1);
        
        // The count comes from the same map that is iterated below, so it matches the number of
        // records written.
        data_stream.writeInt(engineSize());

        Iterator i = mEntries.values().iterator();
        while (i.hasNext()) {
            
            StoreEntry store_entry = (StoreEntry)i.next();
            
            // Make sure everything gets to its home.
            
            LunaKey key = store_entry.Key();
            LunaCertificateX509[] cert_chain = store_entry.CertChain();
            
            if (store_entry.NewEntry()) {
                
                // A key already persistent is swapped for the token copy found by its fingerprint;
                // otherwise it is made persistent under the alias. A LunaCryptokiException with
                // CKR value 16 is tolerated and any other is rethrown.
                if (key != null) {

                    if (key.IsKeyPersistent()) {
                        
                        // Replace the key argument with the persistent key located by its fingerprint.
                        
                        key = LunaKey.LocateKeyByFingerprint( key.GetFingerprint() );
                        
                    } else {
                        
                        try {
                            
                            key.MakePersistent( store_entry.Alias() );
                            
                        } catch (LunaCryptokiException x) {
                            
                            if (x.GetCKRValue() != 16L) {
                                
                                throw x;
                            }
                        }
                    }
                }

                if (cert_chain != null) {
                    
                    for (int c = 0; c < cert_chain.length; c++) {
                        
                        // A persistent certificate is swapped for one rebuilt from its handle,
                        // then MakePersistent is called either way, with the same CKR value 16
                        // tolerance as for keys.
                        if (cert_chain[c].IsCertPersistent()) {
                            
                            // Replace the cert argument with a new LunaCertificateX509 instance that is based on a cert handle.
                            
                            cert_chain[c] = LunaCertificateX509.LocateCertByHandle( cert_chain[c].GetCertHandle() );
                        }
                        
                        try {
                            
                            cert_chain[c].MakePersistent( store_entry.Alias() );
                            
                        } catch (LunaCryptokiException x) {
                            
                            if (x.GetCKRValue() != 16L) {
                                
                                throw x;
                            }
                        }
                    }
                }

                // The entry fingerprint is recomputed from the possibly swapped key or first
                // certificate, and Set clears the new flag, so a later store skips this block and
                // a later delete destroys these objects.
                byte[] fingerprint;
                if ( store_entry.IsKeyEntry() ) {
                    
                    fingerprint = key.GetFingerprint();
                    
                } else {
                    
                    fingerprint = cert_chain[0].GetFingerprint();
                }
                
                store_entry.Set(store_entry.Alias(), store_entry.IsKeyEntry(), key, cert_chain, fingerprint, false);
            }
            
            // Serialize the keystore entry to a flat data file.
                
            data_stream.writeBoolean( store_entry.IsKeyEntry() );
            // Certificate entries write a key handle of 0 and a count of 1; key entries write
            // their key handle, and a count of 0 when there is no chain.
            data_stream.writeUTF( store_entry.Alias() );
            
            if (store_entry.IsKeyEntry()) {

                data_stream.writeInt( key.GetKeyHandle() );

                if (cert_chain != null) {
                    
                    data_stream.writeInt( cert_chain.length );
                    for (int iii = 0; iii < cert_chain.length; iii++) {

                        data_stream.writeInt( cert_chain[iii].GetCertHandle() );

                        byte[] fingerprint = cert_chain[iii].GetFingerprint();
                        data_stream.writeInt( fingerprint.length );
                        data_stream.write(fingerprint, 0, fingerprint.length);
                    }
                    
                } else {
                    
                     data_stream.writeInt( 0 );
                }

            } else {

                data_stream.writeInt( 0 );

                data_stream.writeInt( 1 );
                data_stream.writeInt( cert_chain[0].GetCertHandle() );

                byte[] fingerprint = cert_chain[0].GetFingerprint();
                data_stream.writeInt( fingerprint.length );
                data_stream.write(fingerprint, 0, fingerprint.length);
            }

            // The entry fingerprint goes last in each record, matching the read order in
            // engineLoad, which compares it with the key or certificate it finds.
            byte[] fingerprint = store_entry.Fingerprint();
            data_stream.writeInt( fingerprint.length );
            data_stream.write(fingerprint, 0, fingerprint.length);
        }
        
        data_stream.writeUTF(FixedTrailer);
        
        // Process the delete list.
        for (int g = 0; g < mEntriesToDelete.size(); g++) {
            
            // Entries still marked new were never made persistent by engineStore and are skipped;
            // persisted ones lose their key and every certificate of their chain.
            StoreEntry delete_entry = (StoreEntry)mEntriesToDelete.get(g);
            
            if (!delete_entry.NewEntry()) {
                
                LunaKey key = delete_entry.Key();
                if (key != null) {
                 
                    key.DestroyKey();
                }
                
                LunaCertificateX509[] cert_chain = delete_entry.CertChain();
                if (cert_chain != null) {
                    
                    for (int iiii = 0; iiii < cert_chain.length; iiii++) {
                    
                        cert_chain[iiii].DestroyCert();
                    }
                }
            }
        }
        
        // Clearing the list keeps a later store from destroying the same objects twice.
        mEntriesToDelete.clear();
    }
    
    /* ///////////////////////////////////////////////////////////////////////////////// */
    
    private final String FixedHeader = "LunaMP Key Store data file";
    /**
     * engineLoad accepts this header and FixedHeader; engineStore writes only this one.
     */
    private final String FixedHeader_1_1 = "LunaMP KeyStore data file";
    /**
     * Marks the end of the record list; any other string there makes engineLoad throw.
     */
    private final String FixedTrailer = "<end>";

    /**
     * One alias's record: a key entry holds a LunaKey and an optional chain, a certificate entry
     * holds its certificate at index 0 of mCertChain. mNewEntry is true from the set methods until
     * engineStore persists the entry and false for loaded entries; it decides whether a deleted
     * entry's token objects are destroyed.
     */
    class StoreEntry {
     
        boolean mIsKeyEntry;
        String mAlias = null;
        LunaKey mKey = null;
        LunaCertificateX509[] mCertChain = null;
        byte[] mFingerprint = null;
        boolean mNewEntry = false;
        
        public StoreEntry(String alias, boolean is_key_entry, LunaKey key, LunaCertificateX509[] cert_chain, byte[] fingerprint, boolean new_entry) {
            
            mIsKeyEntry = is_key_entry;
            mAlias = alias;
            mKey = key;
            mCertChain = cert_chain;
            mFingerprint = fingerprint;
            mNewEntry = new_entry;
        }
         
        /**
         * Overwrites every field in place, so the map keeps the same object while engineStore
         * iterates its values.
         */
        public void Set(String alias, boolean is_key_entry, LunaKey key, LunaCertificateX509[] cert_chain, byte[] fingerprint, boolean new_entry) {
            
            mIsKeyEntry = is_key_entry;
            mAlias = alias;
            mKey = key;
            mCertChain = cert_chain;
            mFingerprint = fingerprint;
            mNewEntry = new_entry;
        }
       
        boolean IsKeyEntry() {
            
            return mIsKeyEntry;
        }
        
        String Alias() {
            
            return mAlias;
        }
        
        LunaKey Key() {
            
            return mKey;
        }
        
        LunaCertificateX509[] CertChain() {
            
            return mCertChain;
        }
        
        byte[] Fingerprint() {
            
            return mFingerprint;
        }
        
        boolean NewEntry() {
            
            return mNewEntry;
        }
        
        /**
         * Debug text only; it expects a non-null key for key entries and a certificate at index 0
         * for certificate entries.
         */
        public String toString() {
            
            StringBuffer debug_string = new StringBuffer();
            debug_string.append("entry " + mAlias + ": ");
            
            if (mIsKeyEntry) {
                
                debug_string.append("key entry " + mAlias + ": ");
                debug_string.append(mKey.toString());
                if (mCertChain != null) {
                    
                    debug_string.append(", certs");
                    for (int i = 0; i < mCertChain.length; i++) {
                        
                        debug_string.append(" " + mCertChain[i].toString());
                    }
                }
                
            } else {
                
                debug_string.append("cert entry " + mAlias + ": ");
                debug_string.append(mCertChain[0].toString());
            }
            
            return debug_string.toString();
        }
    };
    
    /**
     * Returns null for an unknown alias.
     */
    private StoreEntry GetEntry(String alias) {
        
        return (StoreEntry)mEntries.get(alias);
    }
    
    /**
     * Replaces any entry under the alias without queuing it, so set methods first run
     * DeleteEntryWork or the same-handle path when the old entry's token objects matter.
     */
    private void SetEntry(String alias, StoreEntry entry) { 
        
        mEntries.put(alias, entry);
    }
}
