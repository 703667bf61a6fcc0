/*
 * Checks how the key manager's choose-alias methods limit signature algorithms per connection. The
 * cases are the peer's list in a TLS 1.2 session, its absence before TLS 1.2, the platform's
 * disabled algorithms, and constraints set on an engine. The socket and engine passed in hold an
 * SSLSessionImpl that carries only a protocol and a peer list, so no handshake takes place, except
 * in the last test, which uses a platform engine.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.KeyStoreKeyManagerTest.keyManager;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Principal;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class SocketAlgorithmConstraintsTest
{
    @Test
    void aTls12PeerPermitsOnlyItsSignatureAlgorithms() throws Exception
    {
        // The list holds only lower-case sha256withecdsa, so a match also shows that names are
        // compared ignoring case.
        SSLSession session = new SSLSessionImpl("TLSv1.2", new String[] { "sha256withecdsa" });

        // Of all the aliases, only ec256 passes; RSA finds nothing and gives null, for sockets and
        // engines alike.
        assertEquals("ec256", keyManager().chooseServerAlias("EC", null, new SSLSocketImpl(session, null)));
        assertNull(keyManager().chooseServerAlias("RSA", null, new SSLSocketImpl(session, null)));
        assertEquals("ec256", keyManager().chooseEngineServerAlias("EC", null, new SSLEngineImpl(session, null)));
        assertNull(keyManager().chooseEngineServerAlias("RSA", null, new SSLEngineImpl(session, null)));

        // a choice made without the peer's list is not reused for a connection that has one
        X509ExtendedKeyManager km = keyManager();
        // With a null socket there is no peer list, so an RSA alias is found; the following call
        // on the same km must still apply the session's list.
        assertNotNull(km.chooseServerAlias("RSA", null, null));
        assertNull(km.chooseServerAlias("RSA", null, new SSLSocketImpl(session, null)));
        assertNotNull(km.chooseEngineServerAlias("RSA", null, null));
        assertNull(km.chooseEngineServerAlias("RSA", null, new SSLEngineImpl(session, null)));
    }

    @Test
    void beforeTls12NoPeerListApplies() throws Exception
    {
        // This list would exclude every RSA signature, but with TLSv1.1 the manager must ignore
        // it.
        SSLSession session = new SSLSessionImpl("TLSv1.1", new String[] { "SHA256withECDSA" });

        String alias = keyManager().chooseServerAlias("RSA", null, new SSLSocketImpl(session, null));
        assertNotNull(alias);
        // md5 stays excluded even without a peer list, as the disabled-algorithms test below
        // shows.
        assertNotEquals("md5", alias);
    }

    @Test
    void disabledAlgorithmsAreNeverChosen() throws Exception
    {
        Principal[] md5Issuer = { new X500Principal("CN=md5") };

        // Listing still reports md5 for issuer CN=md5, while choosing applies the
        // disabled-algorithm check and finds nothing.
        assertArrayEquals(new String[] { "md5" }, keyManager().getServerAliases("RSA", md5Issuer));
        assertNull(keyManager().chooseServerAlias("RSA", md5Issuer, null));
    }

    @Test
    void theEnginesOwnConstraintsApply() throws Exception
    {
        // An engine from the default SSLContext is used because its SSLParameters accept custom
        // constraints.
        SSLEngine engine = SSLContext.getDefault().createSSLEngine();
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setAlgorithmConstraints(new AlgorithmConstraints()
        {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters params)
            {
                // Refuses only SHA256withRSA, in any case; the key-only overload allows
                // everything, and the four-argument overload defers here.
                return !algorithm.equalsIgnoreCase("SHA256withRSA");
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key)
            {
                return true;
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters params)
            {
                return permits(primitives, algorithm, params);
            }
        });
        // getSSLParameters returned a separate object, so the change takes effect only when set
        // back on the engine.
        engine.setSSLParameters(parameters);

        Principal[] rsaIssuer = { new X500Principal("CN=rsa") };
        // CN=rsa narrows the search to rsa, whose chain these constraints refuse, so no alias is
        // left.
        assertNull(keyManager().chooseEngineServerAlias("RSA", rsaIssuer, engine));
    }
}
