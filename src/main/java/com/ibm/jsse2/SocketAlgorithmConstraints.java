/*
 * Decides whether a signature algorithm may be used on one connection by applying up to three
 * tests in order. The first is the peer's supported-algorithm list, the second the constraints set
 * in the socket's or engine's SSLParameters, and the third, when asked, the
 * jdk.certpath.disabledAlgorithms security property. The public constructors read the constraints
 * once, at construction, and a null socket or engine means there are none. permits bridges this
 * package's CryptoPrimitive to java.security.CryptoPrimitive by enum name.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.security.AlgorithmParameters;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class SocketAlgorithmConstraints implements AlgorithmConstraints
{
    // the constraints of the socket's or engine's SSLParameters, or null
    private final java.security.AlgorithmConstraints userConstraints;

    // the peer's supported signature algorithms, or null
    private final String[] supportedAlgorithms;

    /**
     * When true, permits also rejects algorithms that jdk.certpath.disabledAlgorithms lists
     * without conditions.
     */
    private final boolean checkDisabled;

    SocketAlgorithmConstraints(SSLSocket socket, boolean checkDisabled)
    {
        this(socket, null, checkDisabled);
    }

    SocketAlgorithmConstraints(SSLSocket socket, String[] supportedAlgorithms, boolean checkDisabled)
    {
        // The constraints are taken from the parameters in effect now, so a later setSSLParameters
        // on the socket does not reach this object.
        this((socket == null) ? null : socket.getSSLParameters().getAlgorithmConstraints(),
                supportedAlgorithms, checkDisabled);
    }

    SocketAlgorithmConstraints(SSLEngine engine, boolean checkDisabled)
    {
        this(engine, null, checkDisabled);
    }

    SocketAlgorithmConstraints(SSLEngine engine, String[] supportedAlgorithms, boolean checkDisabled)
    {
        this((engine == null) ? null : engine.getSSLParameters().getAlgorithmConstraints(),
                supportedAlgorithms, checkDisabled);
    }

    private SocketAlgorithmConstraints(java.security.AlgorithmConstraints userConstraints,
            String[] supportedAlgorithms, boolean checkDisabled)
    {
        this.userConstraints = userConstraints;
        this.supportedAlgorithms = supportedAlgorithms;
        this.checkDisabled = checkDisabled;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters)
    {
        // A null list skips this test and an empty list refuses everything; matching ignores case,
        // so a list holding sha256withecdsa admits SHA256withECDSA but not SHA256withRSA.
        if ((supportedAlgorithms != null) && !contains(supportedAlgorithms, algorithm))
        {
            return false;
        }

        // the JDK's constraints refuse an empty name with an exception
        if ((userConstraints != null) && !algorithm.isEmpty())
        {
            Set<java.security.CryptoPrimitive> jdkPrimitives = new HashSet<>();
            for (CryptoPrimitive primitive : primitives)
            {
                // valueOf maps by name, so each constant of this package's CryptoPrimitive needs a
                // java.security constant of the same name, or this throws
                // IllegalArgumentException.
                jdkPrimitives.add(java.security.CryptoPrimitive.valueOf(primitive.name()));
            }

            if (!userConstraints.permits(jdkPrimitives, algorithm, parameters))
            {
                return false;
            }
        }

        // The disabled-name test runs last and only when checkDisabled is set; an algorithm that
        // passes every applicable test yields true.
        return !checkDisabled || !isDisabled(algorithm);
    }

    // the algorithm, or a part of it (MD5 in MD5withRSA), is disabled outright
    private static boolean isDisabled(String algorithm)
    {
        // The property is read on every call, so a change to it applies to objects that already
        // exist.
        String property = Security.getProperty("jdk.certpath.disabledAlgorithms");

        if (property == null)
        {
            return false;
        }

        // Splits compound names on "with" or "and" in any case: SHA256withRSA gives SHA256 and
        // RSA, and SHA256withRSAandMGF1 gives SHA256, RSA and MGF1.
        String[] parts = algorithm.split("(?i)with|and");
        for (String entry : property.split(","))
        {
            String name = entry.trim();

            // entries with conditions, such as "RSA keySize < 1024", are left out
            if (!name.contains(" ") && (name.equalsIgnoreCase(algorithm) || contains(parts, name)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A case-insensitive membership test used both for the peer list and for the split name parts.
     */
    private static boolean contains(String[] names, String name)
    {
        for (String candidate : names)
        {
            if (candidate.equalsIgnoreCase(name))
            {
                return true;
            }
        }

        return false;
    }
}
