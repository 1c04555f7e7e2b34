/*
 * Implements a KeyStoreSpi that keeps key and certificate entries in an in-memory HashMap keyed by
 * alias, with each entry held as a StoreEntry. engineLoad builds the map from a stream made of a
 * header, an entry count, one record per entry and a trailer, and engineStore writes the same
 * layout back. The map stays null until engineLoad runs, so it must be called before any other
 * method. Keys are held as LunaSIMKey: a key passed in another form is wrapped with the caller's
 * password and flagged, so engineGetKey unwraps it with the password given at that time.
 * Certificates are converted to LunaCertificateX509, and every public engine method is
 * synchronized on the instance.
 */
package com.bribeto.crypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

// Simulated key store. Entries are kept in memory and written to / read
// from a stream in a simple binary format.

public class LunaKeyStoreSIM extends KeyStoreSpi
{
      private LunaAPI			mLunaAPI = null;
      private boolean			mLoaded = false;
      /**
       * Maps each alias String to its StoreEntry. Every engine method uses this map, and it is
       * only created in engineLoad, so KeyStore.load must come before any other call.
       */
      private HashMap			mEntries = null;

      public LunaKeyStoreSIM()
	{
	mLoaded = false;
	mLunaAPI = null;
	mEntries = null;
	}

      /**
       * Aliases are taken from the entries rather than the map keys; the two agree because
       * SetEntry stores each entry under its own alias. The array is sized from the map, so the
       * enumerator gets one slot per entry, in HashMap order.
       */
      public synchronized Enumeration engineAliases()
	{
	String[] aliases = new String[mEntries.size()];
	int i = 0;
	for ( Iterator entries = mEntries.values().iterator(); entries.hasNext(); )
	  aliases[i++] = ( (StoreEntry)entries.next() ).Alias();
	return(new LunaAliasEnumerator(aliases,aliases.length));
	}

      public synchronized boolean engineContainsAlias(String alias)
	{
	return( mEntries.containsKey(alias) );
	}

      public synchronized Date engineGetCreationDate(String alias)
	{
	StoreEntry entry = GetEntry(alias);
	if ( entry != null )
	  return(entry.Date());
	else
	  return(null);
	}

      /**
       * Removing an unknown alias does nothing. This method is not synchronized itself; here it
       * runs only inside synchronized callers.
       */
      private void DeleteEntryWork(String alias) throws KeyStoreException
	{
  	StoreEntry entry = GetEntry(alias);
        if ( entry != null )
          {
	  // get rid of it from our hashmap
	  mEntries.remove(alias);
	  }
        }

      public synchronized void engineDeleteEntry(String alias)
	throws KeyStoreException
        {
	DeleteEntryWork(alias);
	}

      /**
       * A key entry yields the first element of its chain, or null when it has no chain. A
       * certificate entry yields its single stored certificate.
       */
      public synchronized java.security.cert.Certificate engineGetCertificate(String alias)
	{
	StoreEntry entry = GetEntry(alias);
	if ( entry != null )
	  {
	  LunaCertificateX509[] chain = entry.CertChain();
	  if ( entry.IsKeyEntry() )
	    if ( chain != null && chain.length > 0 )
	      return(chain[0]);
	    else
	      return(null);
	  else return(chain[0]);
	  }
	return(null);
	}

      /**
       * Matches by comparing full encodings of the argument and of each entry's first certificate,
       * so a different object with the same bytes still matches. If several entries hold the same
       * certificate, the first one met in HashMap iteration order wins. An argument that cannot be
       * encoded yields null.
       */
      public synchronized String engineGetCertificateAlias(java.security.cert.Certificate cert)
	{
	byte[] certEnc = null;
	try
	  {
	  certEnc = cert.getEncoded();
	  }
	catch ( java.security.cert.CertificateEncodingException cee )
	  {
	  return(null);
	  }
	// loop through the entries
	for ( Iterator i = mEntries.values().iterator(); i.hasNext(); )
	  {
	  StoreEntry e = (StoreEntry)i.next();
	  LunaCertificateX509 certificate = null;
	  LunaCertificateX509[] chain = e.CertChain();
	  if ( e.IsKeyEntry() )
	    if ( chain != null && chain.length > 0 )
	      certificate = chain[0];
	    else
	      certificate = null;
	  else certificate = chain[0];
          try
	    {
	    byte[] certificateEnc = null;
	    // A key entry without a chain leaves certificateEnc null. Arrays.equals counts two nulls
	    // as equal and counts null against an array as unequal.
	    if ( certificate != null )
	      certificateEnc = certificate.getEncoded();
	    if ( !Arrays.equals(certificateEnc,certEnc) )
	      continue;
	    return(e.Alias());
	    }
	  catch ( java.security.cert.CertificateEncodingException cee )
	    {
	    continue;
	    }
	  }
	// no match found
	return(null);
	}

      /**
       * Only key entries return a chain; a certificate entry gives null even though it holds one
       * certificate. The result is a new Certificate array holding the same certificate objects,
       * so replacing slots in it does not change the entry.
       */
      public synchronized java.security.cert.Certificate[] engineGetCertificateChain(String alias)
	{
	StoreEntry entry = GetEntry(alias);
	if ( entry != null )
	  {
	  LunaCertificateX509[] chain = entry.CertChain();
	  if ( entry.IsKeyEntry() )
	    {
	    if ( chain != null )
	      {
	      java.security.cert.Certificate certs[] = new java.security.cert.Certificate[chain.length];
	      for ( int i = 0; i < certs.length; i++ )
	        certs[i] = chain[i];
	      return(certs);
	      }
	    else
	      return(null);
	    }
	  else
	    return(null);
	  }
	return(null);
	}
        
      /**
       * The password is used only for entries flagged DoUnSIM, meaning keys that were wrapped from
       * another Key type when set. For those it is passed to getKey, and an InvalidKeyException
       * becomes an UnrecoverableKeyException. Other key entries return the stored LunaSIMKey as
       * is, and a missing alias or a certificate entry gives null.
       */
      public synchronized Key engineGetKey(String alias, char[] password)
	throws java.security.NoSuchAlgorithmException,
	java.security.UnrecoverableKeyException
        {
	StoreEntry entry = GetEntry(alias);
        if ( entry != null && entry.IsKeyEntry() )
          {
          // get the key
          if ( entry.DoUnSIM() )
	    try { return(entry.Key().getKey(password)); }
	    catch ( java.security.InvalidKeyException ike )
	      { throw new UnrecoverableKeyException("LunaKeyStoreSIM- " + ike.getMessage()); }
	  else return(entry.Key());
	  }
        return(null);
	}

      public synchronized boolean engineIsCertificateEntry(String alias)
	{
	StoreEntry entry = GetEntry(alias);
	if ( entry != null )
	  return(!entry.IsKeyEntry());
	else return(false);
	}

      public synchronized boolean engineIsKeyEntry(String alias)
	{
	StoreEntry entry = GetEntry(alias);
    	if ( entry != null )
          return(entry.IsKeyEntry());
	else return(false);
	}
    
      /**
       * The certificate is converted before anything is removed, so a rejected certificate class,
       * or a key entry under this alias, leaves the store unchanged. The new entry has a
       * one-element chain, no key, and the current time as its creation date.
       */
      public synchronized void engineSetCertificateEntry(String alias,java.security.cert.Certificate cert)
	throws KeyStoreException
	{
	LunaCertificateX509 certificate = null;
	if ( cert instanceof LunaCertificateX509 )
	  certificate = (LunaCertificateX509)cert;
	else if ( cert instanceof X509Certificate ) 
	  {
	  try { certificate = new LunaCertificateX509((X509Certificate)cert); }
          catch ( java.security.cert.CertificateEncodingException cee )
            { throw new KeyStoreException("LunaKeyStore- bad certificate encoding"); }
          }
        else
	  throw new KeyStoreException("LunaKeyStore- bad certificate class: " + cert.getClass().getName());
	// a key entry under this alias is kept and the call rejected
	if ( engineIsKeyEntry(alias) )
	  throw new KeyStoreException("LunaKeyStore- alias holds a key entry: " + alias);
	// just in case remove a previous entry for this alias
	DeleteEntryWork(alias);
	// add the new entry
        try
	  {
	  LunaCertificateX509 chain[] = new LunaCertificateX509[1];
	  chain[0] = certificate;
	  StoreEntry entry = new StoreEntry(alias,new Date(),false,false,null,chain);
	  SetEntry(alias,entry);
          }
	catch ( java.security.cert.CertificateEncodingException cee )
	  { throw new KeyStoreException("LunaKeyStore- bad certificate encoding"); }
	}

      /**
       * Raw key bytes are wrapped directly as a LunaSIMKey with no password. The entry is
       * therefore not flagged for unwrapping, and engineGetKey returns the LunaSIMKey itself.
       */
      public synchronized void engineSetKeyEntry(String alias,byte []key,java.security.cert.Certificate[] chain)
	throws KeyStoreException
	{
	try { engineSetKeyEntry(alias,new LunaSIMKey(key),null,chain); }
	catch ( java.security.InvalidKeyException ike )
	  { throw new KeyStoreException("LunaKeyStoreSIM- " + ike.getMessage()); }
	}

      public synchronized void engineSetKeyEntry(String alias,Key key,char[] password,java.security.cert.Certificate[] cert)
	throws KeyStoreException
	{
	LunaSIMKey hkey = null;
	boolean unsim = false;
	// A LunaSIMKey is stored as given. Any other Key is converted with the password and flagged
	// through unsim, so engineGetKey later calls getKey with its own password argument.
	if ( key instanceof LunaSIMKey )
	  hkey = ( (LunaSIMKey)key );
	else try
	  {
	  hkey = new LunaSIMKey(key,password);
	  unsim = true;
   	  }
	catch ( java.security.InvalidKeyException ike )
	  { throw new KeyStoreException("LunaKeyStoreSIM- " + ike.getMessage()); }
	LunaCertificateX509[] chain = null;
	// just in case remove a previous entry for this alias
	DeleteEntryWork(alias);
	// build replacement certificate chain
	if ( cert != null )
	  {
	  // The old entry is removed before the chain is converted, so if conversion throws here, the
	  // alias is left with no entry.
	  chain = new LunaCertificateX509[cert.length];
	  for ( int i = 0; i < cert.length; i++ )
	    if ( cert[i] instanceof LunaCertificateX509 )
	      chain[i] = (LunaCertificateX509)cert[i];
	    else if ( cert[i] instanceof X509Certificate )
	      try
                {
	        chain[i] = new LunaCertificateX509((X509Certificate)cert[i]);
                }
              catch ( java.security.cert.CertificateEncodingException cee )
                { throw new KeyStoreException("LunaKeyStore- bad certificate encoding"); }
	    else throw new KeyStoreException("LunaKeyStore- bad certificate class: "
					     + cert[i].getClass().getName());
	  }
	// add the new entry
        try
          {
	  // The entry is always marked as a key entry. A null cert argument leaves chain null, which
	  // engineStore writes as a chain size of 0.
	  StoreEntry entry = new StoreEntry(alias,new Date(),true,unsim,hkey,chain);
	  SetEntry(alias,entry);
          }
        catch ( java.security.cert.CertificateEncodingException cee )
          { throw new KeyStoreException("LunaKeyStore- bad certificate encoding"); }
	}

      public synchronized int engineSize()
	{
	return(mEntries.size());
	}
    
      /**
       * The password is not checked, and a null stream gives an empty store. Each record must
       * follow the order engineStore writes: the isKey flag, the unsim flag, the alias, the
       * creation time, the key length and bytes, the chain size, then the length-prefixed
       * certificate encodings. A truncated stream ends in the EOFException that DataInputStream
       * raises.
       */
      public synchronized void engineLoad(InputStream stream, char[] password) 
	throws IOException, java.security.NoSuchAlgorithmException,
		java.security.cert.CertificateException
	{
	mLunaAPI = LunaTokenManager.getInstance().GetLunaAPI();
	// initialize our variables from what the keystore file gave us
	mEntries = new HashMap();
        if ( stream != null )
          {
	  DataInputStream input = new DataInputStream(stream);
	  // verify file header
	  String header = input.readUTF();
	  if ( !header.equals(FixedHeader) )
	    throw new IOException("Corrupt LunaSIM key store file");
	  int size = input.readInt();
	  for ( int i = 0; i < size; i++ )
	    {
	    boolean iske = input.readBoolean(); 
	    boolean unsim = input.readBoolean();
	    String alias = input.readUTF();
	    Date date = null;
	    try
	      { String created = input.readUTF();
	        // A string of digits with an optional minus sign is read as epoch milliseconds, the
	        // form engineStore writes, so "123" becomes new Date(123L). Anything else goes through
	        // the default-locale date format, and a ParseException is rethrown as an IOException.
	        date = created.matches("-?\\d+") ? new Date(Long.parseLong(created)) : DateFormat.getDateInstance().parse(created); }
	    catch ( ParseException pe )
	      { throw new IOException("LunaKeyStoreSIM- " + pe.getMessage()); }
	    // read the key bytes (empty for a certificate entry)
	    byte[] key = null;
	    int keyLength = input.readInt();
	    // A length of 0 leaves key null and skips the loop; engineStore writes 0 for every
	    // certificate entry.
	    if ( keyLength > 0 ) key = new byte[keyLength];
            for ( int j = 0; j < keyLength; j++ )
	      key[j] = input.readByte();
	    // For a certificate entry, a certificate is read only when chainSize is exactly 1. Any
	    // other size leaves the chain null and reads no certificate bytes. The same holds for a
	    // key entry with chain size 0.
	    int chainSize = input.readInt();
	    LunaSIMKey hkey = null;
	    LunaCertificateX509[] chain = null;
	    if ( iske )
	      {
	      // key entry
	      try
		{
	        hkey = new LunaSIMKey(key);
		}
	      catch ( java.security.InvalidKeyException ike )
		{ throw new IOException("LunaKeyStoreSIM- " + ike.getMessage()); }
	      if ( chainSize > 0 )
	        {
	        chain = new LunaCertificateX509[chainSize];
	        for ( int j = 0; j < chain.length; j++ )
	          {
	          byte[] certEnc = null;
	          int certEncLength = input.readInt();
	          if ( certEncLength > 0 )
	            certEnc = new byte[certEncLength];
		  for ( int k = 0; k < certEncLength; k++ )
		    certEnc[k] = input.readByte();
	          chain[j] = new LunaCertificateX509(certEnc);
	            
	          }
		}
	      }
	    else
	      {
	      // certificate entry
	      if ( chainSize == 1 )
	        {
		// just 1 certificate
		chain = new LunaCertificateX509[1];
      	        byte[] certEnc = null;
	        int certEncLength = input.readInt();
	        if ( certEncLength > 0 ) certEnc = new byte[certEncLength];
		for ( int j = 0; j < certEncLength; j++ )
		  certEnc[j] = input.readByte();
                chain[0] = new LunaCertificateX509(certEnc);
	        }
	      }
	    // SetEntry uses put, so a later record with the same alias replaces the earlier one.
	    StoreEntry entry = new StoreEntry(alias,date,iske,unsim,hkey,chain);
	    SetEntry(alias,entry);
	    }
	  // verify file trailer
	  String trailer = input.readUTF();
	  if ( !trailer.equals(FixedTrailer) )
	    throw new IOException("Corrupt LunaSIM key store file");
	  }
	mLoaded = true;
	}

      /**
       * The password is ignored, and the stream is neither flushed nor closed here. The count
       * written first comes from engineSize, so it equals the number of records the loop writes.
       */
      public synchronized void engineStore(OutputStream stream, char[] password)
	throws IOException, java.security.NoSuchAlgorithmException,
		java.security.cert.CertificateException
	{
	DataOutputStream output = new DataOutputStream(stream);
	// save file header and entry count
	output.writeUTF(FixedHeader);
	int size = this.engineSize();
	output.writeInt(size);
	// run through the entries
	for ( Iterator i = mEntries.values().iterator(); i.hasNext(); )
	  {
	  StoreEntry e = (StoreEntry)i.next();
	  // save entry identities
	  ByteBuffer[] ecb = e.CertChainBuffer();
	  output.writeBoolean(e.IsKeyEntry()); 
	  output.writeBoolean(e.DoUnSIM());
	  output.writeUTF(e.Alias());
	  // The creation time is written as a decimal millisecond string, which engineLoad recognizes
	  // by its digits-only form.
	  output.writeUTF(Long.toString(e.Date().getTime()));
	  if ( e.IsKeyEntry() )
	    {
	    // save the key
	    byte[] key = e.Key().getEncoded();
	    output.writeInt(key.length);
	    output.write(key,0,key.length);
	    // save the certificate chain
            if ( ecb != null )
	      {
	      output.writeInt(ecb.length);
	      for ( int j = 0; j < ecb.length; j++ )
	        {
	        // array() returns the whole backing array. StoreEntry wraps each full encoding, so
	        // that array holds exactly the certificate's bytes.
	        byte[] certEnc = ecb[j].array();
	        output.writeInt(certEnc.length);
	        output.write(certEnc,0,certEnc.length);
	        }
	      }
	    else
	      output.writeInt(0);
	    }
	  else
	    {
	    // flag the key component as not there
	    output.writeInt(0);
	    // save the certificate
	    output.writeInt(1);
	    // A certificate entry is written with key length 0 and chain size 1, the only shape
	    // engineLoad reads for such entries.
	    byte[] certEnc = ecb[0].array();
	    output.writeInt(certEnc.length);
	    output.write(certEnc,0,certEnc.length);
	    }
	  }
	// save a known trailer
	output.writeUTF(FixedTrailer);
	}

      // internal stuff
      private final String FixedHeader = "LunaSIM Key Store data file";
      /**
       * These two strings bracket every stored stream: engineLoad checks the header before the
       * count and the trailer after the last record.
       */
      private final String FixedTrailer = "<end>";
    
      /**
       * Holds one alias record. Its constructor encodes every certificate up front into
       * mCertChainBuffer, so an encoding failure appears when the entry is set, and engineStore
       * can then write the bytes without encoding them.
       */
      class StoreEntry
	{
	boolean			mIsKeyEntry;
	boolean			mUnSIM;
	String			mAlias;
	LunaSIMKey			mKey;
	LunaCertificateX509[]	mCertChain;
	ByteBuffer[]		mCertChainBuffer = null;
	Date			mDate;
		
	public StoreEntry(String a,Date d,boolean iske,boolean unsim,LunaSIMKey k,LunaCertificateX509[] c)
	  throws java.security.cert.CertificateEncodingException
	  {
	  mIsKeyEntry = iske;
	  mUnSIM = unsim;
	  mAlias = a;
	  mKey = k;
	  mCertChain = c;
	  if ( mCertChain != null )
	    {
	    mCertChainBuffer = new ByteBuffer[mCertChain.length];
	    for ( int i = 0; i < mCertChain.length; i++ )
	      {
	      byte[] certEnc = mCertChain[i].getEncoded();
	      mCertChainBuffer[i] = ByteBuffer.wrap(certEnc,0,certEnc.length);
	      }
	    }
	  else mCertChainBuffer = null;
	  mDate = d;
	  }
	    
	boolean IsKeyEntry()         { return(mIsKeyEntry); }
	boolean DoUnSIM()               { return(mUnSIM); }
	String Alias()		 { return(mAlias); }
	Date Date()                  { return(mDate); }
	LunaSIMKey   Key()           { return(mKey); }
	LunaCertificateX509[]	CertChain() { return(mCertChain); }
	ByteBuffer[]         CertChainBuffer()     { return(mCertChainBuffer); }
    
	public String toString()
	  {
	  StringBuffer o = new StringBuffer();
	  o.append("entry " + mAlias + ": ");
	  if ( mIsKeyEntry )
	    {
	    o.append("key entry " + mAlias + ": ");
	    o.append(mKey.toString());
	    if ( mCertChain != null )
	      {
	      o.append(", certs");
	      for ( int i = 0; i < mCertChain.length; i++ )
	        o.append(" " + mCertChain[i].toString());
	      }
	    }
	  else
	    {
	    o.append("cert entry " + mAlias + ": ");
	    o.append(mCertChain[0].toString());
	    }
	  return(o.toString());
	  }
	}


      /**
       * Returns null for an unknown alias, which callers treat as no entry.
       */
      private StoreEntry GetEntry(String alias)
	{
	return ( (StoreEntry)mEntries.get(alias) );
	}
    
      /**
       * Replaces any entry already stored under the alias.
       */
      private void SetEntry(String alias,StoreEntry e)
	{
	mEntries.put(alias,e);
	}
    
	}
