/*
 * TLS socket factory that keeps SSLConnectionSocketFactory's handshake and hostname verification
 * behaviour but changes how the unconnected socket is made. createSocket asks ProxySocketFactory,
 * which returns a direct socket when the default proxy selector picks an HTTP proxy for the target
 * host and a default socket otherwise.
 */
package com.obriro.workbench.launcher.app.socket;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

@ProviderType
public class SSLProxyConnectionSocketFactory extends SSLConnectionSocketFactory {

	/**
	 * Keeps no state between calls, so one helper per factory serves every request.
	 */
	private ProxySocketFactory proxySocketFactory = new ProxySocketFactory();

	public SSLProxyConnectionSocketFactory(final SSLContext sslContext, final HostnameVerifier hostnameVerifier) {
		super(sslContext, hostnameVerifier);
	}

	public SSLProxyConnectionSocketFactory(final SSLSocketFactory socketFactory, final String[] supportedProtocols,
			final String[] supportedCipherSuites, final HostnameVerifier hostnameVerifier) {
		super(socketFactory, supportedProtocols, supportedCipherSuites, hostnameVerifier);
	}

	public Socket createSocket(final HttpContext context) throws IOException {
		return proxySocketFactory.create(context);
	}
}
