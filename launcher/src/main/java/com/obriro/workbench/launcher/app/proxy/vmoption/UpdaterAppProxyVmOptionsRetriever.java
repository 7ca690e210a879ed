package com.obriro.workbench.launcher.app.proxy.vmoption;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.proxy.ProxyVerifier;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves proxy options for the updater application
 *
 */
@ProviderType
public class UpdaterAppProxyVmOptionsRetriever {

    private static final Logger logger = Logger.getLogger(UpdaterAppProxyVmOptionsRetriever.class.getName());
    /**
     * Not final, so both helpers can be replaced, for example in tests.
     */
    private ProxyVerifier proxyVerifier = new ProxyVerifier();
    private ProxyVmOptionRetriever baseVmOptionRetriever = new ProxyVmOptionRetriever();

    /**
     * Returns the proxyHost and proxyPort vm options for the updater application from a proxy (retrieved from {@link #getProxyInformation}
     * Additionally, it retrieves the proxy configuration (see {@link ProxyVmOptionRetriever#getProxyVmOptions(String)}
     *
     * If the url is blank or no proxy configuration is set up, no vm options will be retrieved
     *
     * @param updatesUrl to check the proxy configuration against
     * @return list of vm options for the updater application if a proxy was found, otherwise returns an empty list, not null
     */
    public List<String> getProxyVmOptions(String updatesUrl) {
        // A blank url returns an empty list here, unlike ProxyVmOptionRetriever, which would
        // throw.
        if (StringUtils.isBlank(updatesUrl)) {
            logger.log(Level.WARNING, () -> String.format("No need to init updater proxy for invalid url '%s'", updatesUrl));
            return Collections.emptyList();
        }

        // Much broader than the base retriever's check: any single proxy setting is enough to go
        // on.
        if (!shouldPassProxyVmOptions()) {
            logger.log(Level.INFO, () -> "Launcher won't pass proxy configuration to updater");
            return Collections.emptyList();
        }

        // The base retriever still applies its own stricter check and may return nothing, while
        // the updater-specific options below are still added.
        List<String> baseProxyVmOptions = baseVmOptionRetriever.getProxyVmOptions(updatesUrl);

        List<String> updateAppProxyVmOptions = getUpdaterAppSpecificVmOptions(updatesUrl);
        logger.log(Level.FINEST, () -> "Retrieved updater proxy vm options");
        // Base options come first, then the generic proxyHost and proxyPort.
        return Stream.concat(baseProxyVmOptions.stream(), updateAppProxyVmOptions.stream())
                .peek(proxyOption -> logger.log(Level.FINEST, () -> String.format("Updater proxy option '%s'", proxyOption)))
                .collect(Collectors.toList());
    }

    /**
     * Retrieves {@link ProxySelector#getDefault()}
     * @return default {@link ProxySelector}
     */
    ProxySelector getProxySelector() {
        return ProxySelector.getDefault();
    }

    // either system proxies are in use, PAC is provided, a proxy is set explicitly or auto discovery is enabled
    private boolean shouldPassProxyVmOptions() {
        // Any one of these enables passing, unlike the base retriever, which needs auto discovery
        // and system proxies with no explicit settings.
        return proxyVerifier.proxyAutoDiscoveryEnabled() || proxyVerifier.useSystemProxy() ||
                proxyVerifier.httpProxySet() || proxyVerifier.httpsProxySet() || proxyVerifier.ftpProxySet() || proxyVerifier.socksProxySet() || proxyVerifier.pacUrlSet();
    }

    // Get updater proxy vm arguments for the matching proxy
    // Retrieves the proxyHost and proxyPort vm argument with -D prefix
    private List<String> getUpdaterAppSpecificVmOptions(String updatesUrl) {
        Map<String, String> proxyInformation = getProxyInformation(updatesUrl);
        return toSimpleVmArguments(proxyInformation);
    }

    private List<String> toSimpleVmArguments(Map<String, String> proxyInformation) {
        return proxyInformation.entrySet().stream()
                .peek(entry -> logger.log(Level.FINEST, () -> String.format("Argument to simplify key '%s', value '%s'", entry.getKey(), entry.getValue())))
                .map(entry -> String.format(ProxyVmOptionRetriever.VM_ARGUMENT_TEMPLATE, entry.getKey(), entry.getValue()))
                .peek(vmArgument -> logger.log(Level.FINEST, () -> String.format("Simple argument '%s'", vmArgument)))
                .collect(Collectors.toList());
    }

    // retrieves proxyHost and proxyPort vm arguments for the matching proxy
    // if no proxy can be found, or no proxy Host or Port information can be found, method returns empty map
    private Map<String, String> getProxyInformation(String updatesUrl) {
        // This takes the first non-direct proxy of any type, HTTP or SOCKS, for the url as given,
        // without changing its scheme.
        Optional<Proxy> proxy = getProxy(updatesUrl);
        if (!proxy.isPresent()) {
            logger.log(Level.INFO, () -> String.format("Did not find any matching proxy for url '%s'", updatesUrl));
            return Collections.emptyMap();
        }

        SocketAddress address = proxy.get().address();
        if (!(address instanceof InetSocketAddress)) {
            logger.log(Level.INFO, () -> String.format("Proxy address is not instance of InetSocketAddress class '%s'", address != null ? address.getClass() : "N/A"));
            return Collections.emptyMap();
        }

        InetSocketAddress inetAddress = (InetSocketAddress) address;

        String host = inetAddress.getHostString();
        String port = String.valueOf(inetAddress.getPort());
        logger.log(Level.INFO, () -> String.format("Retrieved proxy host '%s' and port '%s'", host, port));

        // Plain keys "proxyHost" and "proxyPort", with no protocol prefix, are produced only for
        // the updater.
        return new LinkedHashMap<String, String>() {{
            put("proxyHost", host);
            put("proxyPort", port);
        }};
    }

    // Retrieves the proxy that will be used when doing a request against 'updatesUrl'
    private Optional<Proxy> getProxy(String updatesUrl) {

        URI updatesUri;
        try {
            updatesUri = new URI(updatesUrl);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not convert updates url to uri", e);
            return Optional.empty();
        }

        List<Proxy> proxies = getMatchingProxies(updatesUri);

        // Null covers both a missing default selector and a selector that returned null.
        if (proxies == null) {
            logger.log(Level.FINEST, () -> "Did not find any matching proxy");
            return Optional.empty();
        }

        return proxies.stream()
                .filter(Objects::nonNull)
                .filter(proxy -> !Proxy.Type.DIRECT.equals(proxy.type()))
                .filter(proxy -> proxy.address() instanceof InetSocketAddress)
                .peek(proxy -> logger.log(Level.INFO, () -> String.format("Found proxy '%s'", proxy.toString())))
                .findFirst();
    }

    private List<Proxy> getMatchingProxies(URI updatesUri) {
        ProxySelector proxySelector = getProxySelector();
        if (proxySelector == null) {
            logger.log(Level.WARNING, () -> "Could not retrieve the proxy selector");
            return null;
        }

        return proxySelector.select(updatesUri);
    }
}
