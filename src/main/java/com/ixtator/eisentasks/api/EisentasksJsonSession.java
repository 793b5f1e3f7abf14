/*
 * A JSON-RPC 2.0 client session for the tasks API, with one instance per context under RoboGuice.
 * The no-argument constructor points it at the API URL, turns off cookies and the library's
 * trust-all-certificates option, and installs two inner helpers. MyConfigurator is handed each
 * HttpURLConnection to set timeouts and reject non-HTTPS connections; MyInspector logs each raw
 * response and its parsed JSON-RPC form. Two socket factory builders are also provided: one backed
 * by a BKS store bundled as a raw resource, and one whose TrustManager performs no checks.
 */
package com.ixtator.eisentasks.api;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.RawResponse;
import com.thetransactioncompany.jsonrpc2.client.RawResponseInspector;
import com.ixtator.eisentasks.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;

@ContextSingleton
public class EisentasksJsonSession extends JSONRPC2Session {

    @Inject
    private Context context;

    /**
     * This constructor only passes the URL on; unlike the no-argument one, it sets no
     * configurator, no inspector and no cookie or certificate options.
     */
    public EisentasksJsonSession(URL url) {
        super(url);
    }

    public EisentasksJsonSession() throws MalformedURLException {
        super(new URL("https://api.tasks-server.example/api.json"));
        URL serverURL = null;
        try {
            serverURL = new URL("https://api.tasks-server.example/api.json");
        } catch (MalformedURLException e) {}

        // The configurator is set before any request is sent, so the HTTPS check and the timeouts
        // apply to every connection this session opens.
        setConnectionConfigurator(new MyConfigurator());
        setURL(serverURL);
        getOptions().acceptCookies(false);

        getOptions().trustAllCerts(false);

        setRawResponseInspector(new MyInspector());
    }

    /**
     * Creates an SSL socket factory backed by the app's bundled certificate store.
     *
     * @return ssl socket factory trusting the certificates of the bundled store
     */
    protected SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("BKS");
            // context is set only by injection, so this method works only on an injected session;
            // the store is loaded with a null password, and the stream is closed even when loading
            // fails.
            InputStream in = context.getResources().openRawResource(R.raw.certstore);
            try {
                ks.load(in, null);
            } finally {
                in.close();
            }
            return new AdditionalKeyStoresSSLSocketFactory(ks);

        } catch (Exception e) {
            // Any failure, such as a missing resource, an unsupported BKS type or an unreadable
            // store, reaches the caller as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    public static SSLSocketFactory createTrustAllSocketFactoryTLS() {
        SSLSocketFactory factory = null;

        // Creating a TrustManager that will not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[] {};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        } };

        // Installing the all-trusting TrustManager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            factory = sc.getSocketFactory();
        } catch (Exception e) {
            Ln.e(e, "COULDNT CREATE TRUST ALL STORAGE");
        }
        // When SSLContext setup fails, the error is only logged and null is returned, so callers
        // get no exception and must check for null.
        return factory;
    }

    public class MyInspector implements RawResponseInspector {
        @Override
        public void inspect(RawResponse response) {
            // Logs the status, the Date header, the raw body and then the parsed response; a parse
            // failure is only logged and does not stop the inspection.
            Ln.d("HTTP status: " + response.getStatusCode());
            try {
                Ln.d("Date: " + response.getHeaderField("Date"));
            } catch (NullPointerException e) {}
            Ln.d("Raw: " + response.getContent());

            Log.e("EISON", response.getContent());

            try {
                JSONRPC2Response pResponse = JSONRPC2Response.parse(response.getContent());

                Ln.d("Parsed response: " + pResponse.toJSONObject());
            } catch (JSONRPC2ParseException e) {
                Ln.d(e, "Parse exception: ");
            }
        }
    }

    public class MyConfigurator implements ConnectionConfigurator {
        @Override
        public void configure(HttpURLConnection connection) {
            // The connect timeout comes from ApiConstants, while the read timeout is fixed at
            // 10000 ms.
            connection.setConnectTimeout(ApiConstants.API_CONNECTION_TIMEOUT);
            connection.setReadTimeout(10000);

            // This type check runs on every connection, so an http URL makes every call through
            // this session fail with a SecurityException.
            if (!(connection instanceof HttpsURLConnection)) {
                throw new SecurityException("Trusted HTTPS connection to API server required!");
            }
            Ln.i("HTTPS connection - set ssl cert manager");
        }
    }
}
