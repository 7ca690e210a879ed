/*
 * Connection socket factory for plain HTTP that opens direct sockets, bypassing any proxy. When
 * the caller passes no socket, connectSocket makes one of these direct sockets, then hands the
 * actual connect to HttpClient's PlainConnectionSocketFactory. A single shared instance is exposed
 * through getFactory.
 */
package com.obriro.workbench.launcher.app.socket;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

@ProviderType
public class NoProxyConnectionSocketFactory implements ConnectionSocketFactory {

	private static final NoProxyConnectionSocketFactory INSTANCE = new NoProxyConnectionSocketFactory();

	public static NoProxyConnectionSocketFactory getFactory() {
		return INSTANCE;
	}

	private NoProxyConnectionSocketFactory() {
	}

	public Socket createSocket(final HttpContext context) {
		return new Socket(Proxy.NO_PROXY);
	}

	@Override
	public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host,
			final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context)
			throws IOException {
		// A socket supplied by the caller is used as given, even if it was not created with
		// NO_PROXY.
		final Socket sock = socket != null ? socket : createSocket(context);
		return getDefaultConnectionSocketFactory().connectSocket(connectTimeout, sock, host, remoteAddress,
				localAddress, context);
	}

	/**
	 * Looked up again on each connect call rather than stored, and returns HttpClient's shared
	 * plain factory.
	 */
	ConnectionSocketFactory getDefaultConnectionSocketFactory() {
		return PlainConnectionSocketFactory.getSocketFactory();
	}
}
