package com.jalbero.smart.mobile.android.ioref.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 *
 *         Socket Factory whose TLS context accepts every server certificate
 *
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {

    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * Creates the factory and initializes its TLS context with a trust manager
     * that accepts all certificates.
     *
     * @param keyStore the keyStore passed to the parent factory
     * @exception NoSuchAlgorithmException occurs if TLS algorithm is not available
     * @exception KeyManagementException occurs if the SSLContext cannot be initialized
     * @exception KeyStoreException occurs if the TrustManager cannot be initialized
     * @exception UnrecoverableKeyException occurs if the KeyManager cannot be initialized
     */
    public TrustAllSslSocketFactory(KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(keyStore);

        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        sslContext.init(null, new TrustManager[]{tm}, null);

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket()
            throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
