/*
 * Exercises KeyStoreKeyManager through the SecurityProvider factory against the keystore.p12 test
 * resource. It also exports the password, alias list, keyStore, keyManager and sorted to the other
 * tests in the package. The tests cover key and chain lookup, alias listing by key type and
 * issuer, alias choice in a real loopback TLS handshake, and the factory's refusals. Every
 * keyManager call builds a new factory and manager from a freshly loaded store, so no state
 * carries over between calls.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class KeyStoreKeyManagerTest
{
    /**
     * Opens the store and also recovers its private keys.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Aliases of the key entries; the store also has an entry named trusted, which the tests
     * expect the manager to ignore.
     */
    static final List<String> KEY_ALIASES = List.of("rsa", "rsa1024", "ec256", "ec384", "md5", "ecbyrsa");

    static KeyStore keyStore() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = KeyStoreKeyManagerTest.class.getResourceAsStream("/keystore.p12"))
        {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    static X509ExtendedKeyManager keyManager() throws Exception
    {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", new SecurityProvider());
        factory.init(keyStore(), PASSWORD);
        // The cast requires the manager to be an X509ExtendedKeyManager, which the
        // chooseEngineServerAlias tests rely on.
        return (X509ExtendedKeyManager) factory.getKeyManagers()[0];
    }

    /**
     * Sorts in place and passes null through, so expected arrays can be written in alphabetical
     * order.
     */
    static String[] sorted(String[] aliases)
    {
        if (aliases != null)
        {
            Arrays.sort(aliases);
        }
        return aliases;
    }

    @Test
    void loadsTheKeyEntriesWithTheirKeyAndChain() throws Exception
    {
        KeyStore ks = keyStore();
        X509ExtendedKeyManager km = keyManager();

        for (String alias : KEY_ALIASES)
        {
            // For each alias, the key and chain must equal what the store itself returns.
            assertEquals(ks.getKey(alias, PASSWORD), km.getPrivateKey(alias));
            assertArrayEquals(ks.getCertificateChain(alias), km.getCertificateChain(alias));
        }
        // The ecbyrsa entry carries its issuer's certificate as well, giving a chain of two.
        assertEquals(2, km.getCertificateChain("ecbyrsa").length);
        assertNull(km.getPrivateKey("trusted"));
        assertNull(km.getCertificateChain("trusted"));
        // The trusted entry, a null alias and an unknown alias must all give null rather than
        // throw.
        assertNull(km.getPrivateKey(null));
        assertNull(km.getCertificateChain("unknown"));

        // Writing into a returned chain must not change later results, so each call has to return
        // a fresh array.
        km.getCertificateChain("rsa")[0] = null;
        assertEquals(ks.getCertificate("rsa"), km.getCertificateChain("rsa")[0]);
    }

    @Test
    void listsAliasesByKeyTypeAndIssuers() throws Exception
    {
        X509ExtendedKeyManager km = keyManager();

        // A plain key type matches on the key alone: RSA yields all three RSA aliases.
        assertArrayEquals(new String[] { "md5", "rsa", "rsa1024" }, sorted(km.getServerAliases("RSA", null)));
        assertArrayEquals(new String[] { "ec256", "ec384", "ecbyrsa" }, sorted(km.getClientAliases("EC", null)));
        // A suffix after the underscore narrows by signer: EC_RSA yields only ecbyrsa, and EC_EC
        // yields the other two EC aliases.
        assertArrayEquals(new String[] { "ecbyrsa" }, km.getServerAliases("EC_RSA", null));
        assertArrayEquals(new String[] { "ec256", "ec384" }, sorted(km.getServerAliases("EC_EC", null)));

        Principal[] rsaIssuer = { new X500Principal("CN=rsa") };
        // Issuer filtering: an X500Principal for CN=rsa with key type RSA leaves only rsa.
        assertArrayEquals(new String[] { "rsa" }, km.getServerAliases("RSA", rsaIssuer));
        Principal[] plainRsaIssuer = { () -> "CN=rsa" };
        // A Principal that is not an X500Principal is matched through its name string, and with EC
        // it finds ecbyrsa, which is issued by CN=rsa.
        assertArrayEquals(new String[] { "ecbyrsa" }, km.getClientAliases("EC", plainRsaIssuer));

        // A key type with no matching entry gives null, not an empty array.
        assertNull(km.getServerAliases("DSA", null));
    }

    @Test
    void choosesTheAliasesOfATlsHandshake() throws Exception
    {
        // The server gets its own fresh manager while the client uses km, so the check below
        // proves equal chains across instances.
        X509ExtendedKeyManager km = keyManager();
        try (SSLServerSocket server = (SSLServerSocket) context(keyManager()).getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Client authentication is required so that the client's manager must choose an alias
            // too.
            server.setNeedClientAuth(true);
            CompletableFuture<Void> accepted = CompletableFuture.runAsync(() ->
            {
                try (SSLSocket socket = (SSLSocket) server.accept())
                {
                    socket.startHandshake();
                    // Blocks until the client closes, keeping the server end open through the
                    // client's handshake.
                    socket.getInputStream().read();
                }
                catch (Exception e)
                {
                    // The wrapped exception makes accepted.get() throw and fail the test.
                    throw new IllegalStateException(e);
                }
            });

            try (SSLSocket client = (SSLSocket) context(km).getSocketFactory()
                    .createSocket(server.getInetAddress(), server.getLocalPort()))
            {
                client.startHandshake();
                // Each presented chain must equal the chain the manager returns for some key
                // alias.
                assertTrue(handsOut(km, client.getSession().getLocalCertificates()));
                assertTrue(handsOut(km, client.getSession().getPeerCertificates()));
            }
            // Waiting here, after the client has closed, surfaces any server-side exception.
            accepted.get();
        }
    }

    private static SSLContext context(X509ExtendedKeyManager km) throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same test store that supplies the keys.
        tmf.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new X509ExtendedKeyManager[] { km }, tmf.getTrustManagers(), null);
        return context;
    }

    private static boolean handsOut(X509ExtendedKeyManager km, Certificate[] chain)
    {
        // Arrays.equals compares element by element, so a copied chain array still matches.
        return KEY_ALIASES.stream().anyMatch(alias -> Arrays.equals(km.getCertificateChain(alias), chain));
    }

    @Test
    void theFactoryRefusesParametersAndHandsOutNothingBeforeInit() throws Exception
    {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", new SecurityProvider());

        // Managers cannot be taken before init, and ManagerFactoryParameters of any kind are
        // refused.
        assertThrows(IllegalStateException.class, factory::getKeyManagers);
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> factory.init(new ManagerFactoryParameters() {}));
    }
}
