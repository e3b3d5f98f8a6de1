// Stand-in for android.net.http.AndroidHttpClient (removed from Android and from android-all): an HTTP client with Android's defaults, built on Apache HttpClient 4.5.
package android.net.http;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Like the platform class: a 60 s connect and read timeout (the TLS handshake included), redirects not followed, no cookies
 * kept, the given User-Agent, and http and https. Sockets are made here rather than by
 * HttpClient's SSLConnectionSocketFactory, whose static fields need newer versions of the
 * org.apache.http.conn.ssl classes than the ones Android (and android-all) put first on the class
 * path.
 */
public final class AndroidHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;

    private AndroidHttpClient(CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainSockets())
                .register("https", new TlsSockets())
                .build();
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
                .setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
                .setRedirectsEnabled(false)
                .build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(registry);
        // Bounds reads from the start, the TLS handshake included.
        connections.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(SOCKET_OPERATION_TIMEOUT).build());
        CloseableHttpClient client = HttpClientBuilder.create()
                .setConnectionManager(connections)
                .setDefaultRequestConfig(config)
                .setUserAgent(userAgent)
                .disableCookieManagement()
                .disableContentCompression()
                .build();
        return new AndroidHttpClient(client);
    }

    /** Sends the request and returns the response; read its entity before close(). */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    /** Releases the connections. */
    public void close() {
        try {
            delegate.close();
        } catch (IOException e) {
            // Nothing more to release.
        }
    }

    /** Plain sockets; a connect that times out gives ConnectTimeoutException. */
    private static class PlainSockets implements ConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                sock.connect(remoteAddress, connectTimeout);
                return sock;
            } catch (SocketTimeoutException e) {
                closeQuietly(sock);
                throw new ConnectTimeoutException("Connect to " + host + " timed out");
            } catch (IOException e) {
                closeQuietly(sock);
                throw e;
            }
        }
    }

    /** TLS over a plain socket, with the platform's trust store and a host name check. */
    private static final class TlsSockets extends PlainSockets implements LayeredConnectionSocketFactory {
        private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            try {
                return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
            } catch (SocketTimeoutException e) {
                closeQuietly(plain);
                throw new ConnectTimeoutException("TLS handshake with " + host + " timed out");
            }
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
            try {
                ssl.startHandshake();
                if (!hostnameVerifier.verify(target, ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("Certificate does not match the host name " + target);
                }
                return ssl;
            } catch (IOException e) {
                closeQuietly(ssl);
                throw e;
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already failing.
        }
    }
}
