package com.obriro.workbench.launcher.app.proxy.auto;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.proxy.ProxyVerifier;
import com.obriro.workbench.launcher.app.proxy.selector.ConditionalProxySelector;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ProxySelector that is responsible for handling auto discovery of system proxy
 *
 */
@ProviderType
public class AutoProxySelector implements ConditionalProxySelector {
    private static final Logger logger = Logger.getLogger(AutoProxySelector.class.getName());
    private final ProxySelector defaultProxySelector;
    private ProxyVerifier proxyVerifier = new ProxyVerifier();

    /**
     * Construction has a side effect: it may set java.net.useSystemProxies before capturing the
     * JVM default selector.
     */
    public AutoProxySelector() {
        ProxySelector defaultProxySelector = getDefaultProxySelector();

        if (defaultProxySelector == null) {
            throw new IllegalArgumentException("Default proxy selector cannot be null");
        }

        this.defaultProxySelector = defaultProxySelector;
    }

    /**
     * Check if ProxySelector is enabled based on systems properties.
     * Selector is enabled if no pac url has been configured and either auto discovery is enabled
     * or a proxy has been configured via system properties.
     * @return true if enabled, false otherwise
     */
    @Override
    public boolean enabled() {
        boolean autoDiscoveryEnabled = proxyVerifier.proxyAutoDiscoveryEnabled();
        boolean httpProxySet = proxyVerifier.httpProxySet();
        boolean httpsProxySet = proxyVerifier.httpsProxySet();
        boolean ftpProxySet = proxyVerifier.ftpProxySet();
        boolean socksProxySet = proxyVerifier.socksProxySet();
        boolean useSystemProxyEnabled = proxyVerifier.useSystemProxy();
        boolean pacUrlSet = proxyVerifier.pacUrlSet();

        logger.log(Level.FINEST, () -> format("Discovered below configuration. Auto discovery: '%b', HTTP proxy: '%b', HTTPS proxy: '%b', FTP proxy: '%b', SOCKS proxy: '%b', Use system proxy: '%b', PAC url: '%b'",
                autoDiscoveryEnabled, httpProxySet, httpsProxySet, ftpProxySet, socksProxySet, useSystemProxyEnabled, pacUrlSet));
        // A PAC url always disables this selector, so PacProxySelector and this selector are never
        // enabled together.
        return (! pacUrlSet) && (autoDiscoveryEnabled || httpProxySet || httpsProxySet || ftpProxySet || socksProxySet || useSystemProxyEnabled);
    }

    /**
     * Select proxy to use based on the URI and default java proxy selection mechanism.
     * @return list of Proxy to be used
     */
    @Override
    public List<Proxy> select(URI uri) {
        return defaultProxySelector.select(uri);
    }

    /**
     * Package-private so the default selector lookup can be overridden; initialization has to run
     * before getDefault().
     */
    ProxySelector getDefaultProxySelector() {
        new AutoProxyInitializer().initAutoDiscovery();

        ProxySelector defaultProxySelector = ProxySelector.getDefault();
        logger.log(Level.INFO, () -> format("Retrieved default proxy selector '%s'", (defaultProxySelector != null) ? defaultProxySelector.getClass() : "N/A"));
        return defaultProxySelector;
    }
}
