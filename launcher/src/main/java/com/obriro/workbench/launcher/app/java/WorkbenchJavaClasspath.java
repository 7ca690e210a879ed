package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class creating a new process classpath.
 */
@ProviderType
public class WorkbenchJavaClasspath {

    private static final Logger logger = Logger.getLogger(WorkbenchJavaClasspath.class.getName());

    /**
     * Creates a new java classpath appending provided bootstrap {@link File files} to current classpath jars.
     * The provided bootstrap {@link File files} are appended at the first position in new classpath while current classpath jars are appended after.
     *
     * @param bootstrapJars - bootstrap {@link File files} to append to classpath.
     * @return single string containing multiple classpath jars entries (absolute path) split by {@link File#pathSeparator}.
     */
    public String createNewClasspath(final List<File> bootstrapJars) {
        // The result puts bootstrap jars first so their classes shadow the same classes on the
        // current classpath.
        final List<String> currentClasspathJars = getCurrentClasspathJars();
        final List<String> jarsToAppendToClasspath = convertJarsToAppend(bootstrapJars);

        logger.log(Level.FINEST, () -> String.format("Current classpath '%s'", currentClasspathJars.stream().collect(Collectors.joining(" "))));
        logger.log(Level.FINEST, () -> String.format("Jars to append to classpath '%s'", jarsToAppendToClasspath.stream().collect(Collectors.joining(" "))));

        // Example: bootstrap [a.jar], current [b.jar, c.jar] on Linux gives
        // "/abs/a.jar:/abs/b.jar:/abs/c.jar".
        return Stream.of(jarsToAppendToClasspath, currentClasspathJars).flatMap(Collection::stream)
                .collect(Collectors.joining(File.pathSeparator));
    }

    private List<String> getCurrentClasspathJars() {
        final String classpath = System.getProperty("java.class.path");

        if (classpath == null) {
            return Collections.emptyList();
        }

        // Entries that do not exist on disk are dropped, and the survivors are made absolute, so a
        // relative classpath stays valid when the child process runs in another directory.
        final String[] jars = classpath.split(File.pathSeparator);

        return Arrays.stream(jars)
            .map(File::new)
            .filter(File::exists)
            .map(File::toPath)
            .map(Path::toAbsolutePath)
            .map(Path::toString)
            .collect(Collectors.toList());
    }

    private List<String> convertJarsToAppend(final List<File> jarsToAppend) {
        // A null list adds nothing; only existing files are kept.
        if (jarsToAppend == null) {
            return Collections.emptyList();
        }

        return jarsToAppend.stream()
                .filter(File::exists)
                .map(File::getAbsolutePath)
                .collect(Collectors.toList());
    }
}
