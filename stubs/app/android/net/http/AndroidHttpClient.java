/*
 * Stand-in for Android's AndroidHttpClient (gone from Android 15): hands each request on to an
 * Apache httpclient 4.5 client that sends the given user agent. Parameters set on getParams()
 * (timeouts, cookie policy) apply to every request that does not set its own.
 */
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.DefaultedHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
	/**
	 * These start empty, unlike Android's newInstance, which sets 60-second connect and socket
	 * timeouts and turns redirects off.
	 */
	private final HttpParams params = new BasicHttpParams();
	private final CloseableHttpClient client;

	private AndroidHttpClient(String userAgent) {
		client = HttpClientBuilder.create().setUserAgent(userAgent)
				.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", new Sockets(false)).register("https", new Sockets(true)).build()))
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return params;
	}

	/**
	 * This sends from any thread; Android's client throws a RuntimeException when it is called on
	 * the main looper's thread.
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		request.setParams(new DefaultedHttpParams(request.getParams(), params));
		return client.execute(request);
	}

	/**
	 * Android's close throws nothing, while here an IOException from closing comes back as a
	 * RuntimeException.
	 */
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Plain or TLS sockets. The platform's own older org.apache.http.conn classes (ssl, timeout
	 * exception) take the place of httpclient's where both exist, so httpclient's TLS factory
	 * cannot load and its connect-timeout exception cannot be built: TLS here uses the JDK's
	 * default SSL sockets, checking the host name, and a connect timeout is a plain IOException.
	 */
	private static final class Sockets extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
		private final boolean tls;

		Sockets(boolean tls) {
			this.tls = tls;
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			try {
				socket = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			} catch (SocketTimeoutException e) {
				throw new IOException("Connect to " + host + " timed out", e);
			}
			return tls ? createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context) : socket;
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters sslParameters = sslSocket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(sslParameters);
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
