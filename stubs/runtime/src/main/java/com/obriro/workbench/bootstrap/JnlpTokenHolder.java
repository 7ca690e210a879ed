/*
 * Working replacement for the workbench bootstrap's token holder (the maker's, not served by any
 * registry): the members the verifier jar and the workbench stand-in call.
 */
package com.obriro.workbench.bootstrap;

import aQute.bnd.annotation.ProviderType;

/**
 * Holds the jnlp token and user id the workbench was launched with, for its requests to the
 * server.
 */
@ProviderType
public final class JnlpTokenHolder {

    private static final JnlpTokenHolder INSTANCE = new JnlpTokenHolder();

    private volatile String jnlpToken;
    private volatile String userId;

    private JnlpTokenHolder() {
    }

    /**
     * @return the one holder of this process
     */
    public static JnlpTokenHolder getInstance() {
        return INSTANCE;
    }

    /**
     * @return the jnlp token, or null before it is set
     */
    public String getJnlpToken() {
        return jnlpToken;
    }

    /**
     * @param jnlpToken the jnlp token
     */
    public void setJnlpToken(String jnlpToken) {
        this.jnlpToken = jnlpToken;
    }

    /**
     * @return the user id, or null before it is set
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
