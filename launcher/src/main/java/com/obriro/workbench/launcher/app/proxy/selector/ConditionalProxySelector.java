package com.obriro.workbench.launcher.app.proxy.selector;

import aQute.bnd.annotation.ProviderType;

import java.net.Proxy;
import java.net.URI;
import java.util.List;

/**
 * Proxy selector used by the launcher
 *
 */
@ProviderType
public interface ConditionalProxySelector {

    /**
     * Determines whether this proxy selector should be used by the {@link LauncherProxySelectorDelegate}
     * @return true if enabled, false otherwise
     */
    boolean enabled();

    /**
     * Select the proxies for the provided uri
     * @param uri to select for
     * @return list of proxies to use
     */
    List<Proxy> select(URI uri);
}
