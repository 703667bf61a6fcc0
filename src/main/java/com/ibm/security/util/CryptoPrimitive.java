/*
 * Its one constant maps by name to java.security.CryptoPrimitive.SIGNATURE in
 * SocketAlgorithmConstraints.
 */
package com.ibm.security.util;

public enum CryptoPrimitive
{
    SIGNATURE
}
