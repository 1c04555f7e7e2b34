/*
 * Runs Example.main with a token label, a PIN and a text while capturing standard output. It then
 * compares the printed line with the SHA-256 digest of the same UTF-8 text computed by the SUN
 * provider.
 */
package com.bribeto.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** Job 1: the example logs in to "alpha" and prints the SHA-256 of its text, computed on the HSM. */
class ExampleTest
{
    @Test
    void printsTheSha256OfItsText() throws Exception
    {
        String text = "digest me on the HSM";
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Example.main(new String[] { "alpha", "userpin1", text });
        } finally {
            // Putting the saved stream back in finally keeps later output on the console even when
            // main throws.
            System.setOut(out);
        }
        byte[] expected = MessageDigest.getInstance("SHA-256", "SUN").digest(text.getBytes(StandardCharsets.UTF_8));
        // trim drops the line break that println adds after the hex string.
        assertEquals(HexFormat.of().formatHex(expected), printed.toString(StandardCharsets.UTF_8).trim());
    }
}
