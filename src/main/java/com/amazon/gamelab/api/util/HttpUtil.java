/*
 * Builds a single pooled Apache HttpClient on first use and returns that same client on every
 * later call. Plain http uses the library's socket factory. https goes through a nested factory:
 * it connects a plain socket, wraps it in the platform's default TLS socket, runs the handshake
 * and checks the certificate against the host name before the pool gets the socket.
 */
package com.amazon.gamelab.api.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Holds the one HTTP client that every request shares. Its pool lets each of the executor's four
 * threads hold a connection of its own.
 */
public final class HttpUtil {
    /**
     * Used as both the pool's total limit and its per-route limit, so all four connections may go
     * to a single host.
     */
    private static final int MAX_CONNECTIONS = 4;
    /**
     * 30000 ms, that is 30 seconds, used both for connecting and for waiting on socket reads.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private static HttpClient httpClient;

    private HttpUtil() {
    }

    /**
     * Synchronized, so two threads calling it first at the same moment do not each build a client
     * and a pool.
     */
    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            // The registry is given, because the client's default one loads its
            // SSLConnectionSocketFactory, which fails against the older org.apache.http.conn.ssl
            // classes that Android itself carries.
            Registry<ConnectionSocketFactory> registry =
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", new TlsSocketFactory())
                            .build();
            PoolingHttpClientConnectionManager connectionManager =
                    new PoolingHttpClientConnectionManager(registry);
            connectionManager.setMaxTotal(MAX_CONNECTIONS);
            // Without this line the pool's default per-route limit of 2 would apply, even though
            // the total allows 4.
            connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
            httpClient = HttpClients.custom()
                    .setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(TIMEOUT_MILLIS)
                            .setSocketTimeout(TIMEOUT_MILLIS)
                            .build())
                    .build();
        }
        return httpClient;
    }

    /**
     * Opens TLS over the platform's default socket factory and checks that the certificate names
     * the host.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            // The pool may pass a socket of its own or null; null falls back to a new unconnected
            // socket.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, because the certificate check
            // in createLayeredSocket compares against it.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            // The handshake runs here so that the peer's certificate is in the session before the
            // host name is checked.
            tls.startHandshake();
            if (!hostnameVerifier.verify(target, tls.getSession())) {
                // On a name mismatch the socket is closed before throwing, so no connection is
                // left open.
                tls.close();
                throw new SSLPeerUnverifiedException("The certificate does not name " + target);
            }
            return tls;
        }
    }
}
