/*
 * Builds Apache HttpClient instances with 30-second connect, pool-lease and socket timeouts and
 * with caller-supplied default headers. The create path uses a pooling connection manager whose
 * "http" and "https" socket factories come from the proxy-aware factory classes, with TLS
 * protocols and cipher suites read from the https.protocols and https.cipherSuites system
 * properties. The no-proxy path registers the no-proxy factories instead. Both paths size the pool
 * from http.keepAlive and http.maxConnections. Each public call builds its own connection manager,
 * so two clients never share a pool.
 */
package com.obriro.workbench.launcher.app.http;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.socket.NoProxyConnectionSocketFactory;
import com.obriro.workbench.launcher.app.socket.ProxyConnectionSocketFactory;
import com.obriro.workbench.launcher.app.socket.SSLNoProxyConnectionSocketFactory;
import com.obriro.workbench.launcher.app.socket.SSLProxyConnectionSocketFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcher;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.TextUtils;

@ProviderType
public class HttpClientFactory {

    private static final Logger logger = Logger.getLogger(HttpClientFactory.class.getName());

    /**
     * Both public paths pass this constant, so pool sizing from system properties always applies
     * there; only a direct call to the package-private methods with false skips it.
     */
    private static final boolean USE_SYSTEM_PROPERTIES = true;
    /**
     * Applied to the connect timeout, the wait for a pooled connection and the socket read timeout
     * alike.
     */
    static final int TIMEOUT = 30 * 1000; // timeouts are in milliseconds
    /**
     * Used when http.maxConnections is unset or unparsable; it is not final, so it is read at call
     * time.
     */
    static int MAX_CONNECTIONS_DEFAULT = 5;


    /**
     * The pool gets the proxy-aware socket factories and TLS settings taken from system
     * properties, and the builder is also told to honour JVM system properties.
     */
    public CloseableHttpClient create(Map<String, String> headers) {
        HttpClientConnectionManager connectionManager = createConnectionManager(USE_SYSTEM_PROPERTIES);
        return createClient(connectionManager)
                        .setDefaultHeaders(prepareHeaders(headers))
                        .useSystemProperties()
                        .build();
    }

    /**
     * Not sharing the manager makes closing the returned client also shut down its pool.
     */
    public CloseableHttpClient createNoProxyClient(Map<String, String> headers) {
        HttpClientConnectionManager connectionManager = createNoProxyConnectionManager();
        return createClient(connectionManager)
                        .setConnectionManagerShared(false)
                        .setDefaultHeaders(prepareHeaders(headers))
                        .build();
    }

    /**
     * A null map gives no default headers; otherwise each entry becomes one header, in the map's
     * iteration order.
     */
    private List<Header> prepareHeaders(Map<String, String> headers) {
        if (headers == null) {
            return Collections.emptyList();
        }
        return headers.entrySet()
                        .stream()
                        .map(entry -> new BasicHeader(entry.getKey(), entry.getValue()))
                        .collect(Collectors.toList());
    }

    /**
     * Pool sizing still follows http.keepAlive and http.maxConnections, even though proxies are
     * bypassed.
     */
    HttpClientConnectionManager createNoProxyConnectionManager() {
        Registry<ConnectionSocketFactory> registry = createNoProxyConnectionSocketFactoryRegistry();
        return createConnectionManager(registry, USE_SYSTEM_PROPERTIES);
    }

    HttpClientConnectionManager createConnectionManager(boolean useSystemProperties) {
        Registry<ConnectionSocketFactory> registry = createConnectionSocketFactoryRegistry(useSystemProperties);
        return createConnectionManager(registry, useSystemProperties);
    }

    /**
     * Request URIs are matched to factories by scheme name, so a URI with any scheme other than
     * "http" or "https" has no factory and cannot be connected.
     */
    Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry(boolean useSystemProperties) {
        return RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http", ProxyConnectionSocketFactory.getFactory())
                        .register("https", createSSLSocketFactory(useSystemProperties))
                        .build();
    }

    Registry<ConnectionSocketFactory> createNoProxyConnectionSocketFactoryRegistry() {
        return RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http", NoProxyConnectionSocketFactory.getFactory())
                        .register("https", SSLNoProxyConnectionSocketFactory.getFactory())
                        .build();
    }

    /**
     * Returns the unbuilt builder so that each caller can add headers and options before build().
     */
    private HttpClientBuilder createClient(HttpClientConnectionManager connectionManager) {
        RequestConfig config = RequestConfig.custom()
                        .setConnectTimeout(TIMEOUT)
                        .setConnectionRequestTimeout(TIMEOUT)
                        .setSocketTimeout(TIMEOUT)
                        .build();
        return HttpClientBuilder.create()
                        .setConnectionManager(connectionManager)
                        .setDefaultRequestConfig(config);
    }

    /**
     * Without system properties the pool keeps the library's default limits. With keep-alive on,
     * each route gets maxConnections and the total is twice that; for example, the default 5 gives
     * 5 per route and 10 in total.
     */
    private HttpClientConnectionManager createConnectionManager(Registry<ConnectionSocketFactory> registry, boolean useSystemProperties) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        if (!useSystemProperties) {
            return connectionManager;
        }

        if (isKeepAlive()) {
            int maxConnections = getMaxConnections();
            connectionManager.setDefaultMaxPerRoute(maxConnections);
            connectionManager.setMaxTotal(2 * maxConnections);
        }
        return connectionManager;
    }

    /**
     * The hostname verifier checks names against the public suffix list. With system properties,
     * the JVM default SSLSocketFactory is wrapped with the property-derived protocol and cipher
     * arrays, which are null when the properties are blank. Otherwise a default SSLContext is used
     * with no protocol or cipher restriction.
     */
    private LayeredConnectionSocketFactory createSSLSocketFactory(boolean useSystemProperties) {
        PublicSuffixMatcher publicSuffixMatcher = PublicSuffixMatcherLoader.getDefault();
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier(publicSuffixMatcher);

        String[] supportedProtocols = getSupportedProtocols(useSystemProperties);
        String[] supportedCipherSuites = getSupportedCipherSuites(useSystemProperties);

        if (useSystemProperties) {
            return new SSLProxyConnectionSocketFactory(
                            (SSLSocketFactory) SSLSocketFactory.getDefault(),
                            supportedProtocols,
                            supportedCipherSuites,
                            hostnameVerifier);
        }
        return new SSLProxyConnectionSocketFactory(SSLContexts.createDefault(), hostnameVerifier);
    }

    private boolean isKeepAlive() {
        // An unset property counts as "true", but the comparison is case-sensitive, so a value
        // such as "TRUE" disables keep-alive sizing.
        String keepAlive = System.getProperty("http.keepAlive", "true");
        return Boolean.TRUE.toString().equals(keepAlive);
    }

    /**
     * Any unparsable value, including an empty string or "ten", logs two SEVERE messages and falls
     * back to MAX_CONNECTIONS_DEFAULT.
     */
    private int getMaxConnections() {
        String maxConnections = System.getProperty("http.maxConnections", String.valueOf(MAX_CONNECTIONS_DEFAULT));
        try {
            return Integer.parseInt(maxConnections);
        } catch (NumberFormatException e) {
            logger.log(Level.SEVERE, () -> String.format("Invalid number format provided for http.maxConnections '%s'", maxConnections));
            logger.log(Level.SEVERE, "Could not parse max connections. Returning default value", e);
        }
        return MAX_CONNECTIONS_DEFAULT;
    }

    /**
     * Returns null when system properties are not used or the property is unset or blank.
     */
    private String[] getSupportedProtocols(boolean useSystemProperties) {
        if (useSystemProperties) {
            String protocols = System.getProperty("https.protocols");
            return split(protocols);
        }
        return null;
    }

    private String[] getSupportedCipherSuites(boolean useSystemProperties) {
        if (useSystemProperties) {
            String cipherSuites = System.getProperty("https.cipherSuites");
            return split(cipherSuites);
        }
        return null;
    }

    /**
     * Splits on commas with any surrounding spaces, so "TLSv1.2 , TLSv1.3" gives two entries.
     * Trailing empty pieces are dropped by String.split, while a leading comma still yields an
     * empty first entry. Tabs are not trimmed.
     */
    private static String[] split(final String s) {
        if (TextUtils.isBlank(s)) {
            return null;
        }
        return s.split(" *, *");
    }
}
