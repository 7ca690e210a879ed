/*
 * Working replacement for the maker's OpenJDK extractor library (not served by any registry): only
 * the members the workbench launcher calls.
 */
package com.obriro.openjdk.extractor.api.install;

import aQute.bnd.annotation.ProviderType;

/**
 * Names the platform of the running JVM the way JDK maps do.
 */
@ProviderType
public final class OpenJDKPlatform {

    private OpenJDKPlatform() {
    }

    /**
     * @return "windows", "mac" or "linux" from os.name, otherwise os.name in lower case
     */
    public static String currentOS() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows")) {
            return "windows";
        }
        if (osName.startsWith("mac")) {
            return "mac";
        }
        if (osName.startsWith("linux")) {
            return "linux";
        }
        return osName;
    }

    /**
     * @return "x64" for amd64 and x86_64, "x32" for x86, i386 and i686, otherwise os.arch as it is
     */
    public static String currentArchitecture() {
        String architecture = System.getProperty("os.arch");
        switch (architecture) {
            case "amd64":
            case "x86_64":
                return "x64";
            case "x86":
            case "i386":
            case "i686":
                return "x32";
            default:
                return architecture;
        }
    }
}
