/*
 * Connection socket factory for plain HTTP that lets ProxySocketFactory choose each unconnected
 * socket by target host. The socket is direct when the JVM's proxy selector picks an HTTP proxy
 * for the host, and a default socket otherwise. The connect itself is delegated to HttpClient's
 * PlainConnectionSocketFactory, and one shared instance is reached through getFactory.
 */
package com.obriro.workbench.launcher.app.socket;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

@ProviderType
public class ProxyConnectionSocketFactory implements ConnectionSocketFactory {

	private static final ProxyConnectionSocketFactory INSTANCE = new ProxyConnectionSocketFactory();

	public static ProxyConnectionSocketFactory getFactory() {
		return INSTANCE;
	}

	/**
	 * Keeps no state between calls; the context passed to it decides the kind of socket each time.
	 */
	private ProxySocketFactory socketFactory = new ProxySocketFactory();

	private ProxyConnectionSocketFactory() {
	}

	public Socket createSocket(final HttpContext context) throws IOException {
		return socketFactory.create(context);
	}

	@Override
	public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host,
			final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context)
			throws IOException {
		// The proxy check runs only when no socket is passed; a supplied socket is connected
		// unchanged.
		final Socket sock = socket != null ? socket : createSocket(context);
		return getDefaultConnectionSocketFactory().connectSocket(connectTimeout, sock, host, remoteAddress,
				localAddress, context);
	}

	ConnectionSocketFactory getDefaultConnectionSocketFactory() {
		return PlainConnectionSocketFactory.getSocketFactory();
	}
}
