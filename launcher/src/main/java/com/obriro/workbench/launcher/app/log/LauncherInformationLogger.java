/*
 * Writes a framed block of installer build facts to the log at INFO level. Each value is read from
 * the install4j compiler variables, and both name and value are masked through LogAnonimizer
 * before output. Variables are logged one per line in a fixed order, and a failure to read one
 * does not stop the rest.
 */
package com.obriro.workbench.launcher.app.log;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.launcher.Variables;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@ProviderType
public class LauncherInformationLogger {

    private static final Logger logger = Logger.getLogger(LauncherInformationLogger.class.getName());

    /**
     * LinkedHashSet keeps insertion order, so the log lists these names in the order written here.
     */
    private static final Set<String> APPLICATION_INFORMATION_VARIABLES = Collections
            .unmodifiableSet(new LinkedHashSet<String>() {
                {
                    add("sys.version");
                    add("sys.shortName");
                    add("sys.fullName");
                    add("sys.publisher");
                    add("sys.publisherUrl");
                    add("sys.setName");
                    add("sys.platform");
                    add("sys.languageId");
                    add("sys.javaMinVersion");
                    add("sys.javaMaxVersion");
                    add("sys.install4jHome");
                    add("sys.applicationId");
                    add("sys.updatesUrl");
                }
            });

    public void logApplicationInformation() {

        logger.log(Level.INFO, () -> "--------------------------------------");
        logger.log(Level.INFO, () -> "Acme Software STEP Workbench Launcher information");
        APPLICATION_INFORMATION_VARIABLES.stream().forEach(this::logSingleVariable);
        logger.log(Level.INFO, () -> "--------------------------------------");
    }

    private void logSingleVariable(String variableName) {
        try {
            // Each name is read separately, so an IOException affects only this one line.
            final String variableValue = Variables.getCompilerVariable(variableName);
            logger.log(Level.INFO, () -> String.format("'%s' = '%s'",
                    LogAnonimizer.anonimizeLogEntry(variableName),
                    LogAnonimizer.anonimizeLogEntry(variableValue)));
        } catch (final IOException e) {
            // The failure is logged with its stack trace and swallowed, letting the loop go on to
            // the next variable.
            logger.log(Level.SEVERE, "Could not retrieve variable " + variableName, e);
        }
    }
}
