/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.launcher;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The compiler and installer variables an install4j launcher carries. This stand-in takes them
 * from Java system properties of the same name, for example {@code -Dsys.version=1.0}.
 */
public final class Variables {

    private static final String INSTALLER_VARIABLE_PREFIX = "sys.";

    private Variables() {
    }

    /**
     * @param name the variable name
     * @return the value, or null when unset
     * @throws IOException never in this stand-in; declared as the runtime does
     */
    public static String getCompilerVariable(String name) throws IOException {
        return System.getProperty(name);
    }

    /**
     * @param name the variable name
     * @return the value, or null when unset
     */
    public static Object getInstallerVariable(String name) {
        return System.getProperty(name);
    }

    /**
     * @return every system property whose name starts with "sys."
     */
    public static Map<String, Object> getInstallerVariables() {
        Map<String, Object> variables = new TreeMap<>();
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith(INSTALLER_VARIABLE_PREFIX))
                .forEach(name -> variables.put(name, System.getProperty(name)));
        return variables;
    }
}
