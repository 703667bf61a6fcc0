/*
 * A callback that decides whether an algorithm may be used for the given primitives and
 * parameters; true means it is permitted.
 */
package com.ibm.security.util;

import java.security.AlgorithmParameters;
import java.util.Set;

public interface AlgorithmConstraints
{
    boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters);
}
