/*
 * Wraps a TLS socket factory whose trust manager has empty check methods, so neither check ever
 * throws and the handshake goes on whatever certificate chain the server presents. The inner
 * factory is built once in the constructor, and every SSLSocketFactory method below just forwards
 * to it with the same arguments.
 */
package com.dalrevel.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory used with a self-signed server certificate: its sockets
 * come from an SSL context that accepts the server's certificate chain.
 */
public class DummySSLSocketFactory extends SSLSocketFactory {
	/**
	 * Set only in the constructor; all overrides delegate to it, so nothing here works until the
	 * constructor has finished.
	 */
	private SSLSocketFactory _factory;

	/**
	 * Create a factory whose trust manager accepts the server's certificates.
	 */
	public DummySSLSocketFactory() {
		super();
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Passing null for key managers and for the random source lets the installed providers
			// supply their defaults; only the trust side is replaced.
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) {
				}

				// An empty array rather than null, so callers that loop over the accepted issuers
				// see none instead of failing.
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			_factory = context.getSocketFactory();
		} catch (GeneralSecurityException ex) {
			// Rethrown unchecked so the no-argument constructor needs no throws clause; a missing
			// TLS provider surfaces when the factory is created, not at the first connection.
			throw new IllegalStateException(ex);
		}
	}

	public String[] getDefaultCipherSuites() {
		return _factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return _factory.getSupportedCipherSuites();
	}

	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		return _factory.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return _factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		return _factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return _factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return _factory.createSocket(address, port, localAddress, localPort);
	}
}
