package com.obriro.workbench.launcher.app.proxy.selector;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.proxy.auto.AutoProxySelector;
import com.obriro.workbench.launcher.app.proxy.pac.PacProxySelector;

import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for the launcher application's proxy selector {@link ProxySelector}
 *
 */
@ProviderType
public class ProxySelectorFactory {

    private static final Logger logger = Logger.getLogger(ProxySelectorFactory.class.getName());
    /**
     * Built once when the class loads, so every factory instance shares one selector and the list
     * of delegates is fixed for the process.
     */
    private static final ProxySelector PROXY_SELECTOR = createLauncherProxySelector();

    /**
     * Can be used to access the launcher's specific {@link ProxySelector}
     *
     * @return {@link ProxySelector} created by the launcher
     */
    public ProxySelector getLauncherProxySelector() {
        return PROXY_SELECTOR;
    }

    private static ProxySelector createLauncherProxySelector() {
        // order matters, the first proxy selector to be enabled, will return the results
        ConditionalProxySelector pacProxySelector = createPacProxySelector();
        // The PAC selector goes first, so when it is enabled it always wins over auto detection.
        ConditionalProxySelector autoProxySelector = createAutoProxySelector();
        // Unmodifiable because the delegate keeps this exact list without copying it.
        List<ConditionalProxySelector> proxySelectors = Collections.unmodifiableList(Arrays.asList(pacProxySelector, autoProxySelector));

        // The list always has two entries, so the delegate's empty-list check never fails here.
        return new LauncherProxySelectorDelegate(proxySelectors);
    }

    private static ConditionalProxySelector createPacProxySelector() {
        logger.log(Level.FINEST, () -> "Creating PAC proxy selector");
        return new PacProxySelector();
    }

    private static ConditionalProxySelector createAutoProxySelector() {
        logger.log(Level.FINEST, () -> "Creating auto proxy selector");
        return new AutoProxySelector();
    }
}
