/*
 * Turns on the JDK's system-proxy lookup by setting java.net.useSystemProxies to true, but only
 * when the launcher's own auto-discovery property is not "false" and the user has configured no
 * other proxy source. AutoProxySelector calls initAutoDiscovery before it fetches
 * ProxySelector.getDefault(), so the property is set before the default selector is read.
 * ProxyVerifier supplies every check.
 */
package com.obriro.workbench.launcher.app.proxy.auto;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.proxy.ProxyVerifier;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AutoProxyInitializer is responsible for initializing
 * auto discovery of proxy
 *
 */
@ProviderType
class AutoProxyInitializer {
    private static final Logger logger = Logger.getLogger(AutoProxyInitializer.class.getName());
    private ProxyVerifier proxyVerifier = new ProxyVerifier();

    /**
     * Enables to discover proxy servers from the systems configuration.
     */
    void initAutoDiscovery() {
        if (! shouldEnableProxyAutoDiscovery()) {
            return;
        }
        logger.log(Level.INFO, () -> "Proxy auto-discovery enabled.");

        // This is the only side effect, and this class never resets the property.
        System.setProperty("java.net.useSystemProxies", Boolean.TRUE.toString());
    }

    private boolean shouldEnableProxyAutoDiscovery() {
        logger.log(Level.INFO, () -> "Checking if launcher/workbench should use proxy auto discovery");
        // An unset property counts as enabled, and only the exact lowercase value "false" stops
        // auto-discovery here.
        if (! proxyVerifier.proxyAutoDiscoveryEnabled()) {
            return false;
        }

        logger.log(Level.INFO, () -> "Verifying if other system properties are not in conflict with proxy auto-discovery functionality");
        // When the user already set java.net.useSystemProxies to "true", the property is left as
        // it is and only a warning is logged.
        if (proxyVerifier.useSystemProxy()) {
            logger.log(Level.WARNING, () -> format("Using '%s' might result in errors in application. Consider using '%s' instead which dynamically discovers proxy from system",
                    "java.net.useSystemProxies",
                    "obriro.step.workbench.proxy.autodiscovery"));
            return false;
        }

        // All five checks run before the result is combined, so each configured kind logs its own
        // INFO line even when the first one already decides.
        boolean httpProxySet = proxyVerifier.httpProxySet();
        boolean httpsProxySet = proxyVerifier.httpsProxySet();
        boolean ftpProxySet = proxyVerifier.ftpProxySet();
        boolean socksProxySet = proxyVerifier.socksProxySet();
        boolean pacUrlSet = proxyVerifier.pacUrlSet();

        logger.log(Level.INFO, () -> format("Discovered below configuration. HTTP proxy: '%b', HTTPS proxy: '%b', FTP proxy: '%b', SOCKS proxy: '%b', PAC url: '%b'",
                httpProxySet, httpsProxySet, ftpProxySet, socksProxySet, pacUrlSet));
        // Any configured host, port or PAC url leaves the user's settings in charge; for example,
        // setting only http.proxyPort=8080 gives false.
        return ! (httpProxySet || httpsProxySet || ftpProxySet || socksProxySet || pacUrlSet);
    }
}
