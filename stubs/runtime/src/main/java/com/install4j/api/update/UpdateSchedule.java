/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.update;

/**
 * How often the update check runs.
 */
public enum UpdateSchedule {
    /** On every start of the application. */
    ON_EVERY_START
}
