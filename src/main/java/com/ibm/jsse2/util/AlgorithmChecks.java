/*
 * Tests a certificate chain against one of three strength profiles, SP 800-131 or Suite B at 128
 * or 192 bits, plus optional algorithm constraints. The public isCompliant walks the chain and
 * checks each certificate's signature algorithm against the constraints. It then checks the
 * certificate's public key and signature algorithm against the standard's rules, and the first
 * failure ends the walk. The Suite B rules identify curves through CurveIds.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.CurveIds;
import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.CryptoPrimitive;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.EnumSet;
import java.util.Locale;

import javax.crypto.interfaces.DHKey;

public final class AlgorithmChecks
{
    public enum Standard
    {
        SP800_131, SUITEB_128, SUITEB_192
    }

    // every certificate of the chain must meet the standard and the constraints
    public static boolean isCompliant(X509Certificate[] chain, Standard standard,
            AlgorithmConstraints constraints)
    {
        for (X509Certificate cert : chain)
        {
            String sigAlg = cert.getSigAlgName();

            // The constraints are asked about the signature only, with no parameters; null
            // constraints skip this test.
            if ((constraints != null)
                    && !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), sigAlg, null))
            {
                return false;
            }

            // Upper-casing with an English locale gives fixed names whatever the default locale
            // is, e.g. SHA256withECDSA becomes SHA256WITHECDSA.
            if (!isCompliant(cert.getPublicKey(), sigAlg.toUpperCase(Locale.ENGLISH), standard))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * The key is the certificate's own public key, while sigAlg is the algorithm its issuer signed
     * it with, so each certificate is judged on both.
     */
    private static boolean isCompliant(PublicKey key, String sigAlg, Standard standard)
    {
        switch (standard)
        {
        case SP800_131:
            // Prefix tests reject MD2-, MD5- and SHA-1-based signatures such as SHA1WITHRSA, while
            // SHA256WITHRSA passes on to the key checks.
            if (sigAlg.startsWith("MD2") || sigAlg.startsWith("MD5") || sigAlg.startsWith("SHA1"))
            {
                return false;
            }
            if (key instanceof RSAKey)
            {
                return ((RSAKey) key).getModulus().bitLength() >= 2048;
            }
            if (key instanceof DSAKey)
            {
                return ((DSAKey) key).getParams().getP().bitLength() >= 2048;
            }
            if (key instanceof DHKey)
            {
                return ((DHKey) key).getParams().getP().bitLength() >= 2048;
            }
            // Only EC keys remain here, and their field must be at least 224 bits, so a 256-bit
            // curve passes; any other key type fails.
            return (key instanceof ECKey)
                    && (((ECKey) key).getParams().getCurve().getField().getFieldSize() >= 224);

        case SUITEB_128:
            // Example: a key on secp521r1 gives curve id 25 and fails here even when signed with
            // SHA384WITHECDSA.
            return (key instanceof ECKey)
                    && ((curveId(key) == 23) || (curveId(key) == 24))
                    && (sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"));

        default:
            // default covers SUITEB_192: only a secp384r1 key (id 24) with a SHA384WITHECDSA
            // signature passes.
            return (key instanceof ECKey) && (curveId(key) == 24) && sigAlg.equals("SHA384WITHECDSA");
        }
    }

    private static int curveId(PublicKey key)
    {
        // Callers test instanceof ECKey first, so the cast holds; an unnamed curve gives -1, which
        // matches no id checked above.
        return CurveIds.getCurveId(((ECKey) key).getParams());
    }
}
