/*
 * Turns on javax.net.debug=all and captures standard output while a key manager is built. It
 * checks that the trace names each key alias on a line of its own and prints every certificate of
 * that alias's chain, but never names the trusted entry. The finally block restores System.out and
 * clears the property, so a failure leaks neither into other code.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

// runs in a JVM of its own (Surefire's reuseForks is off): the trace is set before KeyStoreKeyManager loads
class TraceTest
{
    @Test
    void loadingPrintsEveryAliasAndItsCertificates() throws Exception
    {
        System.setProperty("javax.net.debug", "all");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            KeyStoreKeyManagerTest.keyManager();
        }
        finally
        {
            System.setOut(out);
            System.clearProperty("javax.net.debug");
        }

        String trace = buffer.toString();
        KeyStore ks = KeyStoreKeyManagerTest.keyStore();
        for (String alias : KeyStoreKeyManagerTest.KEY_ALIASES)
        {
            // Matching whole lines requires the alias to stand alone on a line, not merely appear
            // inside other text.
            assertTrue(trace.lines().anyMatch(alias::equals), alias);
            for (Certificate cert : ks.getCertificateChain(alias))
            {
                // Each certificate's toString text must appear verbatim, so whole certificates are
                // printed.
                assertTrue(trace.contains(cert.toString()), alias);
            }
        }
        assertFalse(trace.lines().anyMatch("trusted"::equals));
    }
}
