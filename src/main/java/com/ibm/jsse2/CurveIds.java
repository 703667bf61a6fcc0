/*
 * Maps EC domain parameters back to the TLS named-curve id of secp256r1, secp384r1 or secp521r1,
 * or to -1. The static block asks the platform's EC AlgorithmParameters for each curve's full
 * parameters once, at class load. getCurveId then compares a given spec against these field by
 * field.
 */
package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public final class CurveIds
{
    // the named curves 23, 24 and 25 of TLS, in order
    private static final String[] curveNames = { "secp256r1", "secp384r1", "secp521r1" };

    /**
     * Filled in the same order as curveNames, so index i stands for curve id 23 + i.
     */
    private static final ECParameterSpec[] curveSpecs = new ECParameterSpec[curveNames.length];

    static
    {
        try
        {
            for (int i = 0; i < curveNames.length; i++)
            {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(new ECGenParameterSpec(curveNames[i]));
                curveSpecs[i] = parameters.getParameterSpec(ECParameterSpec.class);
            }
        }
        catch (GeneralSecurityException e)
        {
            // If the platform lacks one of these curves, the class fails to initialize rather than
            // getCurveId returning -1.
            throw new IllegalStateException(e);
        }
    }

    // the TLS named curve id of the parameters, or -1
    public static int getCurveId(ECParameterSpec spec)
    {
        for (int i = 0; i < curveSpecs.length; i++)
        {
            ECParameterSpec named = curveSpecs[i];

            // Compared by value because a key's spec is a different object from these; e.g. a key
            // on secp384r1 matches index 1 and yields 24.
            if (named.getCurve().equals(spec.getCurve())
                    && named.getGenerator().equals(spec.getGenerator())
                    && named.getOrder().equals(spec.getOrder())
                    && (named.getCofactor() == spec.getCofactor()))
            {
                return 23 + i;
            }
        }

        return -1;
    }
}
