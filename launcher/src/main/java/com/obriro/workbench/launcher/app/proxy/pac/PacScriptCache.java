package com.obriro.workbench.launcher.app.proxy.pac;

import static java.lang.String.format;

import aQute.bnd.annotation.ProviderType;

import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * PacScriptCache is responsible for caching pac script with time based invalidation.
 */
@ProviderType
class PacScriptCache {
    private static final Logger logger = Logger.getLogger(PacScriptCache.class.getName());
    private final Duration expirationDuration;
    private String pacScriptBody;
    private Instant lastReloadTime;
    private Instant cacheExpiresAfterTime;

    PacScriptCache(Duration expirationDuration) {
        // A null duration falls back to ten minutes.
        this.expirationDuration = expirationDuration != null ?
                expirationDuration :
                Duration.ofMinutes(10);
    }

    /**
     * Checks if PacScript needs to be reloaded from the source.
     * It will reload if it hasn't been previously loaded for the first time or has expired.
     *
     * @return true if cache has expired or hasn't been loaded yet, false otherwise
     */
    boolean shouldReload() {
        // A blank script is never served from the cache, so an empty download is fetched again on
        // every call.
        if (StringUtils.isBlank(pacScriptBody)) {
            return true;
        }
        logger.log(Level.FINEST, () -> format("Lastly reload cache '%s'", (lastReloadTime != null) ? lastReloadTime.toString() : "N/A"));
        logger.log(Level.FINEST, () -> format("Current time '%s'", Instant.now().toString()));

        return cacheHasExpired();
    }

    /**
     * Updates cache with new value and sets new expire time for the cache.
     * @param pacScriptBody value to be stored
     */
    void updatePacScript(String pacScriptBody) {
        logger.finest(() -> "Updating PAC script in cache");

        // The expiry is set before the body is stored; a null body still records a reload time but
        // shouldReload stays true.
        updateExpireTime();
        this.pacScriptBody = pacScriptBody;
    }

    /**
     * Returns currently stored value in the cache.
     * @return currently stored value
     */
    String getPacScript() {
        logger.finest(() -> "Retrieving PAC script from cache");
        return pacScriptBody;
    }

    private void updateExpireTime() {
        lastReloadTime = Instant.now();
        // Whole seconds only: a duration of 1500 ms expires after 1 second, and anything under a
        // second expires immediately.
        cacheExpiresAfterTime = lastReloadTime.plusSeconds(expirationDuration.getSeconds());

        logger.log(Level.FINEST, () -> format("Updating reload time to '%s'", lastReloadTime.toString()));
        logger.log(Level.FINEST, () -> format("Cache will expire after '%s'", cacheExpiresAfterTime.toString()));
    }

    private boolean cacheHasExpired() {
        if (cacheExpiresAfterTime == null) {
            logger.log(Level.FINEST, () -> "First cache initialization");
            return true;
        }
        Instant now = Instant.now();
        // Expires strictly after the deadline; at exactly the expiry instant the cached script is
        // still used.
        boolean cacheHasExpired = now.isAfter(cacheExpiresAfterTime);
        logger.log(Level.FINEST, () -> format("Cache has expired '%b'", cacheHasExpired));
        return cacheHasExpired;
    }
}
