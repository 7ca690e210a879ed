package com.obriro.workbench.launcher.app.proxy;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * ProxyVerifier is used to provide utility methods for checking if certain
 * proxy system properties have been set by the user (when starting Workbench).
 *
 */
@ProviderType
public class ProxyVerifier {
    private static final Logger logger = Logger.getLogger(ProxyVerifier.class.getName());

    /**
     * Check if auto discover is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean proxyAutoDiscoveryEnabled() {
        // Auto-discovery is on by default: only the exact lowercase value "false" turns it off, so
        // a missing, empty or misspelled value leaves it enabled.
        return !systemPropertySetToFalse("obriro.step.workbench.proxy.autodiscovery");
    }

    /**
     * Check if auto discovery using system proxies is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean useSystemProxy() {
        // Only the exact lowercase "true" counts; "TRUE" or "yes" is treated as not set.
        return systemPropertySetToTrue("java.net.useSystemProxies");
    }

    /**
     * Check if HTTP proxy has been configured via system properties
     *
     * @return true if it was configured, false otherwise
     */
    public boolean httpProxySet() {
        boolean proxyHost = systemPropertyExists("http.proxyHost");
        boolean proxyPort = systemPropertyExists("http.proxyPort");

        // Either host or port alone counts as configured, so a lone port still blocks
        // auto-discovery.
        if (proxyHost || proxyPort) {
            logger.log(Level.INFO, "HTTP proxy has been defined by user");
            return true;
        }
        return false;
    }

    /**
     * Check if HTTPS proxy has been configured via system properties
     *
     * @return true if it was configured, false otherwise
     */
    public boolean httpsProxySet() {
        boolean proxyHost = systemPropertyExists("https.proxyHost");
        boolean proxyPort = systemPropertyExists("https.proxyPort");

        if (proxyHost || proxyPort) {
            logger.log(Level.INFO, "HTTPS proxy has been defined by user");
            return true;
        }
        return false;
    }

    /**
     * Check if FTP proxy has been configured via system properties
     *
     * @return true if it was configured, false otherwise
     */
    public boolean ftpProxySet() {
        boolean proxyHost = systemPropertyExists("ftp.proxyHost");
        boolean proxyPort = systemPropertyExists("ftp.proxyPort");

        if (proxyHost || proxyPort) {
            logger.log(Level.INFO, "FTP proxy has been defined by user");
            return true;
        }
        return false;
    }

    /**
     * Check if SOCKS proxy has been configured via system properties
     *
     * @return true if it was configured, false otherwise
     */
    public boolean socksProxySet() {
        boolean proxyHost = systemPropertyExists("socksProxyHost");
        boolean proxyPort = systemPropertyExists("socksProxyPort");

        if (proxyHost || proxyPort) {
            logger.log(Level.INFO, "SOCKS proxy has been defined by user");
            return true;
        }
        return false;
    }

    /**
     * Check if any pac url has been configured via system properties
     *
     * @return true if it was configured, false otherwise
     */
    public boolean pacUrlSet() {
        boolean pacURL = systemPropertyExists("obriro.step.workbench.proxy.pac.url");

        if (pacURL) {
            logger.log(Level.INFO, "PAC url has been defined by user");
            return true;
        }
        return false;
    }

    /**
     * An empty string counts as not set, the same as an absent property.
     */
    private boolean systemPropertyExists(String propertyName) {
        String propertyValue = getSystemPropertyValue(propertyName);

        return StringUtils.isNotEmpty(propertyValue);
    }

    private boolean systemPropertySetToTrue(String propertyName) {
        String propertyValue = getSystemPropertyValue(propertyName);

        return Boolean.TRUE.toString().equals(propertyValue);
    }

    private boolean systemPropertySetToFalse(String propertyName) {
        String propertyValue = getSystemPropertyValue(propertyName);

        return Boolean.FALSE.toString().equals(propertyValue);
    }

    /**
     * Every lookup logs the raw value at INFO, so any credentials placed in these properties reach
     * the log.
     */
    private String getSystemPropertyValue(String propertyName) {
        String propertyValue = System.getProperty(propertyName);

        if (propertyValue != null) {
            logger.log(Level.INFO, () -> format("Discovered '%s' configuration property with value '%s'", propertyName, propertyValue));
        }
        return propertyValue;
    }
}
