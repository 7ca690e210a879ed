/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.launcher;

/**
 * The launcher's splash screen. This stand-in shows none, so hiding does nothing.
 */
public final class SplashScreen {

    private SplashScreen() {
    }

    /**
     * Hides the splash screen.
     */
    public static void hide() {
    }
}
