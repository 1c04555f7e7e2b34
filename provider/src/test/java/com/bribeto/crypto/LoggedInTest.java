package com.bribeto.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.BeforeAll;

import com.bribeto.cryptox.LunaJCEProvider;

/**
 * What an application does before it asks for services: registers both providers and logs in
 * to the stand-in's slot "alpha" as crypto officer.
 */
abstract class LoggedInTest
{
    static final String JCA = "LunaJCAProvider";
    static final String JCE = "LunaJCEProvider";

    @BeforeAll
    static void registerAndLogIn()
    {
        if (Security.getProvider(JCA) == null)
            Security.addProvider(new LunaJCAProvider());
        if (Security.getProvider(JCE) == null)
            Security.addProvider(new LunaJCEProvider());
        LunaSlotManager.getInstance().login("alpha", "userpin1");
    }

    /** The provider gives the alias the same class as the name. */
    static void assertAlias(String provider, String type, String alias, String name)
    {
        Provider p = Security.getProvider(provider);
        assertEquals(p.getService(type, name).getClassName(), p.getService(type, alias).getClassName(), alias);
    }
}
