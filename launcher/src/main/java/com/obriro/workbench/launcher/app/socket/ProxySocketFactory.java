/*
 * Chooses what kind of unconnected socket to create for an HTTP request by asking the default
 * ProxySelector which proxy it would use for the request's target host. The host is read from the
 * HttpContext attribute http.target_host. If the first proxy returned is of HTTP type, the socket
 * is built with Proxy.NO_PROXY. In every other case, including a missing context, host or
 * selector, a plain new Socket() is returned. Any failure while resolving the proxy is logged and
 * treated as no proxy.
 */
package com.obriro.workbench.launcher.app.socket;

import aQute.bnd.annotation.ProviderType;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.protocol.HttpContext;

@ProviderType
class ProxySocketFactory {

	private static final Logger logger = Logger.getLogger(ProxySocketFactory.class.getName());

	Socket create(final HttpContext context) {
		final HttpHost httpTargetHost = getHttpTargetHost(context);
		final Proxy targetHostProxy = getProxy(httpTargetHost);

		// For example, a selector result whose first entry is an HTTP proxy gives a NO_PROXY
		// socket, while a first entry of DIRECT, or no result at all, gives new Socket().
		if (isHttpTypeProxy(targetHostProxy)) {
			logger.log(Level.FINEST, () -> "Returning plain socket implementation");
			return new Socket(Proxy.NO_PROXY);
		} else {
			logger.log(Level.FINEST, () -> "Returning default socket implementation");
			return new Socket();
		}
	}

	/**
	 * Package-private and non-final, so a subclass in this package can supply a different
	 * selector.
	 */
	ProxySelector getProxySelector() {
		return ProxySelector.getDefault();
	}

	private HttpHost getHttpTargetHost(final HttpContext context) {
		if (context == null) {
			logger.log(Level.FINEST, () -> "Provided http context is null");
			return null;
		}

		final Object httpTargetHostAttribute = context.getAttribute("http.target_host");

		if (httpTargetHostAttribute == null) {
			logger.log(Level.FINEST, () -> "No http target host found");
			return null;
		}

		// A value of any other type is treated the same as an absent host, which leads to a
		// default socket.
		if (!(httpTargetHostAttribute instanceof HttpHost)) {
			logger.log(Level.FINEST, () -> String.format("Found http target host is of invalid type '%s'",
					httpTargetHostAttribute.getClass()));
			return null;
		}

		return (HttpHost) httpTargetHostAttribute;
	}

	private Proxy getProxy(final HttpHost httpTargetHost) {
		if (httpTargetHost == null) {
			logger.log(Level.FINEST, () -> "No need to search for proxy as target host is null");
			return null;
		}

		try {
			final URI uri = URI.create(httpTargetHost.toURI());
			final ProxySelector proxySelector = getProxySelector();

			if (proxySelector == null) {
				logger.log(Level.SEVERE, "Could not retrieve proxy selector");
				return null;
			}

			final List<Proxy> proxies = proxySelector.select(uri);

			if (proxies != null && !proxies.isEmpty()) {
				logger.log(Level.FINEST, () -> "Found proxies for provided uri. Returning the best matching one");

				// Only the first proxy is used, so the selector's ordering decides which one
				// counts.
				return proxies.stream().findFirst().orElse(null);
			}

		} catch (final Exception e) {
			// Any exception, whether from URI parsing or from a custom selector, falls through to
			// the null result below.
			logger.log(Level.SEVERE, "Could not determine proxy.", e);
		}

		logger.log(Level.FINEST, "No proxy found");
		return null;
	}

	private boolean isHttpTypeProxy(final Proxy targetHostProxy) {
		return targetHostProxy != null && Proxy.Type.HTTP.equals(targetHostProxy.type());
	}
}
