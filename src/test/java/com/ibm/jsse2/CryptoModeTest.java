/*
 * Checks that the sp800-131 and suiteb system properties narrow the aliases the key manager
 * offers, using the key store and helpers of KeyStoreKeyManagerTest. Each test sets its property
 * and only then calls keyManager(). restoreProperties clears both properties after every test so
 * that later tests run in the default mode.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.KeyStoreKeyManagerTest.keyManager;
import static com.ibm.jsse2.KeyStoreKeyManagerTest.sorted;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CryptoModeTest
{
    @AfterEach
    void restoreProperties()
    {
        System.clearProperty("com.ibm.jsse2.sp800-131");
        System.clearProperty("com.ibm.jsse2.suiteb");
    }

    @Test
    void sp800StrictOffersOnlyStrongKeysAndSignatures() throws Exception
    {
        System.setProperty("com.ibm.jsse2.sp800-131", "strict");

        assertArrayEquals(new String[] { "rsa" }, keyManager().getServerAliases("RSA", null));
        // sorted makes the comparison independent of the order in which the manager returns
        // aliases.
        assertArrayEquals(new String[] { "ec256", "ec384", "ecbyrsa" }, sorted(keyManager().getServerAliases("EC", null)));
    }

    @Test
    void suiteBOffersOnlyItsCurvesAndSignatures() throws Exception
    {
        System.setProperty("com.ibm.jsse2.suiteb", "128");
        assertArrayEquals(new String[] { "ec256", "ec384" }, sorted(keyManager().getServerAliases("EC", null)));
        // Suite B offers no RSA alias, and the result is null rather than an empty array.
        assertNull(keyManager().getServerAliases("RSA", null));

        System.setProperty("com.ibm.jsse2.suiteb", "192");
        // Switching to 192 on a fresh manager narrows the EC aliases to ec384 alone.
        assertArrayEquals(new String[] { "ec384" }, keyManager().getServerAliases("EC", null));
    }

    @Test
    void suiteBReadsTheSocketsSecurityLevel() throws Exception
    {
        System.setProperty("com.ibm.jsse2.suiteb", "128");
        SSLSession session = new SSLSessionImpl("TLSv1.1", null);

        // Both SecurityLevel kinds built with 128 must lead to a Suite B 128 alias; the session
        // carries no peer signature list.
        for (SecurityLevel level : new SecurityLevel[] { new SecurityLevelNamed(128), new SecurityLevelNumbered(128) })
        {
            String alias = keyManager().chooseServerAlias("EC", null, new SSLSocketImpl(session, level));
            // The chosen alias is passed as the failure message, so a wrong choice is visible.
            assertTrue(List.of("ec256", "ec384").contains(alias), alias);
        }
    }
}
