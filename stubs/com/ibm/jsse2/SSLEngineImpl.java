// Stand-in for the provider's own TLS engine, which is not rebuilt here:
// an engine that holds a handshake session and a security level; it does no handshake or I/O.
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

class SSLEngineImpl extends SSLEngine
{
    private final SSLSession handshakeSession;

    SecurityLevel securityLevel;

    SSLEngineImpl(SSLSession handshakeSession, SecurityLevel securityLevel)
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
    public SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length, ByteBuffer dst)
    {
        // Throws where SSLEngine's wrap would encode outbound data into TLS records; unwrap and
        // beginHandshake also throw, so this engine supports only key-manager lookups.
        throw new UnsupportedOperationException();
    }

    @Override
    public SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset, int length)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Runnable getDelegatedTask()
    {
        return null;
    }

    @Override
    public void closeInbound()
    {
    }

    @Override
    public boolean isInboundDone()
    {
        return false;
    }

    @Override
    public void closeOutbound()
    {
    }

    @Override
    public boolean isOutboundDone()
    {
        return false;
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

    @Override
    public SSLSession getSession()
    {
        // Throws, whereas SSLEngine's getSession returns the current session; only
        // getHandshakeSession yields one here.
        throw new UnsupportedOperationException();
    }

    @Override
    public void beginHandshake()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public SSLEngineResult.HandshakeStatus getHandshakeStatus()
    {
        return SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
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
