package com.bribeto.example;

import com.bribeto.crypto.LunaJCAProvider;
import com.bribeto.crypto.LunaSlotManager;
import com.bribeto.cryptox.LunaJCEProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HexFormat;

/**
 * Registers both providers, logs in to a slot by its label and prints the SHA-256 digest of the
 * given text, computed on the HSM.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3) {
            System.err.println("usage: Example <token label> <PIN> <text>");
            System.exit(2);
        }
        Security.addProvider(new LunaJCAProvider());
        Security.addProvider(new LunaJCEProvider());

        LunaSlotManager.getInstance().login(args[0], args[1]);
        byte[] digest = MessageDigest.getInstance("SHA-256", "LunaJCAProvider")
                .digest(args[2].getBytes(StandardCharsets.UTF_8));
        System.out.println(HexFormat.of().formatHex(digest));
        LunaSlotManager.getInstance().logout();
    }
}
