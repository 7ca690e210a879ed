/*
 * TLS connection socket factory that opens direct sockets, ignoring any proxy, and leaves the TLS
 * work to HttpClient's default SSLConnectionSocketFactory. When no socket is passed, connectSocket
 * creates a NO_PROXY socket and lets the wrapped factory connect it. createLayeredSocket forwards
 * unchanged to the same wrapped factory to upgrade an existing connection. One instance, built
 * around the default factory, is shared through getFactory.
 */
package com.obriro.workbench.launcher.app.socket;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

@ProviderType
public class SSLNoProxyConnectionSocketFactory implements LayeredConnectionSocketFactory {

	private static final SSLNoProxyConnectionSocketFactory INSTANCE = new SSLNoProxyConnectionSocketFactory(
			SSLConnectionSocketFactory.getSocketFactory());

	/**
	 * Set once in the private constructor, and every connect and layering call is delegated to it.
	 */
	private LayeredConnectionSocketFactory systemSocketFactory;

	public static SSLNoProxyConnectionSocketFactory getFactory() {
		return INSTANCE;
	}

	private SSLNoProxyConnectionSocketFactory(final LayeredConnectionSocketFactory systemSocketFactory) {
		this.systemSocketFactory = systemSocketFactory;
	}

	public Socket createSocket(final HttpContext context) {
		return new Socket(Proxy.NO_PROXY);
	}

	@Override
	public Socket createLayeredSocket(final Socket socket, final String target, final int port, final HttpContext context)
			throws IOException, UnknownHostException {
		// Adds no behaviour of its own; the existing socket, target and port go straight to the
		// wrapped factory.
		return systemSocketFactory.createLayeredSocket(socket, target, port, context);
	}

	@Override
	public Socket connectSocket(final int connectTimeout, final Socket socket, final HttpHost host,
			final InetSocketAddress remoteAddress, final InetSocketAddress localAddress, final HttpContext context)
			throws IOException {
		final Socket socketToConnect;

		// A null socket means this factory must make one; a supplied socket is used unchanged,
		// whatever proxy it was created with.
		if (socket == null) {
			socketToConnect = createSocket(context);
		} else {
			socketToConnect = socket;
		}

		return systemSocketFactory.connectSocket(connectTimeout, socketToConnect, host, remoteAddress, localAddress,
				context);
	}
}
