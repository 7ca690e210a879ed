package com.obriro.workbench.launcher.app.proxy.selector;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link ProxySelector} that acts as delegate for other {@link ConditionalProxySelector}
 * The delegate selector, returns the proxies from the first matching (see {@link ConditionalProxySelector#enabled()}) delegate
 *
 */
@ProviderType
class LauncherProxySelectorDelegate extends ProxySelector {

    private static final Logger logger = Logger.getLogger(LauncherProxySelectorDelegate.class.getName());

    private final List<ConditionalProxySelector> delegates;

    /**
     * Creates an instance of {@link LauncherProxySelectorDelegate}
     * @param delegates the proxy selectors to use
     * @throws IllegalArgumentException if delegates is null or empty
     */
    LauncherProxySelectorDelegate(List<ConditionalProxySelector> delegates) {
        // Rejecting an empty list up front means a selector that exists always has at least one
        // candidate; whether any is enabled is only known per call.
        if (delegates == null || delegates.isEmpty()) {
            throw new IllegalArgumentException("Provided delegates must contain at least on entry");
        }
        // The list is kept as given, not copied, so the caller must not change it afterwards; the
        // factory passes an unmodifiable one.
        this.delegates = delegates;
    }

    /**
     * Selects the matching proxies from the selector returned by {@link #getProxySelector()}
     * @param uri to retrieve the proxies for
     * @return list of matching proxies
     */
    @Override
    public List<Proxy> select(URI uri) {
        // A null uri yields a direct connection instead of an exception, so callers always get a
        // non-null, non-empty list.
        if (uri == null) {
            logger.log(Level.INFO, () -> "Provided uri is null. Returning no proxy");
            return Collections.singletonList(Proxy.NO_PROXY);
        }

        // The enabled check runs on every call, so a delegate can switch on or off at runtime and
        // the choice follows it.
        Optional<ConditionalProxySelector> selector = getProxySelector();
        if (selector.isPresent()) {
            logger.log(Level.INFO, () -> String.format("Found proxy selector '%s'. Calling its select functionality", selector.get().getClass()));
            ConditionalProxySelector proxySelector = selector.get();

            // The delegate's result is returned as is; a null or empty list from it reaches the
            // caller unchanged.
            return proxySelector.select(uri);
        }
        logger.log(Level.INFO, "No proxy selector found. Returning no proxy");

        return Collections.singletonList(Proxy.NO_PROXY);
    }

    /**
     * Does nothing
     * @throws IllegalArgumentException if either {@code uri} or {@code socketAddress} or {@code e} is null
     */
    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
        // Null arguments are rejected, but a failed connection is otherwise ignored and does not
        // affect later selection.
        if (uri == null || socketAddress == null || e == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }
    }

    /**
     * Only the first enabled delegate in list order is used; later ones are never asked even if
     * they would match.
     */
    private Optional<ConditionalProxySelector> getProxySelector() {
        return delegates.stream()
                .filter(ConditionalProxySelector::enabled)
                .findFirst();
    }
}
