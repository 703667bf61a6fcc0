/*
 * Loads a PKCS12 store named on the command line and asks the provider's X509 key manager which
 * aliases it would offer a server for each key type. It then runs one TLS handshake over loopback
 * in which both sides use the same key manager and must both authenticate. It prints the protocol
 * and the subjects of the two certificates presented. The store feeds both the key manager and the
 * default trust manager. The server thread is started before the client connects and is joined
 * only after the client socket has closed.
 */
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import com.ibm.jsse2.SecurityProvider;

// java -cp target/classes examples/KeyManagerExample.java KEYSTORE PASSWORD [KEYTYPE...]
public class KeyManagerExample
{
    public static void main(String[] args) throws Exception
    {
        // Argument 0 is the store path and argument 1 its password; the same password also
        // recovers the private keys in factory.init.
        char[] password = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0]))
        {
            ks.load(in, password);
        }

        // Key types given after the password replace the RSA and EC default, e.g. "store.p12
        // secret EC_RSA" asks only for EC_RSA; subList is a view of args.
        List<String> keyTypes = (args.length > 2) ? Arrays.asList(args).subList(2, args.length) : List.of("RSA", "EC");
        // The provider object is passed directly, so X509 resolves to KeyManagerFactoryImpl
        // without the provider being registered with Security.
        KeyManagerFactory factory = KeyManagerFactory.getInstance("X509", new SecurityProvider());
        factory.init(ks, password);
        // KeyManagerFactoryImpl hands out a one-element array, and the cast gives access to
        // getServerAliases.
        X509KeyManager km = (X509KeyManager) factory.getKeyManagers()[0];
        for (String keyType : keyTypes)
        {
            // A null issuer list does not narrow the search; a null result means no alias
            // qualified and is printed as none.
            String[] aliases = km.getServerAliases(keyType, null);
            System.out.println(keyType + " server aliases: " + ((aliases == null) ? "none" : String.join(", ", aliases)));
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // Key managers and trust managers come from the same store; a null SecureRandom lets the
        // platform choose one.
        context.init(factory.getKeyManagers(), tmf.getTrustManagers(), null);

        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            // Requiring client authentication forces the client's key manager to choose an alias
            // too, so the client line below has a certificate to print.
            server.setNeedClientAuth(true);
            Thread accepting = new Thread(() ->
            {
                try (SSLSocket socket = (SSLSocket) server.accept())
                {
                    socket.startHandshake();
                    // Blocks until the client closes its socket, so the server end stays open for
                    // the whole client handshake.
                    socket.getInputStream().read();
                }
                catch (Exception e)
                {
                    // Server-side failures are only printed, so the thread still ends and join
                    // returns.
                    e.printStackTrace();
                }
            });
            accepting.start();

            try (SSLSocket client = (SSLSocket) context.getSocketFactory()
                    .createSocket(server.getInetAddress(), server.getLocalPort()))
            {
                client.startHandshake();
                System.out.println("protocol: " + client.getSession().getProtocol());
                // Index 0 of each chain is the end-entity certificate: the server's from the peer
                // chain, and the one this side's key manager chose from the local chain.
                System.out.println("server presented: " + subject(client.getSession().getPeerCertificates()[0]));
                System.out.println("client presented: " + subject(client.getSession().getLocalCertificates()[0]));
            }
            // The join comes after the client socket has closed, which lets the server's read
            // return and the thread finish before the server socket closes.
            accepting.join();
        }
    }

    private static String subject(java.security.cert.Certificate cert)
    {
        // Every certificate in a TLS session here is X.509, so the cast holds; getName returns the
        // subject distinguished name as a string.
        return ((X509Certificate) cert).getSubjectX500Principal().getName();
    }
}
