/*
 * Finds the version of a Java installation by running its executable with -version and reading the
 * version string from what it prints. getJavaVersion validates the directory and executable name,
 * starts the process through buildProcess, waits for it and reads its merged output. It then takes
 * the quoted version from the first matching line and wraps it in a WorkbenchJavaVersion. Bad
 * parameters, a non-zero exit code, I/O errors and missing version text surface as
 * WorkbenchLauncherException, mostly with INVALID_JAVA_VERSION.
 */
package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for checking which java version is currently available in machine where this is currently executed.
 */
@ProviderType
public class WorkbenchJavaVersionRetriever {

    private static final Logger logger = Logger.getLogger(WorkbenchJavaVersionRetriever.class.getName());
    /**
     * Matches a whole line containing a quoted version; for the line openjdk version "11.0.2"
     * group 1 is 11.0.2. The group is greedy, so it runs to the last quote on the line.
     */
    private static final Pattern JAVA_PROCESS_VERSION_PATTERN = Pattern.compile(".* version \"(.*)\".*");
    private static final String VERSION_COMMAND = "-version";

    /**
     * Creates a new Java process running with {@code "-version"} command and retrieves version from process output.
     *
     * @param javaHome       - root directory of java installation
     * @param javaExecutable - name of java executable
     * @return {@link WorkbenchJavaVersion}
     */
    public WorkbenchJavaVersion getJavaVersion(final File javaHome, final String javaExecutable) {
        validateJavaParameters(javaHome, javaExecutable);

        final String processVersionResult = getVersionFromJavaProcess(javaHome, javaExecutable);
        final String workbenchJavaVersion = parseFullJavaVersion(processVersionResult);

        logger.log(Level.INFO, () -> String.format("Running on java version '%s'", workbenchJavaVersion));

        // A null result, from empty output or no matching line, ends here rather than in the
        // version constructor.
        if (StringUtils.isBlank(workbenchJavaVersion)) {
            logger.log(Level.SEVERE, () -> "Could not determine java version");

            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not determine java version")
                    .setError(WorkbenchLauncherError.INVALID_JAVA_VERSION)
                    .build();
        }

        return new WorkbenchJavaVersion(workbenchJavaVersion);
    }

    /**
     * Package-private and returns a started process; the caller owns it and must read its output
     * and destroy it.
     */
    Process buildProcess(final File javaHome, final String javaExecutable) throws IOException {
        final ProcessBuilder processBuilder = new ProcessBuilder();
        // The working directory is the installation root, and JAVA_HOME in the child points to the
        // same directory as an absolute path.
        processBuilder.directory(javaHome);
        processBuilder.environment().put(EnvironmentVariable.JAVA_HOME, javaHome.getAbsolutePath());
        // The three option variables are set to empty strings rather than removed, so values
        // inherited from the launcher's environment do not reach the probe JVM.
        processBuilder.environment().put(EnvironmentVariable._JAVA_OPTIONS, "");
        processBuilder.environment().put(EnvironmentVariable.IBM_JAVA_OPTIONS, "");
        processBuilder.environment().put(EnvironmentVariable.JAVA_TOOL_OPTIONS, "");

        processBuilder.command(javaExecutable, VERSION_COMMAND);
        // java -version writes its text to standard error, so merging the streams makes it
        // readable from getInputStream.
        processBuilder.redirectErrorStream(true);

        return processBuilder.start();
    }

    private void validateJavaParameters(final File javaHome, final String javaExecutable) throws WorkbenchLauncherException {
        // A missing path or a regular file fails the same way as null, with INVALID_JAVA_HOME.
        if (javaHome == null || !javaHome.exists() || !javaHome.isDirectory()) {
            logger.log(Level.SEVERE, () -> "Provided java home is null");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Provided java home is null")
                    .setError(WorkbenchLauncherError.INVALID_JAVA_HOME)
                    .build();
        }

        if (StringUtils.isBlank(javaExecutable)) {
            logger.log(Level.SEVERE, () -> "Provided java executable is blank");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Provided java executable is null")
                    .setError(WorkbenchLauncherError.INVALID_JAVA_HOME)
                    .build();
        }
    }

    private String getVersionFromJavaProcess(final File javaHome, final String javaExecutable) {
        try {
            final Process process = buildProcess(javaHome, javaExecutable);

            // Blocks until the child exits; the output is read only afterwards, and only when the
            // exit code is zero.
            process.waitFor();

            if (process.exitValue() != 0) {
                logger.log(Level.SEVERE, () -> String.format("Process determining java version ended up with failure. Exit code = '%d'", process.exitValue()));

                // With redirectErrorStream set, the failure details are in the input stream, which
                // is logged and closed; destroy releases the other streams.
                logErrorStreamFromProcess(process);
                process.destroy();

                throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                        .setMessage(String.format("Process determining java version ended up with failure. Exit code = '%d'", process.exitValue()))
                        .setError(WorkbenchLauncherError.INVALID_JAVA_VERSION)
                        .build();
            }

            final String result;
            // The whole merged output is read as UTF-8, and the stream is closed before the
            // process is destroyed.
            try (final InputStream inputStream = process.getInputStream()) {
                result = inputStream != null ? IOUtils.toString(inputStream, Charset.forName("UTF-8")) : null;
            }

            process.destroy();

            return result;
        } catch (final InterruptedException | IOException e) {
            logger.log(Level.SEVERE, "Process determining java version ended up with failure", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Process determining java version ended up with failure")
                    .setError(WorkbenchLauncherError.INVALID_JAVA_VERSION)
                    .build();
        }
    }

    private String parseFullJavaVersion(final String processVersionResult) {
        logger.log(Level.INFO, () -> String.format("Parsing received java version process result '%s'", processVersionResult));

        if (StringUtils.isBlank(processVersionResult)) {
            return null;
        }

        try (final StringReader stringReader = new StringReader(processVersionResult);
             final BufferedReader reader = new BufferedReader(stringReader)) {
            // Calling find and then matches on the same matcher requires the pattern to cover the
            // whole line; the first such line wins and later lines are not parsed.
            final Optional<String> foundVersion = reader.lines()
                    .peek(line -> logger.log(Level.FINEST, () -> String.format("Parsing single java version line '%s'", line)))
                    .map(JAVA_PROCESS_VERSION_PATTERN::matcher)
                    .filter(matcher -> matcher.find() && matcher.matches())
                    .map(matcher -> matcher.group(1))
                    .peek(matchedVersion -> logger.log(Level.FINEST, () -> String.format("Found matching version '%s'", matchedVersion)))
                    .findFirst();

            if (foundVersion.isPresent()) {
                return foundVersion.get();
            }
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "Error occurred while parsing java version", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Error occurred while parsing java version")
                    .setCause(e)
                    .setError(WorkbenchLauncherError.INVALID_JAVA_VERSION)
                    .build();
        }

        logger.log(Level.WARNING, () -> "Could not find valid java version in process output");

        return null;
    }

    /**
     * Logs the whole output as one SEVERE entry and swallows any read failure, so the caller still
     * throws its own exit-code exception.
     */
    private void logErrorStreamFromProcess(final Process startedProcess) {
        try (final InputStream errorStream = startedProcess.getInputStream()) {
            final String error = IOUtils.toString(errorStream, "UTF-8");

            logger.log(Level.SEVERE, error);
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Could not parse started process error stream", e);
        }
    }

}
