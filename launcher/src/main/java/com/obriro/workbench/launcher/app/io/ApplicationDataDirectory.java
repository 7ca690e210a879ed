package com.obriro.workbench.launcher.app.io;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@ProviderType
public class ApplicationDataDirectory {
    private static final Logger logger = Logger.getLogger(ApplicationDataDirectory.class.getName());
    /**
     * Relative to the user's home directory, so it resolves to a hidden ".step" folder holding a
     * "workbenchlauncher" subfolder on every platform.
     */
    private static final String APPLICATION_DATA = ".step" + File.separator + "workbenchlauncher";
    private static final String LOGS = "logs";

    /**
     * Gets the logs directory for the application
     *
     * @return the logs directory for this program, this is underneath the application data directory
     */
    public File getLogsDir() {
        File applicationDataDir = getApplicationDataDir();
        // Defensive only: getApplicationDataDir never returns null and instead throws when
        // user.home is blank, so that exception reaches callers of this method too.
        if (applicationDataDir == null) {
            return null;
        }

        // Only builds the path; the logs directory is not created here, so callers must create it
        // before writing.
        final File logsDir = new File(applicationDataDir, LOGS);
        logger.log(Level.INFO, () -> String.format("Logs directory '%s'", logsDir.getAbsolutePath()));

        return logsDir;
    }

    /**
     * Get the user's home directory
     *
     * @return the user's home directory
     * @throws WorkbenchLauncherException
     *         if the user.home property is null or blank
     */
    public File getUserHomeDir() {
        String userHomeProperty = System.getProperty("user.home");
        // A blank value such as "   " is rejected like null, because new File("   ") would resolve
        // against the working directory instead of a home folder.
        if (StringUtils.isBlank(userHomeProperty)) {
            logger.log(Level.SEVERE, "Current user.home is null or blank");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Current user.home is null or blank")
                    .setError(WorkbenchLauncherError.INVALID_USER_HOME)
                    .build();
        }

        final File userHomeDir = new File(userHomeProperty);
        logger.log(Level.INFO, () -> String.format("User home directory '%s'", userHomeDir.getAbsolutePath()));

        return userHomeDir;
    }

    /**
     * Gets the application data directory for the application. This will be a hidden directory underneath the user's
     * home directory
     *
     * @return the application data directory
     */
    public File getApplicationDataDir() {
        File userHomeDir = getUserHomeDir();
        // Throws WorkbenchLauncherException through getUserHomeDir when user.home is null or
        // blank; the directory itself is neither checked nor created.
        final File applicationDataDir = new File(userHomeDir, APPLICATION_DATA);
        logger.log(Level.INFO, () -> String.format("Application data directory '%s'", applicationDataDir.getAbsolutePath()));

        return applicationDataDir;
    }

    /**
     * Finds the security directory underneath the application data directory, creating it if it does not exist.
     *
     * @return the security directory
     */
    public File getSecurityDir() {
        logger.log(Level.INFO, () -> "Getting security directory");
        File applicationDataDir = getApplicationDataDir();
        // Cannot be true with the current getApplicationDataDir, which throws instead of returning
        // null.
        if (applicationDataDir == null) {
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not determine application directory")
                    .setError(WorkbenchLauncherError.COULD_NOT_DETERMINE_APPLICATION_DATA_DIRECTORY)
                    .build();
        }

        final File securityDir = new File(applicationDataDir, "security");
        if (!securityDir.exists()) {
            // Logged first because mkdirs also creates a missing application data directory, which
            // helps diagnose a first launch.
            logger.log(Level.INFO, () -> String.format("Application data directory exists '%b'", applicationDataDir.exists()));
            logger.log(Level.INFO, () -> "Creating security directory");
            // The mkdirs result is ignored, so a failed creation still returns a path that does
            // not exist.
            securityDir.mkdirs();
        }

        logger.log(Level.INFO, () -> String.format("Security directory '%s'", securityDir.getAbsolutePath()));

        return securityDir;
    }
}
