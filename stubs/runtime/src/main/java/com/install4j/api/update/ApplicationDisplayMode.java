/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.update;

/**
 * How an update check may interact with the user.
 */
public enum ApplicationDisplayMode {
    /** No user interaction. */
    UNATTENDED
}
