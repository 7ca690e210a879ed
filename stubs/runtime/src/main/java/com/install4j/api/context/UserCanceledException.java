/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.context;

/**
 * Thrown by the install4j runtime when the user cancels an action.
 */
public class UserCanceledException extends Exception {
}
