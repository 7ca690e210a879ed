/*
 * Holds environment variable names as string constants in a class that cannot be instantiated; the
 * version retriever uses JAVA_HOME and the three JVM option names when it prepares the environment
 * of the java -version probe process.
 */
package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

/**
 * Java environment variable names used by the workbench launcher.
 */
@ProviderType
public class EnvironmentVariable {

    public static final String JAVA_HOME = "JAVA_HOME";
    public static final String _JAVA_OPTIONS = "_JAVA_OPTIONS";
    public static final String IBM_JAVA_OPTIONS = "IBM_JAVA_OPTIONS";
    public static final String JAVA_TOOL_OPTIONS = "JAVA_TOOL_OPTIONS";

    public static final String OBRIRO_JAVA_OPTIONS = "OBRIRO_JAVA_OPTIONS";
    public static final String OBRIRO_IBM_JAVA_OPTIONS = "OBRIRO_IBM_JAVA_OPTIONS";
    public static final String OBRIRO_JAVA_TOOL_OPTIONS = "OBRIRO_JAVA_TOOL_OPTIONS";

    private EnvironmentVariable() {
        // Exists only to defeat instantiation
    }
}
