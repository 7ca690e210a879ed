/*
 * Logs, at FINEST level only, each proxy that the default ProxySelector would use for a given URI.
 * The whole lookup is skipped unless FINEST is enabled. A null URI, a missing selector or a null
 * result each end the call with a log line instead of an exception.
 */
package com.obriro.workbench.launcher.app.log;

import aQute.bnd.annotation.ProviderType;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

@ProviderType
public class ProxyLogger {

	private static final Logger logger = Logger.getLogger(ProxyLogger.class.getName());

	public void logAvailableProxies(URI resourceUri) {

		if (!shouldLogAvailableProxies()) {
			return;
		}

		if (resourceUri == null) {
			logger.log(Level.WARNING, () -> "Provided uri is null");
			return;
		}
		logger.log(Level.FINEST, () -> String.format("Finding proxies handling '%s'", resourceUri));
		final ProxySelector proxySelector = getProxySelector();
		if (proxySelector == null) {
			logger.log(Level.WARNING, () -> "Could not retrieve the proxy selector");
			return;
		}
		final List<Proxy> proxies = proxySelector.select(resourceUri);
		if (proxies == null) {
			logger.log(Level.FINEST, () -> "Did not find any matching proxy");
			return;
		}
		// Null entries in the returned list are dropped before logging.
		proxies.stream().filter(Objects::nonNull).forEach(this::logSingleProxy);
	}

	/**
	 * Package-private and non-final, so a subclass in this package can supply a different
	 * selector.
	 */
	ProxySelector getProxySelector() {
		return ProxySelector.getDefault();
	}

	private void logSingleProxy(Proxy proxy) {
		logger.log(Level.FINEST, proxy::toString);
	}

	private boolean shouldLogAvailableProxies() {
		return logger.isLoggable(Level.FINEST);
	}
}
