/*
 * Picks proxies for a URI by running a proxy auto-configuration script whose URL comes from the
 * obriro.step.workbench.proxy.pac.url system property. enabled() reports whether that property is
 * non-empty. select() re-reads the property on each call, gets the script body through a
 * one-minute cache filled by PacScriptReader, runs it with a fresh PacResolver and turns the
 * returned string into Proxy objects with PacResultParser. A failure at any of these steps
 * surfaces as an unchecked exception from select().
 */
package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.proxy.ProxyVerifier;
import com.obriro.workbench.launcher.app.proxy.selector.ConditionalProxySelector;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * ProxySelector that selects proxy based on the provided pac script.
 * 
 *
 */
@ProviderType
public class PacProxySelector implements ConditionalProxySelector {
    private static final Logger logger = Logger.getLogger(PacProxySelector.class.getName());
    private ProxyVerifier proxyVerifier = new ProxyVerifier();
    /**
     * There is one cache per selector instance. It holds a single script body and does not record
     * which URL it came from, so a changed property value is only read after the cached entry
     * expires.
     */
    private PacScriptCache cache = new PacScriptCache(Duration.ofMinutes(1));

    /**
     * Check if ProxySelector is enabled based on systems properties.
     * Selector is enabled if user explicitly has specified pac url via system properties.
     * @return true if enabled, false otherwise
     */
    @Override
    public boolean enabled() {
        boolean pacUrlSet = proxyVerifier.pacUrlSet();
        logger.log(Level.FINEST, () -> format("Discovered configuration. PAC url script present '%b'", pacUrlSet));
        return pacUrlSet;
    }

    /**
     * Select proxy to use based on the URI and using proxy automatic configuration (PAC)
     * @return list of Proxy to be used
     */
    @Override
    public List<Proxy> select(URI uri) {
        URL pacScriptUrl = getPacScriptUrl();
        logger.finest(format("PAC script URL %s", pacScriptUrl));

        return selectFromPacScript(pacScriptUrl, uri);
    }

    private URL getPacScriptUrl() {
        String pacUrl = System.getProperty("obriro.step.workbench.proxy.pac.url");

        // A value of only spaces passes pacUrlSet() in enabled() but is rejected here.
        if (StringUtils.isBlank(pacUrl)) {
            logger.log(Level.SEVERE, () -> "Provided pac script url is invalid");
            throw new IllegalArgumentException("Provided pac script url is invalid");
        }
        try {
            return new URL(pacUrl);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "Provided pac script url is invalid", e);
            // The checked exception is wrapped because select(), as a ProxySelector override,
            // cannot declare it.
            throw new RuntimeException(e);
        }
    }

    private List<Proxy> selectFromPacScript(URL pacScriptUrl, URI uri) {
        if (pacScriptUrl == null) {
            throw new IllegalArgumentException("PAC script URL cannot be null");
        }
        if (uri == null) {
            throw new IllegalArgumentException("URI cannot be null");
        }

        logger.info(() -> format("Selecting proxy for '%s' using PAC script '%s'", uri.toString(), pacScriptUrl.toString()));
        String pacScript = readPacScript(pacScriptUrl);
        logger.finest(() -> format("PAC script %s", pacScript));

        String proxyString = new PacResolver().resolve(pacScript, uri);
        logger.finest(() -> format("Proxy returned from PAC script %s", proxyString));

        List<Proxy> proxyList = new PacResultParser().parse(proxyString);
        logger.info(() -> format("Returning list of Proxy objects %s", proxyList));

        return proxyList;
    }

    private String readPacScript(URL pacScriptUrl) {
        // A blank script body also counts as needing a reload, so a source that returns empty text
        // is fetched again on every call. If the reader throws, the cache keeps its previous state
        // and the exception leaves select().
        if (cache.shouldReload()) {
            logger.info(() -> "Reloading PAC script as it's no longer valid in the cache");

            String pacScript = new PacScriptReader().readPacScript(pacScriptUrl);
            cache.updatePacScript(pacScript);
        }
        return cache.getPacScript();
    }
}
