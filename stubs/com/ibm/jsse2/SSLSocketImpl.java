// Stand-in for the provider's own TLS socket, which is not rebuilt here:
// a connected socket that holds a handshake session and a security level; it does no handshake or I/O.
package com.ibm.jsse2;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Setters ignore their arguments and getters give empty arrays or false, whereas a real SSLSocket
 * reports the cipher suites, protocols and modes that were set.
 */
class SSLSocketImpl extends SSLSocket
{
    private final SSLSession handshakeSession;

    SecurityLevel securityLevel;

    SSLSocketImpl(SSLSession handshakeSession, SecurityLevel securityLevel)
    {
        this.handshakeSession = handshakeSession;
        this.securityLevel = securityLevel;
    }

    @Override
    public SSLSession getHandshakeSession()
    {
        return handshakeSession;
    }

    @Override
    public boolean isConnected()
    {
        return true;
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return new String[0];
    }

    @Override
    public String[] getEnabledCipherSuites()
    {
        return new String[0];
    }

    @Override
    public void setEnabledCipherSuites(String[] suites)
    {
    }

    @Override
    public String[] getSupportedProtocols()
    {
        return new String[0];
    }

    @Override
    public String[] getEnabledProtocols()
    {
        return new String[0];
    }

    @Override
    public void setEnabledProtocols(String[] protocols)
    {
    }

    /**
     * This stub throws, whereas SSLSocket.getSession starts the handshake if needed and returns
     * the session.
     */
    @Override
    public SSLSession getSession()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
    }

    @Override
    public void startHandshake()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setUseClientMode(boolean mode)
    {
    }

    @Override
    public boolean getUseClientMode()
    {
        return false;
    }

    @Override
    public void setNeedClientAuth(boolean need)
    {
    }

    @Override
    public boolean getNeedClientAuth()
    {
        return false;
    }

    @Override
    public void setWantClientAuth(boolean want)
    {
    }

    @Override
    public boolean getWantClientAuth()
    {
        return false;
    }

    @Override
    public void setEnableSessionCreation(boolean flag)
    {
    }

    @Override
    public boolean getEnableSessionCreation()
    {
        return false;
    }
}
