/*
 * Builds a TLS socket factory whose sockets accept a server chain when either the platform's
 * default trust store or one extra KeyStore accepts it. The constructor wraps
 * AdditionalKeyStoresTrustManager in a fresh SSLContext and keeps that context's socket factory.
 * Every cipher-suite query and createSocket call goes straight to that factory, so the extra trust
 * only changes the certificate check. The trust manager gathers X509 trust managers for the
 * default store first and the given store second, and asks them in that order on every check.
 */
package com.ixtator.eisentasks.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that trusts the certificates of the given key store besides the system's.
 */
public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {

    /**
     * The factory of the SSLContext built in the constructor; it is set once and is never null
     * after construction.
     */
    private final SSLSocketFactory delegate;

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the context use its default source.
        sslContext.init(null, new TrustManager[] { new AdditionalKeyStoresTrustManager(keyStore) }, null);
        delegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Accepts a chain that the system's trust manager or the one of the given store accepts.
     */
    static class AdditionalKeyStoresTrustManager implements X509TrustManager {

        /**
         * Order matters: the default-store managers come first, so check stops at the system
         * managers when they accept and only falls back to the given store's managers.
         */
        private final List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        AdditionalKeyStoresTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
            // null stands for the system's default store
            for (KeyStore ks : new KeyStore[] { null, keyStore }) {
                // A new factory is made for each store because init replaces what the factory
                // holds; init with null loads the platform's default trust store.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(ks);
                for (TrustManager tm : factory.getTrustManagers()) {
                    // Only X509 managers are kept, because check calls checkServerTrusted and
                    // checkClientTrusted with X509 chains.
                    if (tm instanceof X509TrustManager) {
                        trustManagers.add((X509TrustManager) tm);
                    }
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, false);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType, true);
        }

        private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
            // Keeps the most recent rejection, so when every manager refuses, the caller sees the
            // reason given by the last one asked, which is the given store's manager.
            CertificateException last = null;
            for (X509TrustManager tm : trustManagers) {
                try {
                    if (server) {
                        tm.checkServerTrusted(chain, authType);
                    } else {
                        tm.checkClientTrusted(chain, authType);
                    }
                    // The first manager that throws nothing decides the outcome, and later
                    // managers are not asked.
                    return;
                } catch (CertificateException e) {
                    last = e;
                }
            }
            // With an empty manager list no exception was ever caught, so a new one is thrown
            // instead of rethrowing null.
            throw last != null ? last : new CertificateException("No trust manager");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Gathers the issuers of all managers and keeps duplicates, so a certificate held by
            // both stores appears twice.
            List<X509Certificate> issuers = new ArrayList<X509Certificate>();
            for (X509TrustManager tm : trustManagers) {
                for (X509Certificate c : tm.getAcceptedIssuers()) {
                    issuers.add(c);
                }
            }
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }
    }
}
