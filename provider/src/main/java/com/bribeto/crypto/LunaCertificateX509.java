/*
 * Wraps a DER-encoded X.509 certificate held as an object on a Luna token. The standard
 * X509Certificate queries are answered from a parsed AsnCertificate in mCert, while mObject refers
 * to the token copy by handle. A certificate arrives in one of three ways: decoding supplied
 * bytes, which parses them and stores a new token object; loading the value attribute of an
 * existing token object found by alias or handle; or SelfSign, which builds and signs a TBS
 * certificate through LunaJCAProvider and then stores the result. Verification rebuilds a
 * Signature from the certificate's own algorithm identifier, including any PSS salt. Persistence
 * and destroy calls are forwarded to mObject after checking that its handle is not -1.
 */
package com.bribeto.crypto;

import com.bribeto.crypto.X509.AsnAlgorithmIdentifier;
import com.bribeto.crypto.X509.AsnAlgorithmIdentifierParametersRSAandPSS;
import com.bribeto.crypto.X509.AsnAlgorithmIdentifierRSAandPSS;
import com.bribeto.crypto.X509.AsnBitString;
import com.bribeto.crypto.X509.AsnCertificate;
import com.bribeto.crypto.X509.AsnInteger;
import com.bribeto.crypto.X509.AsnName;
import com.bribeto.crypto.X509.AsnNull;
import com.bribeto.crypto.X509.AsnOID;
import com.bribeto.crypto.X509.AsnTBSCertificate;
import com.bribeto.crypto.X509.AsnX509Extension;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * LunaCertificateX509  - a Certificate implementation based on X509.
 * 
 * The certificate is decoded from raw DER-encoded bytes and stored on the token
 * as an object, which is referenced through a LunaTokenObject.
 */

public class LunaCertificateX509 extends java.security.cert.X509Certificate  implements LunaCertificate
{
    static final long serialVersionUID = 0L;

    /** Create an uninitialized certificate */
    public LunaCertificateX509() {
        // Leaves both fields null. SelfSign uses this constructor and then assigns mCert and
        // mObject itself, so an instance made this way anywhere else has no certificate behind the
        // X509Certificate queries.
        mObject = null;
        mCert = null;
    }

    /**
     * Drops the reference to the token object; the finally block makes super.finalize() run
     * whatever happens in the try block.
     */
    protected void finalize() throws Throwable
    {
        try {
            mObject = null;
        } finally {
            super.finalize();
        }
    }

    /** Create a new LunaCertificateX509 from an existing certificate */
    public LunaCertificateX509(X509Certificate cert) throws CertificateEncodingException {

        // Re-encodes the given certificate and passes it through Decode, so each construction this
        // way stores a new certificate object on the token rather than reusing one.
        Decode(cert.getEncoded());
    }
    

    /** Create a new LunaCertificateX509 from raw bytes */
    public LunaCertificateX509(byte[] encodedCert) throws CertificateEncodingException {

        // Same path as the copy constructor: the bytes are parsed and then written to the token as
        // a new object.
        Decode(encodedCert);
    }

    /** Create a new LunaCertificateX509 from a token object */
    protected LunaCertificateX509(LunaTokenObject newObject) throws java.security.cert.CertificateException {

        mObject = newObject;

        // A handle of -1 means nothing is read and mCert stays null. The -1 guards in
        // GetCertHandle, MakePersistent, GetDateMadePersistent and DestroyCert will then reject
        // the object.
        if (mObject.GetHandle() != -1) {

            // Load the certificate contents (CKA_VALUE)
            byte[] certBytes = mObject.GetLargeAttribute(17L);
            // The attribute bytes are parsed straight into mCert; unlike Decode, nothing is
            // written back to the token here.
            mCert = new AsnCertificate(certBytes);
        } else {
            mCert = null;
        }
    }


    // -----------------------------------------------------------
    //
    // These methods are not defined in Java's X509Certificate
    //
    // -----------------------------------------------------------

    public static LunaCertificateX509 SelfSign(String sigAlgName, KeyPair kp, String distinguishedName, BigInteger serialNumber, Date notBefore, Date notAfter, int saltLength) throws InvalidKeyException, CertificateEncodingException {
        // Chooses the mechanism from the public key type and sigAlgName, signs the encoded TBS
        // certificate with the private key through LunaJCAProvider, assembles the full certificate
        // and stores it on the token. For an RSA key, a null name falls back to SHA1withRSA with a
        // NULL parameter. The four SHA-2 MGF1 names put an RSA-PSS parameter block with the
        // matching hash and saltLength into the algorithm identifier. A key that is not RSA
        // reaches the DSA branch only when sigAlgName is null or SHA1withDSA.
        PrivateKey signKey = kp.getPrivate();
        PublicKey pubKey = kp.getPublic();

        AsnAlgorithmIdentifier algId = null;
        Signature sig = null;
        AsnTBSCertificate asnTBSCert;
        byte[] sigBytes;
        try {
            if (pubKey instanceof RSAPublicKey) {
                try {
                    if (sigAlgName == null) {
                        algId = AsnAlgorithmIdentifier.GetInstance("SHA1withRSA", new AsnNull()); 
                        sig = Signature.getInstance("SHA1withRSA",
                                "LunaJCAProvider");
                    }
                    else if ( sigAlgName.equals("SHA1withRSA") ) {
                        algId = AsnAlgorithmIdentifier.GetInstance("SHA1withRSA", new AsnNull()); 
                        sig = Signature.getInstance("SHA1withRSA",
                                "LunaJCAProvider"); 
                        sig.setParameter(new PSSParameterSpec(saltLength));
                    }
                    else if ( sigAlgName.equals("SHA224withRSAandMGF1") ) {
                        // The salt length goes into two places, the encoded identifier and the
                        // PSSParameterSpec, so they agree. For example, saltLength 32 is written
                        // into both, and verify later reads that 32 back from the identifier.
                        algId = AsnAlgorithmIdentifier.GetInstance("SHA224withRSAandMGF1",new AsnAlgorithmIdentifierParametersRSAandPSS("SHA224",saltLength));
                        sig = Signature.getInstance("SHA224withRSAandMGF1", "LunaJCAProvider");
                        sig.setParameter(new PSSParameterSpec(saltLength));
                    }
                    else if ( sigAlgName.equals("SHA256withRSAandMGF1") ) {
                        algId = AsnAlgorithmIdentifier.GetInstance("SHA256withRSAandMGF1",new AsnAlgorithmIdentifierParametersRSAandPSS("SHA256",saltLength));
                        sig = Signature.getInstance("SHA256withRSAandMGF1", "LunaJCAProvider");
                        sig.setParameter(new PSSParameterSpec(saltLength));
                    }
                    else if ( sigAlgName.equals("SHA384withRSAandMGF1") ) {
                        algId = AsnAlgorithmIdentifier.GetInstance("SHA384withRSAandMGF1",new AsnAlgorithmIdentifierParametersRSAandPSS("SHA384",saltLength));
                        sig = Signature.getInstance("SHA384withRSAandMGF1", "LunaJCAProvider");
                        sig.setParameter(new PSSParameterSpec(saltLength));
                    }
                    else if ( sigAlgName.equals("SHA512withRSAandMGF1") ) {
                        algId = AsnAlgorithmIdentifier.GetInstance("SHA512withRSAandMGF1",new AsnAlgorithmIdentifierParametersRSAandPSS("SHA512",saltLength));
                        sig = Signature.getInstance("SHA512withRSAandMGF1", "LunaJCAProvider");
                        sig.setParameter(new PSSParameterSpec(saltLength));
                    }
                    else
                        throw new SignatureException("Invalid algorithm for self sign (" +
                                                     sigAlgName + ")");
                }
                catch( InvalidAlgorithmParameterException ee ) {
                    // An unsupported parameter from setParameter becomes a SignatureException,
                    // which the outer catch then turns into a CertificateEncodingException.
                    throw new SignatureException("Invalid algorithm parameter for algorithm "+ sigAlgName);
                }
            }
            else if ((sigAlgName == null) ||
                     sigAlgName.equals("SHA1withDSA")) { 
                // Reached for every key that is not an RSAPublicKey; the mechanism is then fixed
                // to SHA1withDSA.
                algId = AsnAlgorithmIdentifier.GetInstance("SHA1withDSA", new AsnNull()); 
                sig = Signature.getInstance("SHA1withDSA",
                        "LunaJCAProvider");
            }
            else
                throw new SignatureException("Discrepancy between algorithm and keypair type.");

            // Create the ASN.1 TBS certificate
            asnTBSCert = new AsnTBSCertificate(kp.getPublic(),
                                               algId, distinguishedName,
                                               distinguishedName, serialNumber,
                                               notBefore,
                                               notAfter);
            // Subject and issuer are both distinguishedName, so the certificate names itself as
            // issuer. These encoded bytes are exactly what gets signed and later embedded, so the
            // TBS object must not change after this point.
            byte[] tbsCertBytes = asnTBSCert.getEncoded();

            // Perform the signing operation
            sig.initSign(signKey);
            sig.update(tbsCertBytes);
            sigBytes = sig.sign();
        } catch (NoSuchAlgorithmException ee) {
            // A missing algorithm becomes InvalidKeyException naming the key class. A missing
            // provider becomes the unchecked LunaException. Signature problems, including the
            // unknown-name case thrown above, become CertificateEncodingException.
            throw new InvalidKeyException("Couldn't sign with key "+signKey.getClass().getName());
        } catch (NoSuchProviderException ee2) {
            throw new LunaException("Couldn't find LunaJCAProvider");
        } catch (SignatureException ee3) {
            throw new CertificateEncodingException("Problems with signature: "+ ee3);
        }

        // Convert the sig from bytes to a ASN.1 bitstring
        AsnBitString asnBits = new AsnBitString(sigBytes, 8*sigBytes.length);
        // Create the Certificate
        AsnCertificate asnCert = new AsnCertificate(asnTBSCert,algId,asnBits);

        // Store the certificate on the Luna device.
        LunaSession objSession = LunaSession.GetNewInstance();
        LunaTokenManager mgr = LunaTokenManager.getInstance();
        // Subject, issuer and serial are passed separately from the whole DER certificate, each
        // re-encoded from the same method arguments used to build the TBS part, so they match the
        // certificate's own fields.
        int certHandle = mgr.GetLunaAPI().StoreCertificate(objSession.GetSessionHandle(),
                                                           (new AsnName(distinguishedName)).getEncoded(), // Subject
                                                           (new AsnName(distinguishedName)).getEncoded(), // Issuer
                                                           (new AsnInteger(serialNumber)).getEncoded(),
                                                           asnCert.getEncoded());
        // The session serves only the store call and is released right after it.
        objSession.Free();

        // Wrap the stored certificate in a new certificate object
        LunaTokenObject newObject = new LunaTokenObject(certHandle);

        // The instance is filled in directly instead of through Decode, which would parse the
        // certificate and store it on the token a second time.
        LunaCertificateX509 newCert = new LunaCertificateX509();
        newCert.mCert = asnCert;
        newCert.mObject = newObject;

        return newCert;
    }


    /**
     * Picks the signature name from the key type and delegates with a salt length of 0. An RSA key
     * gives SHA1withRSA and a DSA key gives SHA1withDSA. Any other key leaves the name null, so
     * the main overload takes its SHA1withDSA branch because the key is not RSA.
     */
    public static LunaCertificateX509 SelfSign(KeyPair kp, String distinguishedName, BigInteger serialNumber, Date notBefore, Date notAfter) throws InvalidKeyException, java.security.cert.CertificateEncodingException {
        String sigAlg = null;
        PublicKey pubKey = kp.getPublic();		
        if ( pubKey instanceof RSAPublicKey ) {
            sigAlg = "SHA1withRSA";
        }
        else if ( pubKey instanceof DSAPublicKey ) sigAlg = "SHA1withDSA";

        return SelfSign(sigAlg,kp,distinguishedName,serialNumber,notBefore,notAfter,0);
    }


    /**
     * Locate a certificate by alias (nickname)
     * @param alias the alias of the certificate
     * @return a LunaCertificateX509, or null if no certificate with that
     * alias exists in the token
     */
    public static LunaCertificateX509 LocateCertByAlias(String alias) throws java.security.cert.CertificateException {
        LunaTokenObject obj = null;
        try {
            // A KeyStoreException from the lookup is treated the same as not found, so the caller
            // gets null rather than an exception.
            obj = LunaTokenObject.LocateObjectByAlias(alias);
        } catch (java.security.KeyStoreException ex) {
            obj = null;
        }

        // Object class 1 is CKO_CERTIFICATE
        if ((obj == null) || (obj.GetClassAndType()[0] != 1L)) {
            return null;
        }

        // Instantiate the certificate
        return new LunaCertificateX509(obj);
    }

    /**
     * Locate a certificate by handle
     * @param handle the handle of the certificate object
     * @return a LunaCertificateX509, or null if the certificate could not
     * be loaded
     */
    public static LunaCertificateX509 LocateCertByHandle(int handle) {
        LunaCertificateX509 cert = null;
        try {
            // Only a CertificateException from loading is mapped to null; unchecked exceptions
            // from the token layer still reach the caller.
            LunaTokenObject obj = new LunaTokenObject(handle);
            cert = new LunaCertificateX509(obj);
        } catch (java.security.cert.CertificateException e) {
            cert = null;
        }

        return cert;
    }


    // -----------------------------------------------------------
    //
    // These methods come straight from X509Certificate

    /** Get the certificate in DER-encoded form */
    public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
        // Returns the encoding held by the parsed certificate, not a fresh read of the token
        // attribute.
        return mCert.getEncoded();
    }

    /** Return a user-friendly description of this certificate */
    public String toString() {
        // Reads the handle from mObject and the subject from mCert, so both must be set.
        return "LunaCertificateX509: handle "+ mObject.GetHandle() +", DN=\'"+ mCert.GetTbsCertificate().GetSubjectDN() +"\'";
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key,(String)null);
    }

    public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {

        // Starts from the identifier's own algorithm name. This is replaced below only for RSA-PSS
        // identifiers, whose name is chosen from the hash OID.
        String algName = mCert.GetSignatureAlgorithmId().GetAlgorithm();
        Signature sig = null;

        if (mCert.GetSignatureAlgorithmId() instanceof AsnAlgorithmIdentifierRSAandPSS) {
            AsnOID  mgf1HashOID = ((AsnAlgorithmIdentifierRSAandPSS)mCert.GetSignatureAlgorithmId()).getHashAlgorithmOID();
            // A PSS identifier whose hash OID equals idSHA256 gives SHA256withRSAandMGF1. A hash
            // OID outside SHA-1 and the four SHA-2 sizes ends verification with a
            // SignatureException before any Signature is created.
            if (Arrays.equals(mgf1HashOID.GetOID(),AsnOID.idSHA1)) algName = "SHA1withRSAandMGF1";
            else if (Arrays.equals(mgf1HashOID.GetOID(),AsnOID.idSHA224)) algName = "SHA224withRSAandMGF1";
            else if (Arrays.equals(mgf1HashOID.GetOID(),AsnOID.idSHA256)) algName = "SHA256withRSAandMGF1";
            else if (Arrays.equals(mgf1HashOID.GetOID(),AsnOID.idSHA384)) algName = "SHA384withRSAandMGF1";
            else if (Arrays.equals(mgf1HashOID.GetOID(),AsnOID.idSHA512)) algName = "SHA512withRSAandMGF1";
            else throw new SignatureException("Invalid hash algorithm for an RSAandMGF1 algorithm identifier");

            // A null provider means LunaJCAProvider, so verify(key) always runs on the Luna
            // provider.
            if (provider != null) {
                sig = Signature.getInstance(algName,provider);
            } else {
                sig = Signature.getInstance(algName, "LunaJCAProvider");
            }
            // The salt length comes from the certificate's identifier, so it equals the value used
            // at signing, e.g. 32 for a SelfSign call made with saltLength 32.
            AsnInteger saltValue = ((AsnAlgorithmIdentifierRSAandPSS)mCert.GetSignatureAlgorithmId()).getSaltValue();
            try {
                sig.setParameter(new PSSParameterSpec(saltValue.GetIntValue()));
            } catch (InvalidAlgorithmParameterException ii) {
                throw new SignatureException("Invalid Algorithm Parameter Exception");
            }
        }
        else {
            if (provider != null) {
                sig = Signature.getInstance(algName,provider);
            } else {
                sig = Signature.getInstance(algName, "LunaJCAProvider");
            }
        }


        // Get the TBSCert encoded cert
        sig.initVerify(key);
        // The signature is checked over the TBS part re-encoded from mCert, so verification
        // depends on that encoding reproducing the bytes that were signed.
        sig.update(mCert.GetTbsCertificate().getEncoded());

        // A false result becomes a SignatureException, so returning normally means the signature
        // matched.
        if (!sig.verify(mCert.GetSignature())) {
            throw new SignatureException("Verification failed");
        }
    }

    /** Given the encoded public key in mCert, reconstitute it. */
    public PublicKey getPublicKey() {

        // Take the subject public key from the decoded TBS certificate
        try {
            // Both this path and the fallback read the subject key from the parsed TBS
            // certificate.
            return InstantiatePublicKey();
        } catch (java.security.cert.CertificateEncodingException e) {
            return mCert.GetTbsCertificate().GetSubjectKey();
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // Checks against the current system time.
        checkValidity(new Date());
    }

    public void checkValidity(Date today) throws CertificateExpiredException, CertificateNotYetValidException {
        // Both bounds are inclusive: if today equals notBefore or notAfter exactly, neither
        // after() nor before() is true and no exception is thrown. The not-yet-valid test runs
        // first.
        Date notBefore = mCert.GetTbsCertificate().GetNotBefore();
        Date notAfter = mCert.GetTbsCertificate().GetNotAfter();

        if (notBefore.after(today)) {
            throw new CertificateNotYetValidException("Certificate becomes valid at " + notBefore.toString());
        }
        if (notAfter.before(today)) {
            throw new CertificateExpiredException("Certificate expired on "+ notAfter.toString());
        }
    }

    public int getBasicConstraints() {
        return mCert.GetTbsCertificate().GetBasicConstraints();
    }


    public Principal getIssuerDN() {
        // The stored issuer name is wrapped in a new AsnName to produce the Principal.
        return (new AsnName(mCert.GetTbsCertificate().GetIssuerDN())).GetPrincipal();
    }

    public boolean [] getIssuerUniqueID() {
        // Null when the optional unique ID is absent; otherwise its bits as booleans.
        return (mCert.GetTbsCertificate().GetIssuerUniqueId() == null) ? null : mCert.GetTbsCertificate().GetIssuerUniqueId().GetBitString();
    }

    public boolean [] getKeyUsage() {
        return mCert.GetTbsCertificate().GetKeyUsage();
    }

    public Date getNotAfter() {
        return mCert.GetTbsCertificate().GetNotAfter();
    }

    public Date getNotBefore() {
        return mCert.GetTbsCertificate().GetNotBefore();
    }

    public java.math.BigInteger getSerialNumber() {
        return mCert.GetTbsCertificate().GetSerialNumber();
    }

    public String getSigAlgName() {
        // Reads the name from the algorithm identifier inside the TBS part.
        return mCert.GetTbsCertificate().GetSignatureAlgId().GetAlgorithm();
    }

    public String getSigAlgOID() {
        // Unlike getSigAlgName, which reads the identifier inside the TBS part, this reads the
        // certificate's outer signature algorithm identifier.
        return mCert.GetSignatureAlgorithmId().GetOID().GetOIDAsString();
    }

    public byte[] getSigAlgParams() {
        // Null when the TBS identifier carries no parameters. For a SelfSign certificate made with
        // an MGF1 algorithm, this is the encoding of the RSA-PSS parameter block.
        return (mCert.GetTbsCertificate().GetSignatureAlgId().GetParameters() == null) ? null : mCert.GetTbsCertificate().GetSignatureAlgId().GetParameters().getEncoded();
    }

    public byte[] getSignature() {
        return mCert.GetSignature();
    }

    public Principal getSubjectDN() {
        return (new AsnName(mCert.GetTbsCertificate().GetSubjectDN())).GetPrincipal();
    }

    public boolean [] getSubjectUniqueID() {
        return (mCert.GetTbsCertificate().GetSubjectUniqueId() == null) ? null : mCert.GetTbsCertificate().GetSubjectUniqueId().GetBitString();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return mCert.GetTbsCertificate().getEncoded();
    }

    public int getVersion() {
        return mCert.GetTbsCertificate().GetVersion();
    }

    public byte[] getExtensionValue(String oid) {
        AsnX509Extension ext = mCert.GetTbsCertificate().GetExtension(new AsnOID(oid));
        // Null means the TBS part has no extension with this OID; otherwise the result is the
        // encoding of that extension's value field.
        if (ext != null) return ext.GetExtnValue().getEncoded();
        else return null;
    }

    public java.util.Set getNonCriticalExtensionOIDs() {
        HashSet result = new HashSet();
        int count = mCert.GetTbsCertificate().GetExtensionCount();
        // Extensions are walked by index, and the HashSet keeps each OID string once. A
        // certificate with no extensions gives an empty set.
        for ( int i=0 ; i<count ; i++ ) {
            AsnX509Extension ext = mCert.GetTbsCertificate().GetExtension(i);
            if (!ext.IsCritical()) {
                result.add(ext.GetExtnID().GetOIDAsString());
            }
        }
        return result;
    }

    public java.util.Set getCriticalExtensionOIDs() {
        HashSet result = new HashSet();
        int count = mCert.GetTbsCertificate().GetExtensionCount();
        // Same walk as getNonCriticalExtensionOIDs but keeping the critical ones; together the two
        // sets cover every extension.
        for ( int i=0 ; i<count ; i++ ) {
            AsnX509Extension ext = mCert.GetTbsCertificate().GetExtension(i);
            if (ext.IsCritical()) {
                result.add(ext.GetExtnID().GetOIDAsString());
            }
        }
        return result;
    }

    public boolean hasUnsupportedCriticalExtension() {
        // Returns false for every certificate, without looking at its extensions.
        return false;
    }


    //--------------------------------------------------
    // End overridden methods
    //--------------------------------------------------

    /**Create a new cert chain entry indicated by chainNumber */
    protected static String GetCertChainEntryName(String keyAlias, int chainNumber) {
        // For example, keyAlias "server" and chainNumber 2 give "server--cert2".
        return keyAlias + "--cert" + chainNumber;
    }


    //--------------------------------------------------
    //--------------------------------------------------
    // Informational, internal, etc.

    /** Reconstitute public key from cached data */
    private PublicKey InstantiatePublicKey() throws java.security.cert.CertificateEncodingException {
        // Reads the key straight from the parsed TBS certificate; nothing is held apart from
        // mCert.
        return mCert.GetTbsCertificate().GetSubjectKey();
    }

    /** Get the handle of this certificate. Internal use only. */
    protected int GetCertHandle() {
        // The -1 check raises a LunaException instead of handing out an unusable handle;
        // MakePersistent, GetDateMadePersistent and DestroyCert use the same guard.
        if (mObject.GetHandle() == -1) {
            throw new LunaException("Certificate invalid: uninitialized.");
        }
        return mObject.GetHandle();
    }

    //--------------------------------------------------
    // Persistence methods
    //--------------------------------------------------

    /** Helper function to make an object persistent. */
    public void MakePersistent(String alias) {
        if (mObject.GetHandle() == -1) {
            throw new LunaException("Certificate invalid: uninitialized.");
        }
        mObject.MakePersistent(alias);
    }

    /** Check if the certificate is persistent on the token. */
    public boolean IsCertPersistent() {
        // Unlike its neighbours, this makes no -1 check and answers straight from mObject.
        return mObject.IsObjectPersistent();
    }

    /** Get the date the cert was made persistent. */
    public java.util.Date GetDateMadePersistent() {
        if (mObject.GetHandle() == -1) {
            throw new LunaException("Certificate invalid: uninitialized.");
        }
        return mObject.GetDateMadePersistent();
    }

    /** Destroy the certificate on the token */
    public void DestroyCert() {
        if (mObject.GetHandle() == -1) {
            throw new LunaException("Certificate invalid: uninitialized.");
        }
        // mCert is left as it is, so the X509 getters still answer from the parsed data after the
        // token object is destroyed.
        mObject.DestroyObject();
    }

    /**
     * Get the fingerprint of this certificate's token object.
     */
    public byte[] GetFingerprint() {
        // Like IsCertPersistent, this forwards to mObject without the -1 check.
        return mObject.GetFingerprint();
    }

    /** Decode a DER-encoded certificate, and store it on the token */
    private void Decode(byte[] certBytes) throws CertificateEncodingException {

        // mCert is set first so the TBS fields below can be read from it, and parsing happens
        // before anything is written to the token.
        mCert = new AsnCertificate(certBytes);

        // Subject, issuer and serial are re-encoded from the parsed TBS fields and passed to
        // StoreCertificate beside the whole certificate encoding.
        byte [] subjectDN = (new AsnName(mCert.GetTbsCertificate().GetSubjectDN())).getEncoded();
        byte [] issuerDN = (new AsnName(mCert.GetTbsCertificate().GetIssuerDN())).getEncoded();
        byte [] serialNumber = (new AsnInteger(mCert.GetTbsCertificate().GetSerialNumber())).getEncoded();

        LunaSession objSession = LunaSession.GetNewInstance();
        LunaTokenManager mgr = LunaTokenManager.getInstance();
        int certHandle = mgr.GetLunaAPI().StoreCertificate(objSession.GetSessionHandle(),
                                                           subjectDN,
                                                           issuerDN,
                                                           serialNumber,
                                                           mCert.getEncoded()); 
        // mObject is assigned only after the store call returns a handle, so if StoreCertificate
        // throws, mObject keeps its earlier value.
        objSession.Free();
        mObject = new LunaTokenObject(certHandle);
    }

    //--------------------------------------------------
    //--------------------------------------------------
    //--------------------------------------------------

    // Member data
    private LunaTokenObject mObject;
    /**
     * Parsed form of the certificate that every X509Certificate accessor reads; it stays null
     * until Decode, the token-object constructor or SelfSign sets it.
     */
    private AsnCertificate mCert;
}
