/*
 * A provider whose one service, KeyManagerFactory X509, is implemented by KeyManagerFactoryImpl;
 * callers shown pass it straight to getInstance.
 */
package com.ibm.jsse2;

import java.security.Provider;

public final class SecurityProvider extends Provider
{
    public SecurityProvider()
    {
        super("Security", "1.0", "Security provider: KeyManagerFactory X509");
        put("KeyManagerFactory.X509", KeyManagerFactoryImpl.class.getName());
    }
}
