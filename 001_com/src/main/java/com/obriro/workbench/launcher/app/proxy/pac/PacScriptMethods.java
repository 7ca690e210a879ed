package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The helper functions a PAC script may call. {@link PacResolver} bridges every public method
 * into the script as a global function of the same name.
 */
@ProviderType
public class PacScriptMethods {
    private static final Logger logger = Logger.getLogger(PacScriptMethods.class.getName());

    /**
     * @param host the host name
     * @return true when the host name has no domain, that is no dot
     */
    public boolean isPlainHostName(String host) {
        return !host.contains(".");
    }

    /**
     * @param host   the host name
     * @param domain the domain, e.g. ".example.com"
     * @return true when the host name ends with the domain
     */
    public boolean dnsDomainIs(String host, String domain) {
        return host.endsWith(domain);
    }

    /**
     * @param host    the host name
     * @param hostdom the fully qualified host name
     * @return true when the host name is the fully qualified name, or its plain part
     */
    public boolean localHostOrDomainIs(String host, String hostdom) {
        return host.equals(hostdom) || (isPlainHostName(host) && hostdom.startsWith(host + "."));
    }

    /**
     * @param host the host name
     * @return true when the host name resolves to an address
     */
    public boolean isResolvable(String host) {
        return dnsResolve(host) != null;
    }

    /**
     * @param host    the host name or IP address
     * @param pattern the network's IPv4 address
     * @param mask    the network's IPv4 mask, e.g. "255.255.255.0"
     * @return true when the host's IPv4 address lies in the network
     */
    public boolean isInNet(String host, String pattern, String mask) {
        String address = dnsResolve(host);
        if (address == null || !address.contains(".")) {
            return false;
        }
        long maskValue = toNumber(mask);
        return (toNumber(address) & maskValue) == (toNumber(pattern) & maskValue);
    }

    /**
     * @param host the host name
     * @return the host's IP address, or null when it does not resolve
     */
    public String dnsResolve(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            logger.log(Level.FINEST, () -> format("Could not resolve '%s'", host));
            return null;
        }
    }

    /**
     * @return the IP address of this machine
     */
    public String myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.log(Level.FINEST, "Could not resolve the local host", e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * @param host the host name
     * @return the number of dots in the host name
     */
    public int dnsDomainLevels(String host) {
        return (int) host.chars().filter(character -> character == '.').count();
    }

    /**
     * @param str   the text, usually a url or host name
     * @param shexp a shell expression where * matches any text and ? one character
     * @return true when the whole text matches the expression
     */
    public boolean shExpMatch(String str, String shexp) {
        StringBuilder regex = new StringBuilder();
        for (char character : shexp.toCharArray()) {
            if (character == '*') {
                regex.append(".*");
            } else if (character == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(character)));
            }
        }
        return str.matches(regex.toString());
    }

    private long toNumber(String ipv4Address) {
        long number = 0;
        for (String part : ipv4Address.split("\\.")) {
            number = (number << 8) | Long.parseLong(part.trim());
        }
        return number;
    }
}
