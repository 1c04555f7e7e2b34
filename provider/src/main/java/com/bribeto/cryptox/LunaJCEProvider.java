package com.bribeto.cryptox;

import java.security.Provider;
import java.util.Hashtable;

public class LunaJCEProvider extends Provider {

    /**
     * Provider is Serializable, so a fixed ID keeps serialized instances compatible regardless of
     * the fields this class adds.
     */
    static final long serialVersionUID = 0L;

    /**
     * This is a superset table: a full copy of the base table plus the entries added after the
     * copy in the constructor. LunaSlotManager registers it when the slot is not in FIPS mode.
     */
    public static Hashtable<String, String> HASHTABLE_NON_FIPS_ALLOWED = new Hashtable<String, String>();

    /**
     * This is the base table: the FIPS-approved ciphers and MACs only. LunaSlotManager registers
     * it alone when the slot is in FIPS mode.
     */
    public static Hashtable<String, String> HASHTABLE_NON_FIPS_DISALLOWED = new Hashtable<String, String>();

    private static final String NAME = "LunaJCEProvider";

    private static final String INFO = "JCE Service Provider for Luna hardware";

    private static final double VERSION = 2.0;

    /**
     * Each construction refills the two shared static tables, as LunaJCAProvider does. The names
     * are full transformations, so the JCA never has to set a mode or padding the class's
     * mechanism does not perform.
     */
    public LunaJCEProvider() {
        super(NAME, VERSION, INFO);

        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/ECB/NoPadding",
                "com.bribeto.cryptox.LunaCipherAESEcb");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/CBC/NoPadding",
                "com.bribeto.cryptox.LunaCipherAESCbc");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.AES/CBC/PKCS5Padding",
                "com.bribeto.cryptox.LunaCipherAESCbcPad");

        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/ECB/NoPadding",
                "com.bribeto.cryptox.LunaCipherDES3Ecb");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/CBC/NoPadding",
                "com.bribeto.cryptox.LunaCipherDES3Cbc");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.DESede/CBC/PKCS5Padding",
                "com.bribeto.cryptox.LunaCipherDES3CbcPad");

        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.RSA/ECB/PKCS1Padding",
                "com.bribeto.cryptox.LunaCipherRSAPKCS");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Cipher.RSA/NONE/OAEPWithSHA1AndMGF1Padding",
                "com.bribeto.cryptox.LunaCipherRSAOAEP");

        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA1",
                "com.bribeto.cryptox.LunaMacHmacSHA1");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA256",
                "com.bribeto.cryptox.LunaMacHmacSHA256");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA384",
                "com.bribeto.cryptox.LunaMacHmacSHA384");
        HASHTABLE_NON_FIPS_DISALLOWED.put("Mac.HmacSHA512",
                "com.bribeto.cryptox.LunaMacHmacSHA512");


        //Non-FIPS approved items
        HASHTABLE_NON_FIPS_ALLOWED.putAll(HASHTABLE_NON_FIPS_DISALLOWED);

        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.DES/ECB/NoPadding",
                "com.bribeto.cryptox.LunaCipherDESEcb");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.DES/CBC/NoPadding",
                "com.bribeto.cryptox.LunaCipherDESCbc");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.DES/CBC/PKCS5Padding",
                "com.bribeto.cryptox.LunaCipherDESCbcPad");

        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC2/ECB/NoPadding",
                "com.bribeto.cryptox.LunaCipherRC2Ecb");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC2/CBC/NoPadding",
                "com.bribeto.cryptox.LunaCipherRC2Cbc");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC2/CBC/PKCS5Padding",
                "com.bribeto.cryptox.LunaCipherRC2CbcPad");

        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC5/ECB/NoPadding",
                "com.bribeto.cryptox.LunaCipherRC5Ecb");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC5/CBC/NoPadding",
                "com.bribeto.cryptox.LunaCipherRC5Cbc");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC5/CBC/PKCS5Padding",
                "com.bribeto.cryptox.LunaCipherRC5CbcPad");

        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.RC4",
                "com.bribeto.cryptox.LunaCipherRC4");

        // The cipher and key factory names match LunaPBEKey.MechTypeToAlgorithm, because
        // LunaCipherPBE looks the factory up by the key's algorithm name.
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.PBEWithMD5AndDES",
                "com.bribeto.cryptox.LunaCipherPBEWithMD5AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.PBEWithMD2AndDES",
                "com.bribeto.cryptox.LunaCipherPBEWithMD2AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("Cipher.PBEWithSHA1AndDESede",
                "com.bribeto.cryptox.LunaCipherPBEWithSHA1AndDESede");

        HASHTABLE_NON_FIPS_ALLOWED.put("SecretKeyFactory.PBEWithMD5AndDES",
                "com.bribeto.cryptox.LunaSecretKeyFactoryPBEWithMD5AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("SecretKeyFactory.PBEWithMD2AndDES",
                "com.bribeto.cryptox.LunaSecretKeyFactoryPBEWithMD2AndDES");
        HASHTABLE_NON_FIPS_ALLOWED.put("SecretKeyFactory.PBEWithSHA1AndDESede",
                "com.bribeto.cryptox.LunaSecretKeyFactoryPBEWithSHA1AndDESede");

        HASHTABLE_NON_FIPS_ALLOWED.put("Mac.HmacMD5",
                "com.bribeto.cryptox.LunaMacHmacMD5");


        // Only the larger table is registered here; LunaSlotManager swaps in the smaller one at
        // login on a FIPS slot. This call must stay after every put above.
        putAll(HASHTABLE_NON_FIPS_ALLOWED);

    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getInfo() {
        return INFO;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
