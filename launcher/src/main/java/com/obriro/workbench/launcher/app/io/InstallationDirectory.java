/*
 * Decides whether the launcher may write into its install location by checking two directories
 * obtained from install4j: the installation directory and the application content directory.
 * isWritable fetches both paths and returns false if either is missing. It then requires each to
 * be a directory on a file store that is not read-only, and it applies the Files.isWritable
 * permission test only when the OS is neither Windows nor macOS. The content directory lookup
 * falls back to the install4j.appDir system property, and an IOException from the file-store query
 * is logged and turned into false.
 */
package com.obriro.workbench.launcher.app.io;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.Util;
import com.install4j.api.launcher.Variables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@ProviderType
public class InstallationDirectory {
    private static final Logger logger = Logger.getLogger(InstallationDirectory.class.getName());

    /**
     * The first two names are looked up with Variables.getInstallerVariable, while
     * INSTALL4J_APP_DIR is a JVM system property name read with System.getProperty.
     */
    static final String INSTALLATION_DIR_VAR = "sys.installationDir";
    static final String CONTENT_DIR_VAR = "sys.contentDir";
    static final String INSTALL4J_APP_DIR = "install4j.appDir";

    /**
     * Returns true only when both paths resolve and both pass the private isWritable check; a
     * missing path or an IOException yields false rather than reaching the caller.
     */
    public boolean isWritable() {
        logger.log(Level.INFO, () -> "Checking if installation directory has write privilege");

        final Path installationPath = getInstallationPath();
        if (installationPath == null) {
            logger.log(Level.WARNING, () -> "No installation path found");
            return false;
        }

        final Path currentApplicationContentPath = getCurrentApplicationContentPath();
        if (currentApplicationContentPath == null) {
            logger.log(Level.WARNING, () -> "No current application content path found");
            return false;
        }

        try {
            // The && short-circuits, so the content path is not probed at all once the
            // installation path has failed.
            return isWritable(installationPath) && isWritable(currentApplicationContentPath);
        } catch (IOException e) {
            logger.log(
                    Level.SEVERE,
                    String.format(
                            "Error occurred while checking installation directory '%s' and current app content path '%s'",
                            installationPath.toString(),
                            currentApplicationContentPath.toString()
                    ),
                    e
            );
        }

        return false;
    }

    /**
     * Returns null rather than throwing for a missing, non-String or blank variable, and
     * isWritable treats that null as not writable.
     */
    Path getInstallationPath() {
        final Object installationDirVariable = Variables.getInstallerVariable(INSTALLATION_DIR_VAR);

        if (installationDirVariable == null) {
            logger.log(
                    Level.WARNING,
                    () -> "Could not find the installation directory path among installer variables"
            );

            return null;
        }

        // Only String values are accepted, so String.valueOf below is a plain conversion and never
        // stringifies some other object type.
        if (!(installationDirVariable instanceof String)) {
            logger.log(Level.WARNING, () -> "Provided installation directory variable is not a string");
            return null;
        }

        final String installationPath = String.valueOf(installationDirVariable);
        if (StringUtils.isBlank(installationPath)) {
            logger.log(
                    Level.WARNING,
                    () -> "Installation directory path is empty or blank"
            );

            return null;
        }

        logger.log(
                Level.INFO,
                () -> String.format("Found installation directory path '%s'", installationPath)
        );

        return Paths.get(installationPath);
    }

    Path getCurrentApplicationContentPath() {
        final File currentApplicationContentDirectory = getCurrentApplicationContentResourcesDirectory();
        return currentApplicationContentDirectory != null ? currentApplicationContentDirectory.toPath() : null;
    }

    boolean isWindows() {
        return Util.isWindows();
    }

    boolean isMacOS() {
        return Util.isMacOS();
    }

    /**
     * Example: on Linux, a directory owned by another user on a writable file store passes the
     * first two tests but fails Files.isWritable, giving false. On Windows or macOS the same
     * directory gives true, because the OR skips the permission test there.
     */
    private boolean isWritable(Path path) throws IOException {
        return isDirectory(path)
                && !installationDirectoryReadOnly(path)
                && (isWindows() || isMacOS() || installationDirectoryWritable(path));
    }

    /**
     * Unlike the installation variable, a missing or blank content variable falls back to
     * install4j.appDir, while a non-String value returns null with no fallback.
     */
    private File getCurrentApplicationContentResourcesDirectory() {
        final Object contentDirVariable = Variables.getInstallerVariable(CONTENT_DIR_VAR);

        if (contentDirVariable == null) {
            logger.log(
                    Level.WARNING,
                    () -> "Could not find the content directory path among installer variables"
            );
            return getInstall4jApplicationDirectory();
        }

        if (!(contentDirVariable instanceof String)) {
            logger.log(Level.WARNING, () -> "Provided content directory variable is not a string");
            return null;
        }

        final String contentDir = String.valueOf(contentDirVariable);

        if (StringUtils.isBlank(contentDir)) {
            logger.log(
                    Level.WARNING,
                    () -> "Content directory path is empty or blank"
            );
            return getInstall4jApplicationDirectory();
        }

        logger.log(
                Level.INFO,
                () -> String.format("Returning content directory '%s'", contentDir)
        );

        return new File(contentDir);
    }

    /**
     * Fallback used when the {@link InstallationDirectory#CONTENT_DIR_VAR} installer variable is missing or blank:
     * reads the directory from the install4j.appDir system property.
     *
     * @return the application directory of install4j, or null if the property is blank
     */
    private File getInstall4jApplicationDirectory() {

        final String installationAppDir = System.getProperty(INSTALL4J_APP_DIR);
        logger.log(
                Level.INFO,
                () -> String.format("Application directory is '%s'", installationAppDir)
        );
        if (StringUtils.isBlank(installationAppDir)) {
            logger.log(
                    Level.WARNING,
                    () -> "Current install4j.appDir is blank"
            );
            return null;
        }

        return new File(installationAppDir);
    }

    private boolean isDirectory(Path installationDirectory) {
        final File installationDir = installationDirectory.toFile();
        final boolean isDirectory = installationDir != null && installationDir.isDirectory();

        logger.log(Level.INFO, () -> String.format("Installation directory is directory '%b'", isDirectory));

        return isDirectory;
    }

    /**
     * Files.getFileStore throws IOException, for instance when the path does not exist;
     * isDirectory comes first in the && chain, so a missing path never reaches this call.
     */
    private boolean installationDirectoryReadOnly(Path installationDirectory) throws IOException {
        final boolean readOnly = Files.getFileStore(installationDirectory).isReadOnly();

        logger.log(Level.INFO, () -> String.format("Installation directory readonly '%b'", readOnly));

        return readOnly;
    }

    /**
     * Reached only on systems other than Windows and macOS; it checks whether the current process
     * has write access to the path.
     */
    private boolean installationDirectoryWritable(Path installationDirectory) {
        final boolean writable = Files.isWritable(installationDirectory);

        logger.log(Level.INFO, () -> String.format("Installation directory writable '%b'", writable));

        return writable;
    }
}
