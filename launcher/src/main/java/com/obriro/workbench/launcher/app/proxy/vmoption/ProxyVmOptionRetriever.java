/*
 * Builds -D JVM arguments that describe the proxy host and port for http, https, ftp and, when
 * needed, socks. It does this by asking the default ProxySelector what it returns for the codebase
 * URL rewritten to each scheme. getProxyVmOptions first checks the ProxyVerifier flags, then
 * validates and parses the URL. It gathers each scheme's entries into an insertion-ordered map and
 * formats them with VM_ARGUMENT_TEMPLATE. Every selector lookup goes through getProxySelector, and
 * an unparsable URL ends in a WorkbenchLauncherException carrying INVALID_BASE_SERVICE_URL.
 */
package com.obriro.workbench.launcher.app.proxy.vmoption;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.proxy.ProxyVerifier;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Retrieves proxy information
 *
 */
@ProviderType
public class ProxyVmOptionRetriever {

    /**
     * Package-visible because UpdaterAppProxyVmOptionsRetriever formats its own entries with it;
     * for example, key http.proxyHost with value proxy.local becomes
     * "-Dhttp.proxyHost=proxy.local".
     */
    static final String VM_ARGUMENT_TEMPLATE = "-D%s=%s";

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String FTP_SCHEME = "ftp";
    /**
     * The socks lookup puts this exact string on the URI given to the selector, so what comes back
     * depends on how the selector treats it.
     */
    private static final String SOCKS_SCHEME = "socket";
    private static final Logger logger = Logger.getLogger(ProxyVmOptionRetriever.class.getName());

    /**
     * Supplies the PAC, auto-discovery, system-proxy and explicit-proxy flags read by
     * shouldPassProxyVmOptions.
     */
    private ProxyVerifier proxyVerifier = new ProxyVerifier();

    /**
     * Retrieves http, https, ftp and socks(if necessary) proxy configuration from the system
     * <p>
     * The retrieved configuration is not guaranteed to represent the actually used proxy options, as {@link ProxySelector}
     * can implement more complex logic (like different proxies based on port, hostname, etc)
     *
     * @param codebaseUrl to test the proxy configuration against
     * @return a list of vm arguments, might be empty but will never be null
     * @throws WorkbenchLauncherException if url is blank or cannot be parsed to {@link URI}
     */
    public List<String> getProxyVmOptions(String codebaseUrl) {
    		// This gate runs before validation, so a blank URL yields an empty list rather than an
    		// exception when the gate is closed.
    		if (!shouldPassProxyVmOptions()) {
                logger.log(Level.INFO, () -> "Launcher won't pass auto-discovered proxy configuration to workbench");
    			return Collections.emptyList();
    		}
        try {
            logger.log(Level.INFO, () -> String.format("Verifying proxy options against '%s'", codebaseUrl));

            // A blank URL throws the unchecked launcher exception here, while a malformed one
            // makes the URI constructor throw URISyntaxException, which the catch below turns into
            // the same error type with the cause attached.
            validateUrl(codebaseUrl);
            URI baseUrl = new URI(codebaseUrl);
            // Insertion order makes the output follow http, https, ftp, then socks. The four
            // schemes use distinct keys, so no entry overwrites another.
            Map<String, String> vmOptions = new LinkedHashMap<>();

            vmOptions.putAll(getHttpProxyInformation(baseUrl));
            vmOptions.putAll(getHttpsProxyInformation(baseUrl));
            vmOptions.putAll(getFtpProxyInformation(baseUrl));

            // The socks entries are added only when the first non-DIRECT proxy for the original
            // URI is not of type HTTP.
            if (shouldAddSocksProxy(baseUrl)) {
                vmOptions.putAll(getSocksProxyInformation(baseUrl));
            }

            return simplifyVmArguments(vmOptions);
        } catch (URISyntaxException e) {

            logger.log(Level.SEVERE, String.format("Invalid codebase url provided '%s'", codebaseUrl), e);

            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage(String.format("Could not parse provided codebase url '%s'", codebaseUrl))
                    .setCause(e)
                    .setError(WorkbenchLauncherError.INVALID_BASE_SERVICE_URL)
                    .addExceptionArgument(codebaseUrl)
                    .build();
        }
    }

    /**
     * Retrieves the {@link ProxySelector#getDefault()}
     * @return {@link ProxySelector#getDefault()}
     */
    ProxySelector getProxySelector() {
        // Non-private and non-final, so a subclass in the same package can supply another
        // selector. ProxySelector.getDefault may return null, and both callers check for that.
        return ProxySelector.getDefault();
    }

    void validateUrl(String codebaseUrl) throws URISyntaxException {
        // StringUtils.isBlank is true for null, empty and whitespace-only input; this exception
        // carries no cause.
        if (StringUtils.isBlank(codebaseUrl)) {
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage(String.format("Could not parse provided codebase url '%s'", codebaseUrl))
                    .setError(WorkbenchLauncherError.INVALID_BASE_SERVICE_URL)
                    .addExceptionArgument(codebaseUrl)
                    .build();
        }
    }

    /**
     * Each map entry becomes one -D argument, and the list keeps the map's order.
     */
    private List<String> simplifyVmArguments(Map<String, String> vmOptions) {
        return vmOptions.entrySet().stream()
                .peek(entry -> logger.log(Level.FINEST, () -> String.format("Argument to simplify key '%s', value '%s'", entry.getKey(), entry.getValue())))
                .map(entry -> String.format(VM_ARGUMENT_TEMPLATE, entry.getKey(), entry.getValue()))
                .peek(vmArgument -> logger.log(Level.FINEST, () -> String.format("Simplified argument '%s'", vmArgument)))
                .collect(Collectors.toList());
    }

    private Map<String, String> getHttpProxyInformation(URI baseUrl) throws URISyntaxException {
        URI httpUri = changeUriScheme(HTTP_SCHEME, baseUrl);
        logger.log(Level.INFO, () -> String.format("Getting http proxy information against '%s'", httpUri.toString()));
        Optional<Proxy> proxyConfiguration = getProxyConfiguration(httpUri, Proxy.Type.HTTP);
        if (!proxyConfiguration.isPresent()) {
            logger.log(Level.FINEST, () -> String.format("No proxy found for uri '%s'", httpUri.toString()));
            return Collections.emptyMap();
        }
        return getProxyInformation(proxyConfiguration.get(), "http.proxyHost", "http.proxyPort");
    }

    private Map<String, String> getHttpsProxyInformation(URI baseUrl) throws URISyntaxException {
        URI httpsUri = changeUriScheme(HTTPS_SCHEME, baseUrl);

        logger.log(Level.INFO, () -> String.format("Getting https proxy information against '%s'", httpsUri.toString()));
        // The https and ftp lookups also ask for Proxy.Type.HTTP; only the socks lookup asks for
        // SOCKS.
        Optional<Proxy> proxyConfiguration = getProxyConfiguration(httpsUri, Proxy.Type.HTTP);
        if (!proxyConfiguration.isPresent()) {
            logger.log(Level.FINEST, () -> String.format("No proxy found for uri '%s'", httpsUri.toString()));
            return Collections.emptyMap();
        }
        return getProxyInformation(proxyConfiguration.get(), "https.proxyHost", "https.proxyPort");
    }

    private Map<String, String> getFtpProxyInformation(URI baseUrl) throws URISyntaxException {
        URI ftpUri = changeUriScheme(FTP_SCHEME, baseUrl);

        logger.log(Level.INFO, () -> String.format("Getting ftp proxy information against '%s'", ftpUri.toString()));
        Optional<Proxy> proxyConfiguration = getProxyConfiguration(ftpUri, Proxy.Type.HTTP);
        if (!proxyConfiguration.isPresent()) {
            logger.log(Level.FINEST, () -> String.format("No proxy found for uri '%s'", ftpUri.toString()));
            return Collections.emptyMap();
        }
        return getProxyInformation(proxyConfiguration.get(), "ftp.proxyHost", "ftp.proxyPort");
    }

    private Map<String, String> getSocksProxyInformation(URI baseUrl) throws URISyntaxException {
        URI socksUri = changeUriScheme(SOCKS_SCHEME, baseUrl);

        logger.log(Level.INFO, () -> String.format("Getting socks proxy information against '%s'", socksUri.toString()));
        Optional<Proxy> proxyConfiguration = getProxyConfiguration(socksUri, Proxy.Type.SOCKS);
        if (!proxyConfiguration.isPresent()) {
            logger.log(Level.FINEST, () -> String.format("No proxy found for uri '%s'", socksUri.toString()));
            return Collections.emptyMap();
        }
        return getProxyInformation(proxyConfiguration.get(), "socksProxyHost", "socksProxyPort");
    }

    /**
     * Yields host then port, or an empty map when the address is not an InetSocketAddress. A null
     * address also fails the instanceof test.
     */
    private Map<String, String> getProxyInformation(Proxy proxy, String vmHostKeyName, String vmPortKeyName) {
        SocketAddress address = proxy.address();

        if (!(address instanceof InetSocketAddress)) {
            logger.log(Level.INFO, () -> String.format("Proxy address is not instance of InetSocketAddress class '%s'", address != null ? address.getClass() : "N/A"));
            return Collections.emptyMap();
        }

        InetSocketAddress inetAddress = (InetSocketAddress) address;

        // getHostString returns the hostname or literal without a reverse lookup, and the port is
        // written in decimal, so 8080 becomes "8080".
        String host = inetAddress.getHostString();
        String port = String.valueOf(inetAddress.getPort());
        logger.log(Level.INFO, () -> String.format("Retrieved proxy host '%s' and port '%s'", host, port));

        return new LinkedHashMap<String, String>() {{
            put(vmHostKeyName, host);
            put(vmPortKeyName, port);
        }};
    }

    /**
     * True when a PAC URL is set. Otherwise auto discovery and system proxies must both be on, and
     * none of the explicit http, https, ftp or socks proxies may be set. For example, auto
     * discovery on, system proxy on and an http proxy set gives false.
     */
    private boolean shouldPassProxyVmOptions() {
        // if user has provided PAC proxy, we should always pass that information
        // otherwise check if system configuration proxy is properly set up
        if (proxyVerifier.pacUrlSet()) {
            return true;
        }
        return proxyVerifier.proxyAutoDiscoveryEnabled() && proxyVerifier.useSystemProxy() &&
                !proxyVerifier.httpProxySet() && !proxyVerifier.httpsProxySet() && !proxyVerifier.ftpProxySet() && !proxyVerifier.socksProxySet();
    }

    private boolean shouldAddSocksProxy(URI uri) {
        // check if we need to add socks proxy (access to url is routed via socks and not via http)
        ProxySelector proxySelector = getProxySelector();
        if (proxySelector == null) {
            return false;
        }

        List<Proxy> proxies = proxySelector.select(uri);
        if (proxies == null) {
            return false;
        }

        // Only the first non-DIRECT entry matters. For [DIRECT, SOCKS] the check yields true, and
        // for [HTTP, SOCKS] it stops at HTTP and yields false.
        Optional<Proxy> proxy = proxies.stream().filter(p -> !Proxy.Type.DIRECT.equals(p.type())).findFirst();
        if (!proxy.isPresent()) {
            // no proxy can be found
            return false;
        }

        return !Proxy.Type.HTTP.equals(proxy.get().type());
    }

    private Optional<Proxy> getProxyConfiguration(URI uri, Proxy.Type requestedType) {

        logger.log(Level.INFO, () -> String.format("Getting proxy configuration for '%s'", uri.toString()));

        ProxySelector proxySelector = getProxySelector();
        if (proxySelector == null) {
            logger.log(Level.WARNING, () -> "Could not retrieve the proxy selector");
            return Optional.empty();
        }

        // A null list and a null selector are both treated as "no proxy", so the caller adds no
        // entries for that scheme.
        List<Proxy> proxies = proxySelector.select(uri);
        if (proxies == null) {
            logger.log(Level.INFO, () -> "Did not find any matching proxy");
            return Optional.empty();
        }

        // Null entries are skipped, and the first proxy whose type matches and whose address is an
        // InetSocketAddress wins. That is why getProxyInformation's address check passes for any
        // proxy found here.
        return proxies.stream()
                .filter(Objects::nonNull)
                .filter(p -> Objects.equals(requestedType, p.type()))
                .filter(this::isInetSocketAddress)
                .peek(p -> logger.log(Level.INFO, () -> String.format("Found proxy '%s'", p.toString())))
                .findFirst();
    }

    private boolean isInetSocketAddress(Proxy p) {
        return p.address() instanceof InetSocketAddress;
    }

    private URI changeUriScheme(String scheme, URI originalUri) throws URISyntaxException {
        return new URI(scheme, originalUri.getUserInfo(), originalUri.getHost(), originalUri.getPort(), originalUri.getPath(), originalUri.getQuery(), originalUri.getFragment());
    }
}
