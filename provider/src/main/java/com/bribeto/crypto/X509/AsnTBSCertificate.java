package com.bribeto.crypto.X509;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This represents the X.509 TBSCertificate ASN.1 structure (RFC 5280):
 * SEQUENCE { version [0] EXPLICIT INTEGER DEFAULT v1, serialNumber INTEGER,
 * signature AlgorithmIdentifier, issuer Name, validity SEQUENCE { notBefore Time, notAfter Time },
 * subject Name, subjectPublicKeyInfo SubjectPublicKeyInfo, issuerUniqueID [1] IMPLICIT BIT STRING
 * OPTIONAL, subjectUniqueID [2] IMPLICIT BIT STRING OPTIONAL, extensions [3] EXPLICIT SEQUENCE
 * OF Extension OPTIONAL }
 * A Time is a UTCTime up to 2049 and a GeneralizedTime from 2050.
 */
public class AsnTBSCertificate extends AsnSequence {

    private int mVersion;
    private AsnInteger mSerialNumber;
    private AsnAlgorithmIdentifier mSignatureAlgId;
    private AsnName mIssuer;
    private Date mNotBefore;
    private Date mNotAfter;
    private AsnName mSubject;
    private AsnBase mSubjectPublicKeyInfo;
    private AsnBitString mIssuerUniqueId;
    private AsnBitString mSubjectUniqueId;
    private AsnBase[] mExtensions;

    /**
     * Create a version 1 TBSCertificate (no unique ids, no extensions)
     *
     * @param key       the subject's public key; its getEncoded() is the SubjectPublicKeyInfo
     * @param algId     the signature algorithm
     * @param subjectDN the subject's distinguished name
     * @param issuerDN  the issuer's distinguished name
     * @param serial    the serial number
     * @param notBefore start of the validity, to the second
     * @param notAfter  end of the validity, to the second
     */
    public AsnTBSCertificate(PublicKey key, AsnAlgorithmIdentifier algId, String subjectDN, String issuerDN,
                             BigInteger serial, Date notBefore, Date notAfter) {
        byte[] spki = key.getEncoded();

        mList = new AsnBase[] {new AsnInteger(serial), algId, new AsnName(issuerDN),
            new AsnSequence(new AsnBase[] {EncodeTime(notBefore), EncodeTime(notAfter)}),
            new AsnName(subjectDN), new AsnSequence(spki, 0, spki.length)};
        EncodeValue();
        ReadFields();
    }

    AsnTBSCertificate(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    /**
     * Returns the version as X509Certificate.getVersion does: 1, 2 or 3
     */
    public int GetVersion() {
        return mVersion;
    }

    public BigInteger GetSerialNumber() {
        return mSerialNumber.GetBigIntegerValue();
    }

    public AsnAlgorithmIdentifier GetSignatureAlgId() {
        return mSignatureAlgId;
    }

    /**
     * Returns the issuer's distinguished name as an RFC 2253 string
     */
    public String GetIssuerDN() {
        return mIssuer.GetName();
    }

    /**
     * Returns the subject's distinguished name as an RFC 2253 string
     */
    public String GetSubjectDN() {
        return mSubject.GetName();
    }

    public Date GetNotBefore() {
        return (Date) mNotBefore.clone();
    }

    public Date GetNotAfter() {
        return (Date) mNotAfter.clone();
    }

    /**
     * Returns the subject's public key, read from the SubjectPublicKeyInfo with the JDK's key
     * factory for its algorithm
     */
    public PublicKey GetSubjectKey() {
        byte[] spki = mSubjectPublicKeyInfo.getEncoded();
        AsnAlgorithmIdentifier algId = new AsnSubjectPublicKeyInfo(spki).GetAlgorithmId();
        String alg = algId.GetAlgorithm();

        // The JDK's key factory names of id-ecPublicKey and id-RSASSA-PSS keys
        if (algId.GetOID().Equals(AsnOID.idECDSA)) {
            alg = "EC";
        } else if (algId.GetOID().Equals(AsnOID.idRSAwithPSS)) {
            alg = "RSASSA-PSS";
        }

        try {
            return KeyFactory.getInstance(alg).generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException e) {
            throw new AsnDecodingException("Can't decode the subject public key (" + alg + ")", e);
        }
    }

    /**
     * Returns the issuer unique id, or null when there is none
     */
    public AsnBitString GetIssuerUniqueId() {
        return mIssuerUniqueId;
    }

    /**
     * Returns the subject unique id, or null when there is none
     */
    public AsnBitString GetSubjectUniqueId() {
        return mSubjectUniqueId;
    }

    /**
     * Returns the key usage bits (at least nine, as X509Certificate.getKeyUsage), or null when
     * the certificate has no key usage extension
     */
    public boolean[] GetKeyUsage() {
        AsnX509Extension ext = GetExtension(new AsnOID(AsnOID.idCeKeyUsage));

        if (ext == null) {
            return null;
        }
        byte[] v = ext.GetExtnValue().getValue();
        boolean[] bits = new AsnBitString(v, 0, v.length).GetBitString();
        return (bits.length < 9) ? Arrays.copyOf(bits, 9) : bits;
    }

    /**
     * Returns as X509Certificate.getBasicConstraints does: -1 when the subject is not a CA, else
     * the path length constraint, Integer.MAX_VALUE when there is none
     */
    public int GetBasicConstraints() {
        AsnX509Extension ext = GetExtension(new AsnOID(AsnOID.idCeBasicConstraints));

        if (ext == null) {
            return -1;
        }
        // SEQUENCE { cA BOOLEAN DEFAULT FALSE, pathLenConstraint INTEGER OPTIONAL }
        byte[] v = ext.GetExtnValue().getValue();
        AsnSequence bc = new AsnSequence(v, 0, v.length);
        if ((bc.GetSequenceSize() == 0) || (bc.GetItem(0).SubclassTag()[0] != 1) || (bc.GetItem(0).getValue()[0] == 0)) {
            return -1;
        }
        if (bc.GetSequenceSize() > 1) {
            return ((AsnInteger) bc.GetItem(1)).GetIntValue();
        }
        return Integer.MAX_VALUE;
    }

    public int GetExtensionCount() {
        return (mExtensions == null) ? 0 : mExtensions.length;
    }

    public AsnX509Extension GetExtension(int index) {
        return (AsnX509Extension) mExtensions[index];
    }

    /**
     * Returns the extension with the given OID, or null when there is none
     */
    public AsnX509Extension GetExtension(AsnOID oid) {
        for (int x = 0; x < GetExtensionCount(); x++) {
            if (GetExtension(x).GetExtnID().Equals(oid)) {
                return GetExtension(x);
            }
        }
        return null;
    }

    protected void DecodeValue(byte[] content, AsnBase contentClass) {
        super.DecodeValue(content, contentClass);
        try {
            ReadFields();
        } catch (ClassCastException | ArrayIndexOutOfBoundsException e) {
            throw new AsnDecodingException("Invalid TBSCertificate encoding", e);
        }
    }

    /**
     * Set the fields from the items in mList
     */
    private void ReadFields() {
        int x = 0;
        byte[] v;

        mVersion = 1;
        if (mList[0].SubclassTag()[0] == (byte) 0xA0) {
            v = mList[x++].getValue();
            mVersion = AsnInteger.ReadAsInteger(v, 0, v.length).GetIntValue() + 1;
        }
        mSerialNumber = (AsnInteger) mList[x++];
        v = mList[x].getEncoded();
        mSignatureAlgId = AsnAlgorithmIdentifier.DecodeAlgId(v, 0, v.length);
        mList[x++] = mSignatureAlgId;
        mIssuer = new AsnName(mList[x].getEncoded());
        mList[x++] = mIssuer;
        AsnSequence validity = (AsnSequence) mList[x++];
        mNotBefore = DecodeTime(validity.GetItem(0));
        mNotAfter = DecodeTime(validity.GetItem(1));
        mSubject = new AsnName(mList[x].getEncoded());
        mList[x++] = mSubject;
        mSubjectPublicKeyInfo = (AsnSequence) mList[x++];
        mIssuerUniqueId = null;
        mSubjectUniqueId = null;
        mExtensions = null;
        for (; x < mList.length; x++) {
            v = mList[x].getValue();
            switch (mList[x].SubclassTag()[0]) {
                case (byte) 0x81:
                    mIssuerUniqueId = new AsnBitString();
                    mIssuerUniqueId.Initialize(v);
                    break;
                case (byte) 0x82:
                    mSubjectUniqueId = new AsnBitString();
                    mSubjectUniqueId.Initialize(v);
                    break;
                case (byte) 0xA3:
                    AsnSequence extensions = new AsnSequence(v, 0, v.length);
                    for (int y = 0; y < extensions.GetSequenceSize(); y++) {
                        byte[] e = extensions.GetItem(y).getEncoded();
                        mExtensions = ExtendAsnBaseArray(mExtensions, new AsnX509Extension(e, 0, e.length));
                    }
                    break;
                default:
                    throw new AsnDecodingException("Unexpected field in TBSCertificate");
            }
        }
    }

    private static SimpleDateFormat TimeFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        // Two digit years stand for 1950 to 2049
        GregorianCalendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        start.clear();
        start.set(1950, 0, 1);
        format.set2DigitYearStart(start.getTime());
        return format;
    }

    private static AsnBase EncodeTime(Date date) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        int year = cal.get(GregorianCalendar.YEAR);

        if ((year >= 1950) && (year < 2050)) {
            return new AsnBase(0x17, TimeFormat("yyMMddHHmmss'Z'").format(date).getBytes(StandardCharsets.US_ASCII));
        }
        return new AsnBase(0x18, TimeFormat("yyyyMMddHHmmss'Z'").format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static Date DecodeTime(AsnBase time) {
        String s = new String(time.getValue(), StandardCharsets.US_ASCII);

        try {
            if (time.SubclassTag()[0] == 0x17) {
                return TimeFormat("yyMMddHHmmss'Z'").parse(s);
            } else if (time.SubclassTag()[0] == 0x18) {
                return TimeFormat("yyyyMMddHHmmss'Z'").parse(s);
            }
        } catch (ParseException e) {
            throw new AsnDecodingException("Invalid time: " + s, e);
        }
        throw new AsnDecodingException("Invalid time encoding");
    }
}
