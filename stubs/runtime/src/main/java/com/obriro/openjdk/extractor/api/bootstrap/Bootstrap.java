/*
 * Working replacement for the maker's OpenJDK extractor library (not served by any registry): only
 * the members the workbench launcher calls.
 */
package com.obriro.openjdk.extractor.api.bootstrap;

import aQute.bnd.annotation.ProviderType;

import java.io.File;
import java.util.Set;

/**
 * A downloaded bootstrap environment: the extracted JDK and the jars.
 */
@ProviderType
public class Bootstrap {

    private final File javaHome;
    private final Set<File> jars;

    Bootstrap(File javaHome, Set<File> jars) {
        this.javaHome = javaHome;
        this.jars = jars;
    }

    /**
     * @return the home folder of the extracted JDK
     */
    public File getJavaHome() {
        return javaHome;
    }

    /**
     * @return the downloaded jars
     */
    public Set<File> getJars() {
        return jars;
    }
}
