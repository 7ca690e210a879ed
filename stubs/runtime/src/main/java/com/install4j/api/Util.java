/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api;

/**
 * Platform questions of the install4j runtime, answered from the os.name system property.
 */
public final class Util {

    private Util() {
    }

    /**
     * @return true when running on Windows
     */
    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    /**
     * @return true when running on macOS
     */
    public static boolean isMacOS() {
        return osName().startsWith("mac");
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }
}
