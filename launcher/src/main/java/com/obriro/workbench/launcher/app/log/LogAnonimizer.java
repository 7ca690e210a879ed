/*
 * Masks sensitive query-style values in text meant for logs, replacing the values after
 * jnlptoken=, userid= and urlparam= with fixed placeholders. Each key is first checked with a
 * plain substring test. Only keys that match run a regex replacement over the result built so far.
 */
package com.obriro.workbench.launcher.app.log;

import aQute.bnd.annotation.ProviderType;

import org.apache.commons.lang3.StringUtils;

@ProviderType
public class LogAnonimizer {

    private static final String JNLP_TOKEN = "jnlptoken";

    /**
     * Matches the key, an equals sign and the value up to the first double quote, ampersand,
     * less-than sign, single quote or space. For example, ?jnlptoken=ab12&x=1 becomes
     * ?jnlptoken=[TOKEN]&x=1.
     */
    private static final String JNLP_TOKEN_PATTERN = JNLP_TOKEN + "=[^\"&<' ]*";

    private static final String JNLP_TOKEN_REPLACEMENT = JNLP_TOKEN + "=[TOKEN]";

    private static final String USER_ID = "userid";

    private static final String USER_ID_PATTERN = USER_ID + "=[^\"&<' ]*";

    private static final String USER_ID_REPLACEMENT = USER_ID + "=[USER_ID]";

    private static final String URL_PARAM = "urlparam";

    private static final String URL_PARAM_PATTERN = URL_PARAM + "=[^\"&<' ]*";

    private static final String URL_PARAM_REPLACEMENT = URL_PARAM + "=[TOKEN]";

    public static String anonimizeLogEntry(final String entry) {

        // Null, empty and whitespace-only input is returned unchanged.
        if (StringUtils.isBlank(entry)) {
            return entry;
        }

        String anonimizedEntry = entry;
        // Matching is case-sensitive and replaces every occurrence of the key. The checks test the
        // original entry, while the replacements chain on the result.
        if (containsJnlpToken(entry)) {
            anonimizedEntry = anonimizedEntry.replaceAll(JNLP_TOKEN_PATTERN, JNLP_TOKEN_REPLACEMENT);
        }

        if (containsUserId(entry)) {
            anonimizedEntry = anonimizedEntry.replaceAll(USER_ID_PATTERN, USER_ID_REPLACEMENT);
        }

        if (containsUrlParam(entry)) {
            anonimizedEntry = anonimizedEntry.replaceAll(URL_PARAM_PATTERN, URL_PARAM_REPLACEMENT);
        }

        return anonimizedEntry;
    }

    private static boolean containsJnlpToken(final String entry) {
        return entry != null && entry.contains(JNLP_TOKEN);
    }

    private static boolean containsUserId(String entry) {
        return entry != null && entry.contains(USER_ID);
    }

    private static boolean containsUrlParam(String entry) {
        return entry != null && entry.contains(URL_PARAM);
    }
}
