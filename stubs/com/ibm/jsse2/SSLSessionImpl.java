// Stand-in for the provider's own TLS session, which is not rebuilt here:
// it holds a protocol name and the peer's supported signature algorithms, nothing more.
package com.ibm.jsse2;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

class SSLSessionImpl implements SSLSession
{
    private final String protocol;

    private final String[] peerSupportedSignatureAlgorithms;

    SSLSessionImpl(String protocol, String[] peerSupportedSignatureAlgorithms)
    {
        this.protocol = protocol;
        this.peerSupportedSignatureAlgorithms = peerSupportedSignatureAlgorithms;
    }

    String[] getPeerSupportedSignatureAlgorithms()
    {
        return peerSupportedSignatureAlgorithms;
    }

    @Override
    public String getProtocol()
    {
        return protocol;
    }

    @Override
    public byte[] getId()
    {
        return new byte[0];
    }

    @Override
    public SSLSessionContext getSessionContext()
    {
        return null;
    }

    @Override
    public long getCreationTime()
    {
        return 0;
    }

    @Override
    public long getLastAccessedTime()
    {
        return 0;
    }

    @Override
    public void invalidate()
    {
    }

    @Override
    public boolean isValid()
    {
        // Always false, whereas an SSLSession normally stays valid until it is invalidated.
        return false;
    }

    @Override
    public void putValue(String name, Object value)
    {
    }

    @Override
    public Object getValue(String name)
    {
        return null;
    }

    @Override
    public void removeValue(String name)
    {
    }

    @Override
    public String[] getValueNames()
    {
        return new String[0];
    }

    @Override
    public Certificate[] getPeerCertificates()
    {
        // Returns null, whereas SSLSession's getPeerCertificates throws SSLPeerUnverifiedException
        // when the peer is not verified.
        return null;
    }

    @Override
    public Certificate[] getLocalCertificates()
    {
        return null;
    }

    @Override
    public Principal getPeerPrincipal()
    {
        return null;
    }

    @Override
    public Principal getLocalPrincipal()
    {
        return null;
    }

    @Override
    public String getCipherSuite()
    {
        return null;
    }

    @Override
    public String getPeerHost()
    {
        return null;
    }

    @Override
    public int getPeerPort()
    {
        return -1;
    }

    @Override
    public int getPacketBufferSize()
    {
        return 0;
    }

    @Override
    public int getApplicationBufferSize()
    {
        return 0;
    }
}
