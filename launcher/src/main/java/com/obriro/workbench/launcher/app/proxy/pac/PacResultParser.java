/*
 * Turns a PAC result string such as "PROXY host:8080; DIRECT" into a list of Proxy objects, one
 * per ';'-separated entry, kept in the same order.
 */
package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * PacResultParser is responsible for parsing the proxy string (PROXY host:port).
 *
 */
@ProviderType
class PacResultParser {
    private static final String NO_PROXY = "DIRECT";
    private static final String PROXY_STRING_PATTERN = "PROXY (.*):(\\d+)";
    private static final Logger logger = Logger.getLogger(PacResultParser.class.getName());

    List<Proxy> parse(String proxies) {
        logger.finest(() -> format("Parsing proxies %s", proxies));

        // split drops trailing empty strings, so a final ';' is harmless. An empty entry in the
        // middle, however, becomes "" after trim and fails the pattern.
        return Arrays.asList(proxies.split(";")).stream()
                .map(String::trim)
                .map(this::toProxy)
                .collect(Collectors.toList());
    }

    private Proxy toProxy(String proxyString) {
        // Only the exact uppercase "DIRECT" maps to no proxy, and other PAC keywords such as SOCKS
        // fail the pattern below.
        if (NO_PROXY.equals(proxyString)) {
            return Proxy.NO_PROXY;
        }
        return getProxyFromString(proxyString);
    }

    private Proxy getProxyFromString(String proxyString) {
        if (! proxyString.matches(PROXY_STRING_PATTERN)) {
            throw new IllegalArgumentException(format("Proxy string '%s' doesn't match the 'PROXY host:port' pattern", proxyString));
        }
        String proxyHostWithPort = proxyString.replaceAll("PROXY ", "");

        // Splitting at the last ':' keeps a bracketed IPv6 host such as "[::1]" whole.
        String host = proxyHostWithPort.substring(0, proxyHostWithPort.lastIndexOf(":"));
        // The port must fit an int and lie in 0..65535, or parseInt or InetSocketAddress throws.
        // For example, "PROXY a:8080" gives host a, port 8080 and type HTTP.
        int port = Integer.parseInt(proxyHostWithPort.substring(proxyHostWithPort.lastIndexOf(":") + 1));

        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }
}
