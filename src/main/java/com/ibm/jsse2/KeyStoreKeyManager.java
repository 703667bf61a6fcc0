/*
 * Builds, at construction, an in-memory table from each usable keystore alias to its private key
 * and X.509 chain, then answers JSSE key-manager queries from that table. Direct lookups return
 * the stored key or a copy of the chain. Every alias-choosing and alias-listing method goes
 * through getMatchingAliases, which filters entries by key algorithm, optional signer algorithm,
 * SP800-131 or Suite B compliance, algorithm constraints and issuer names. For sockets and
 * engines, the constraints are built from the handshake session. Server alias choices with no
 * issuer list and no connection-specific constraints are cached per key type in a synchronized map
 * shared by the socket and engine paths.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.AlgorithmChecks;

final class KeyStoreKeyManager extends X509ExtendedKeyManager
{
    // First stage of the string constant decoding: a single character is XORed with 0x37.
    private static final char[] xorChars(String encodedChars)
    {
        // Arrays whose length is not one, including empty ones, are returned unchanged as the same
        // array object; only a one-element array is modified, in place.
        char[] chars = encodedChars.toCharArray();
        int length;

        do
        {
            length = chars.length;
            if (length != 1)
            {
                return chars;
            }
        }
        while (length == 0);

        chars[0] ^= 0x37;
        return chars;
    }

    // Second stage of the string constant decoding: each character is XORed with a rotating key.
    private static final String decodeString(char[] encodedChars)
    {
        // The key cycles through five values by index modulo 5, for example index 7 gives 7 % 5 =
        // 2 and key 78; the input array is overwritten in place.
        int i = 0;

        while (i < encodedChars.length)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 45;
                break;
            case 1:
                key = 54;
                break;
            case 2:
                key = 78;
                break;
            case 3:
                key = 124;
                break;
            default:
                key = 55;
                break;
            }

            encodedChars[i] = (char)(encodedChars[i] ^ key);
            i++;
        }

        // Interning makes equal results share one String instance.
        return new String(encodedChars).intern();
    }

    /**
     * Sixteen text fragments, filled once in the static block and read by index for debug output
     * and for the signature-name match in getMatchingAliases.
     */
    private static final String[] strings = new String[2 * 8];

    /**
     * May be null, so every use below checks it before printing.
     */
    private static final Debug debug;

    /**
     * Unmodifiable one-element set passed to each permits call, so constraints are checked for the
     * SIGNATURE primitive only.
     */
    private static final Set<CryptoPrimitive> signaturePrimitives;

    /**
     * Shared zero-length array, used both as the toArray type template and as the cached value
     * that records "no match" for a key type.
     */
    private static final String[] emptyAliases;

    static
    {
        int i = 0;
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        strings[i++] = decodeString(xorChars(""));
        debug = Debug.getInstance(decodeString(xorChars("")));
        signaturePrimitives = Collections.unmodifiableSet(EnumSet.of(CryptoPrimitive.SIGNATURE));
        emptyAliases = new String[0];
    }

    /**
     * Pairs one private key with its certificate chain, whose first element is the end-entity
     * certificate. The issuer set is derived from the chain lazily and kept once built.
     */
    private static class KeyEntry
    {

        PrivateKey privateKey;

        X509Certificate[] certificateChain;

        /**
         * Null until the first getIssuers call; afterwards it holds the issuer principal of every
         * certificate in the chain.
         */
        private Set issuers;

        KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain)
        {
            this.privateKey = privateKey;
            this.certificateChain = certificateChain;
        }

        /**
         * Synchronized so that concurrent first calls build the set only once; later calls return
         * the same set, which matches request issuers by X500Principal equality.
         */
        synchronized Set getIssuers()
        {
            if (issuers == null)
            {
                issuers = new HashSet();

                for (int i = 0; i < certificateChain.length; i++)
                {
                    X509Certificate currentCert = certificateChain[i];
                    X500Principal issuer = currentCert.getIssuerX500Principal();
                    issuers.add(issuer);
                }
            }

            return issuers;
        }
    }

    /**
     * Written only while the constructor runs; afterwards all methods only read it.
     */
    private Map entries = new HashMap();

    /**
     * Keyed by key type string with String[] values; synchronized because the choose-server
     * methods can run on several connections at once.
     */
    private Map serverAliasCache = Collections.synchronizedMap(new HashMap());

    /**
     * A null keystore leaves the table empty, so every lookup later returns null. An exception
     * from ks.getKey for any key entry propagates and aborts the whole construction.
     */
    KeyStoreKeyManager(KeyStore ks,
            char[] passphrase) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException
    {

        if (ks == null)
        {
            return;
        }

        for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();)
        {

            String alias = (String) aliases.nextElement();

            if (!ks.isKeyEntry(alias))
            {
                continue;
            }

            // Entries holding a non-private key, such as a secret key, are skipped by the next
            // check.
            Key key = ks.getKey(alias, passphrase);

            if (!(key instanceof PrivateKey))
            {
                continue;
            }

            Certificate[] certs = ks.getCertificateChain(alias);

            // sanity check of certs
            if ((certs == null) || (certs.length == 0)
                    || !(certs[0] instanceof X509Certificate))
            {
                continue;
            }

            // The later cast to X509Certificate[] needs the array's runtime type to match, not
            // just its first element, so a Certificate[] is copied element by element into a new
            // X509Certificate[].
            if (!(certs instanceof X509Certificate[]))
            {
                X509Certificate[] x509Certs = new X509Certificate[certs.length];

                System.arraycopy(certs, 0, x509Certs, 0, certs.length);

                certs = x509Certs;
            }

            KeyEntry keyEntry = new KeyEntry((PrivateKey) key,
                    (X509Certificate[]) certs);

            entries.put(alias, keyEntry);

            if ((debug != null) && Debug.isOn(strings[1]))
            {
                System.out.println(strings[3]);

                System.out.println(strings[0] + alias);

                for (int i = 0; i < certs.length; i++)
                {
                    System.out.println(strings[2] + i + strings[4] + certs[i]);
                }

                System.out.println(strings[3]);
            }
        }
    }

    /**
     * Returns a new array each time so callers cannot reorder or replace the stored chain; the
     * certificate objects themselves are shared.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        if (alias == null)
        {
            return null;
        }

        KeyEntry entry = (KeyEntry) entries.get(alias);

        if (entry == null)
        {
            return null;
        }

        return entry.certificateChain.clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        if (alias == null)
        {
            return null;
        }

        KeyEntry entry = (KeyEntry) entries.get(alias);

        if (entry == null)
        {
            return null;
        }

        return entry.privateKey;
    }

    /**
     * Key types are tried in the caller's order, and the first alias matching the earliest key
     * type wins; for example, with ["RSA", "EC"] an RSA match is returned even if an EC entry also
     * matches.
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
            Socket socket)
    {
        if (keyTypes == null)
        {
            return null;
        }

        for (int i = 0; i < keyTypes.length; i++)
        {
            String alias[] = getMatchingAliases(keyTypes[i], issuers,
                    getSocketConstraints(socket), getSocketSuiteLevel(socket));

            if ((alias != null) && (alias.length > 0))
            {
                return alias[0];
            }
        }

        return null;
    }

    /**
     * Same selection order as chooseClientAlias, with constraints taken from the engine's
     * handshake session instead of a socket.
     */
    @Override
    public String chooseEngineClientAlias(String keyTypes[], Principal issuers[],
            SSLEngine ssle)
    {
        if (keyTypes == null)
            return null;

        for (int i = 0; i < keyTypes.length; i++)
        {
            String[] alias = getMatchingAliases(keyTypes[i], issuers, getEngineConstraints(ssle),
                    getEngineSuiteLevel(ssle));

            if ((alias != null) && (alias.length > 0))
                return alias[0];
        }

        return null;
    }

    /**
     * Picks the first matching alias for one key type; only calls without issuers on a socket that
     * is not an SSLSocketImpl go through serverAliasCache.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket)
    {
        if (keyType == null)
        {
            return null;
        }

        String[] alias;

        // the cache is used only for the default case
        // (issuers == null || issuers.length == 0) on a connection without its own constraints
        if (((issuers != null) && (issuers.length != 0)) || (socket instanceof SSLSocketImpl))
        {
            alias = getMatchingAliases(keyType, issuers, getSocketConstraints(socket),
                    getSocketSuiteLevel(socket));
        }
        else
        {
            alias = (String[]) serverAliasCache.get(keyType);

            // A cached empty array is treated like a miss, so key types with no match are searched
            // again on every call.
            if ((alias == null) || (alias.length == 0))
            {
                alias = getMatchingAliases(keyType, issuers, getSocketConstraints(socket),
                        getSocketSuiteLevel(socket));

                // getMatchingAliases returns null rather than an empty array when nothing matches,
                // so the shared empty array is stored instead.
                if (alias == null)
                {
                    alias = emptyAliases;
                }

                serverAliasCache.put(keyType, alias);
            }
        }

        if ((alias != null) && (alias.length > 0))
        {
            return alias[0];
        }

        return null;
    }

    /**
     * Same rules as chooseServerAlias, except that the cache is used only when ssle is null and no
     * issuers are given.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine ssle)
    {
        if (keyType == null)
            return null;

        String[] alias;

        // the cache is used only for the default case
        // (issuers == null || issuers.length == 0) on a connection without its own constraints
        if (((issuers != null) && (issuers.length != 0)) || (ssle != null))
        {
            alias = getMatchingAliases(keyType, issuers, getEngineConstraints(ssle),
                    getEngineSuiteLevel(ssle));
        }
        else
        {
            alias = (String[]) serverAliasCache.get(keyType);

            if ((alias == null) || (alias.length == 0))
            {
                alias = getMatchingAliases(keyType, issuers, getEngineConstraints(ssle),
                        getEngineSuiteLevel(ssle));

                if (alias == null)
                {
                    alias = emptyAliases;
                }

                serverAliasCache.put(keyType, alias);
            }
        }

        if ((alias != null) && (alias.length > 0))
            return alias[0];

        return null;
    }

    /**
     * Passes null constraints, so the per-certificate signature check and the EC curve check are
     * skipped; the SP800-131 and Suite B compliance checks still run.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {

        return getMatchingAliases(keyType, issuers, null, -1);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {

        return getMatchingAliases(keyType, issuers, null, -1);
    }

    /**
     * Returns the aliases of all entries whose first certificate's public key algorithm equals the
     * key type and that pass every enabled check, in HashMap iteration order, or null when none
     * match or keyType is null.
     */
    private String[] getMatchingAliases(String keyType, Principal[] issuers, AlgorithmConstraints matchConstraints,
            int suiteLevel)
    {
        if (keyType == null)
        {
            return null;
        }

        // A null issuer list is treated as empty, which later means no issuer filter.
        if (issuers == null)
        {
            issuers = new X500Principal[0];
        }

        // Principals that are not X500Principal are converted by name so that they can be compared
        // with the issuer sets built in KeyEntry.
        if (!(issuers instanceof X500Principal[]))
        {
            issuers = toX500Principals(issuers);
        }

        // keyType may also have a signature algorithm appended
        String keyTypeName = keyType;
        String keySigName = null;
        int separator;
        // Only the first underscore splits the value; for example "EC_RSA" gives key type "EC" and
        // signer name "RSA".
        if (keyTypeName.contains("_"))
        {
            separator = keyTypeName.indexOf("_");
            keySigName = keyTypeName.substring(separator + 1);
            keyTypeName = keyTypeName.substring(0, separator);
        }

        List aliases = new ArrayList();

        for (Iterator entryIterator = entries.entrySet().iterator(); entryIterator
                .hasNext();)
        {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            String alias = (String) entry.getKey();

            KeyEntry keyEntry = (KeyEntry) entry.getValue();
            X509Certificate[] certs = keyEntry.certificateChain;

            if (!keyTypeName.equals(certs[0].getPublicKey().getAlgorithm()))
            {
                continue;
            }
            // Check any signature algorithm constraints.
            if (keySigName != null)
            {
                // With an issuer certificate present, the signer's public key algorithm must equal
                // the signer name; a single self-contained certificate is instead matched by its
                // upper-cased signature algorithm name containing strings[8] followed by the
                // upper-cased signer name.
                if (certs.length > 1)
                {
                    if (!keySigName.equals(certs[1].getPublicKey()
                            .getAlgorithm()))
                        continue;
                }
                else
                {
                    if (!certs[0].getSigAlgName().toUpperCase(Locale.ENGLISH).
                            contains(strings[8] + keySigName.toUpperCase(Locale.ENGLISH)))
                        continue;
                }
            }

            // Check SP800-131 constraints.
            if (CryptoMode.getSP800Mode() == 1)
            {
                if (!AlgorithmChecks.isCompliant(certs,
                        AlgorithmChecks.Standard.SP800_131,
                        matchConstraints))
                {
                    if ((debug != null) && Debug.isOn(strings[1]))
                    {
                        debug.println(strings[5] +
                                alias + strings[13] + strings[10]);
                    }
                    continue;
                }
            }
            else if (CryptoMode.getSuiteBMode() != 0)
            {
                // Mode 1 accepts chains that comply with either the 128 or the 192 standard, mode
                // 2 only the 192 standard; any other non-zero mode falls through the switch
                // without a compliance check here.
                switch (CryptoMode.getSuiteBMode())
                {
                    case 1: // 128
                        if (!(AlgorithmChecks.isCompliant(certs,
                                AlgorithmChecks.Standard.SUITEB_128,
                                matchConstraints) ||
                                AlgorithmChecks.isCompliant(certs,
                                        AlgorithmChecks.Standard.SUITEB_192,
                                        matchConstraints)))
                        {
                            if ((debug != null) && Debug.isOn(strings[1]))
                            {
                                debug.println(strings[5] +
                                        alias + strings[13] + strings[6]);
                            }
                            continue;
                        }
                        break;

                    case 2: // 192
                        if (!AlgorithmChecks.isCompliant(certs,
                                AlgorithmChecks.Standard.SUITEB_192,
                                matchConstraints))
                        {
                            if ((debug != null) && Debug.isOn(strings[1]))
                            {
                                debug.println(strings[5] +
                                        alias + strings[13] + strings[14]);
                            }
                            continue;
                        }
                        break;
                }
            }

            // Check the signature algorithm of each certificate in the chain.
            boolean passed = true;
            for (X509Certificate cert : certs)
            {
                String algorithm = cert.getSigAlgName();
                // With null constraints every chain passes this loop; otherwise the first
                // certificate whose signature algorithm is not permitted stops the loop and
                // rejects the alias.
                if (matchConstraints != null)
                {
                    if (!matchConstraints.permits(signaturePrimitives,
                            algorithm, null))
                        passed = false;
                }
                if (!passed)
                    break;
            }
            if (!passed)
            {
                if ((debug != null) && Debug.isOn(strings[1]))
                {
                    debug.println(strings[5] +
                            alias + strings[11] + strings[7]);
                }
                continue;
            }

            // In Suite B mode also check the EC curve.
            if (CryptoMode.getSuiteBMode() != 0)
            {
                PublicKey publicKey = certs[0].getPublicKey();
                if (publicKey instanceof ECPublicKey)
                {
                    ECPublicKey ecKey =
                            (ECPublicKey) publicKey;
                    ECParameterSpec ecSpec = ecKey.getParams();
                    // Curve ids 23 and 24, as returned by CurveIds.getCurveId, are checked against
                    // the constraints under the names strings[15] and strings[12]; other curves
                    // and non-EC keys pass this step.
                    int id = CurveIds.getCurveId(ecSpec);

                    if ((id == 23) && (matchConstraints != null))
                    {
                        if (!matchConstraints.permits(signaturePrimitives,
                                strings[15], null))
                        {
                            continue;
                        }
                    }

                    if ((id == 24) && (matchConstraints != null))
                    {
                        if (!matchConstraints.permits(signaturePrimitives,
                                strings[12], null))
                        {
                            continue;
                        }
                    }
                }
            }

            // no issuers constraint specified
            if (issuers.length == 0)
            {
                // With no issuers requested, any entry that survived the checks above is accepted.
                aliases.add(alias);

                if ((debug != null) && Debug.isOn(strings[1]))
                {
                    System.out.println(strings[9] + alias);
                }

                continue;
            }

            // An entry is accepted when any requested issuer appears among the issuers of any
            // certificate in its chain, not only the end-entity one; the break adds each alias at
            // most once.
            Set keyIssuers = keyEntry.getIssuers();

            for (int i = 0; i < issuers.length; i++)
            {
                if (keyIssuers.contains(issuers[i]))
                {
                    aliases.add(alias);

                    if ((debug != null) && Debug.isOn(strings[1]))
                    {
                        System.out.println(strings[9] + alias);
                    }
                    break;
                }
            }
        }

        String[] aliasArray = (String[]) aliases.toArray(emptyAliases);

        // An empty result becomes null, which the choose methods treat the same way as no match.
        return (aliasArray.length == 0) ? null : aliasArray;
    }

    /**
     * Keeps X500Principal entries as they are and converts the others by name; a name that the
     * X500Principal constructor rejects is dropped, so the result can be shorter than the input.
     */
    private static X500Principal[] toX500Principals(Principal[] prins)
    {
        List principals = new ArrayList(prins.length);

        for (int i = 0; i < prins.length; i++)
        {
            Principal prin = prins[i];

            if (prin instanceof X500Principal)
            {
                principals.add(prin);
            }
            else
            {
                try
                {
                    principals.add(new X500Principal(prin.getName()));
                }
                catch (IllegalArgumentException e)
                {
                    // ignore
                }
            }
        }

        return (X500Principal[]) principals
                .toArray(new X500Principal[principals.size()]);
    }

    /**
     * Only a connected SSLSocketImpl yields connection-specific constraints; every other case gets
     * constraints built with a null socket.
     */
    private AlgorithmConstraints getSocketConstraints(Socket socket)
    {
        if (socket != null && socket.isConnected() && socket instanceof SSLSocketImpl)
        {
            SSLSocketImpl sslSocket = (SSLSocketImpl) socket;
            SSLSession s = sslSocket.getHandshakeSession();
            // Peer signature algorithms are read only from a TLS 1.2 or later handshake session
            // that is an SSLSessionImpl; a null session takes the branch without peer algorithms.
            if ((s != null) && ProtocolVersion.valueOf(s.getProtocol()).version >=
                    ProtocolVersion.TLS12.version)
            {
                String[] peerSigAlgs = null;
                if (s instanceof SSLSessionImpl)
                    peerSigAlgs = ((SSLSessionImpl) s).getPeerSupportedSignatureAlgorithms();
                return new SocketAlgorithmConstraints(sslSocket,
                        peerSigAlgs, true);
            }
            else
            {
                // No peer signature algorithms available.
                return new SocketAlgorithmConstraints(sslSocket, true);
            }
        }
        return new SocketAlgorithmConstraints((SSLSocket) null, true);
    }

    private AlgorithmConstraints getEngineConstraints(SSLEngine ssle)
    {
        if (ssle != null && ssle instanceof SSLEngineImpl)
        {
            SSLEngineImpl sslEngine = (SSLEngineImpl) ssle;
            SSLSession s = sslEngine.getHandshakeSession();
            if ((s != null) && ProtocolVersion.valueOf(s.getProtocol()).version >=
                    ProtocolVersion.TLS12.version)
            {
                String[] peerSigAlgs = null;
                if (s instanceof SSLSessionImpl)
                    peerSigAlgs = ((SSLSessionImpl) s).getPeerSupportedSignatureAlgorithms();
                return new SocketAlgorithmConstraints(ssle,
                        peerSigAlgs, true);
            }
            else
            {
                // No peer signature algorithms available.
                return new SocketAlgorithmConstraints(sslEngine, true);
            }
        }
        // Reached for a null engine or one that is not an SSLEngineImpl; that engine, possibly
        // null, is passed on unchanged.
        return new SocketAlgorithmConstraints(ssle, true);
    }

    /**
     * Returns -1 unless Suite B mode is on and the socket is a connected SSLSocketImpl, in which
     * case the level comes from the socket's security level object, which must be named or
     * numbered.
     */
    private int getSocketSuiteLevel(Socket socket)
    {
        int suiteLevel = -1;
        if (CryptoMode.getSuiteBMode() != 0)
        {
            if (socket != null && socket.isConnected() && socket instanceof SSLSocketImpl)
            {
                SSLSocketImpl impl = (SSLSocketImpl) socket;
                SecurityLevel level = impl.securityLevel;
                if (level instanceof SecurityLevelNamed)
                {
                    suiteLevel = ((SecurityLevelNamed) level).suiteLevel;
                }
                else
                {
                    suiteLevel = ((SecurityLevelNumbered) level).suiteLevel;
                }
            }
        }
        return suiteLevel;
    }

    /**
     * Mirrors getSocketSuiteLevel for engines; no connection check applies because an engine has
     * no connected state.
     */
    private int getEngineSuiteLevel(SSLEngine ssle)
    {
        int suiteLevel = -1;
        if (CryptoMode.getSuiteBMode() != 0)
        {
            if (ssle != null && ssle instanceof SSLEngineImpl)
            {
                SSLEngineImpl impl = (SSLEngineImpl) ssle;
                SecurityLevel level = impl.securityLevel;
                if (level instanceof SecurityLevelNamed)
                {
                    suiteLevel = ((SecurityLevelNamed) level).suiteLevel;
                }
                else
                {
                    suiteLevel = ((SecurityLevelNumbered) level).suiteLevel;
                }
            }
        }
        return suiteLevel;
    }
}
