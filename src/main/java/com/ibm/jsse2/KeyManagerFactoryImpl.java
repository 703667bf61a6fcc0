/*
 * The factory behind the provider's KeyManagerFactory X509 entry. Initializing it with a key store
 * builds one KeyStoreKeyManager from the store and password, and engineGetKeyManagers hands that
 * manager out in a one-element array. Parameter-based initialization is refused, and asking for
 * managers before a successful init throws IllegalStateException.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi
{
    private KeyManager keyManager;

    @Override
    protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // A later init replaces the manager, while arrays handed out earlier keep referring to the
        // old one.
        keyManager = new KeyStoreKeyManager(ks, password);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException("ManagerFactoryParameters are not supported");
    }

    @Override
    protected KeyManager[] engineGetKeyManagers()
    {
        if (keyManager == null)
        {
            throw new IllegalStateException("KeyManagerFactory is not initialized");
        }

        return new KeyManager[] { keyManager };
    }
}
