/*
 * Supplies TLS sockets for the Apache HTTP client, created from its own SSLContext rather than
 * from the parent factory. The constructor initializes that context with the platform's default
 * trust managers and no key managers. Both createSocket overrides draw their sockets from it, so
 * the key store handed to the parent does not decide which certificates these sockets accept.
 */
package com.jalbero.smart.mobile.android.ioref.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 *
 *         Socket Factory whose TLS context checks server certificates against the device's certificate authorities
 *
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {

    /**
     * Initialized after super(keyStore) returns and before the constructor body runs, so it is
     * ready when init is called below. A missing TLS provider makes construction throw
     * NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Creates the factory and initializes its TLS context with the device's default
     * trust managers.
     *
     * @param keyStore the keyStore passed to the parent factory
     * @exception NoSuchAlgorithmException occurs if TLS algorithm is not available
     * @exception KeyManagementException occurs if the SSLContext cannot be initialized
     * @exception KeyStoreException occurs if the TrustManager cannot be initialized
     * @exception UnrecoverableKeyException occurs if the KeyManager cannot be initialized
     */
    public TrustAllSslSocketFactory(KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(keyStore);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trusted certificates.
        tmf.init((KeyStore) null);

        // Null key managers mean no client certificate is offered, and a null random source means
        // the default one is used.
        sslContext.init(null, tmf.getTrustManagers(), null);

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an already connected socket, the case used when tunnelling through a
        // proxy.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket()
            throws IOException {
        // Returns an unconnected socket from the same context.
        return sslContext.getSocketFactory().createSocket();
    }
}
