/*
 * Turns a caller-supplied path string into an existing File, or throws a
 * WorkbenchLauncherException; it never returns null. getFile rejects blank input, uses an absolute
 * path as given, and passes a relative one to getFileFromCurrentPath, which anchors it at the
 * JVM's user.dir working directory. Both branches then share one existence check and one error.
 */
package com.obriro.workbench.launcher.app.io;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@ProviderType
public class FileRetriever {

    private static final Logger logger = Logger.getLogger(FileRetriever.class.getName());

    /**
     *
     * @param inputFilePath
     *          can either be a relative or absolute path to a file
     *
     * @return
     *          returns the {@link File} provided by the input file path
     */
    public File getFile(String inputFilePath) {

        // Blank covers null, empty and whitespace-only input; the exception argument is the fixed
        // text N/A because there is no path to report.
        if (StringUtils.isBlank(inputFilePath)) {
            logger.log(Level.SEVERE, () -> "Provided input file is invalid");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Provided input file is invalid")
                    .setError(WorkbenchLauncherError.INVALID_INPUT_FILE_PATH)
                    .addExceptionArgument("N/A")
                    .build();
        }

        final Path path = Paths.get(inputFilePath);

        final File inputFile;
        // Whether a path is absolute depends on the platform: on Windows "C:\data\a.txt" is
        // absolute, but "\data\a.txt" has no drive and so is resolved against user.dir.
        if (path.isAbsolute()) {
            logger.log(Level.INFO, () -> String.format("Received absolute file path '%s'", inputFilePath));

            inputFile = path.toFile();
        } else {
            logger.log(Level.INFO, () -> String.format("Received relative file path '%s'", inputFilePath));

            inputFile = getFileFromCurrentPath(inputFilePath);
        }
        logger.log(Level.INFO, () -> String.format("Prepared input file path '%s'", inputFile.getAbsolutePath()));

        // exists() is also true for directories, so a directory path passes here; the returned
        // File is not checked for being a regular file or being readable.
        if (!inputFile.exists()) {
            logger.log(
                Level.SEVERE,
                () -> String.format("Provided input file '%s' does not exist", inputFile.getAbsolutePath())
            );

            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage(String.format("Provided input file '%s' does not exist", inputFile.getAbsolutePath()))
                    .setError(WorkbenchLauncherError.INVALID_INPUT_FILE_PATH)
                    .addExceptionArgument(inputFile.getAbsolutePath())
                    .build();
        }

        return inputFile;
    }

    /**
     * Example: with user.dir "/home/u/work" and input "conf/a.xml", the result is
     * "/home/u/work/conf/a.xml"; segments such as "../" stay in the path unnormalised.
     */
    private File getFileFromCurrentPath(String inputFilePath) {
        final String currentLaunchDirectoryPath = System.getProperty("user.dir");
        logger.log(Level.INFO, () -> String.format("Current launch directory path '%s'", currentLaunchDirectoryPath));

        if (StringUtils.isBlank(currentLaunchDirectoryPath)) {
            logger.log(Level.SEVERE, () -> "Current launch directory path is null");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Current launch directory path is null")
                    .setError(WorkbenchLauncherError.INVALID_CURRENT_LAUNCH_DIRECTORY)
                    .build();
        }

        return new File(currentLaunchDirectoryPath, inputFilePath);
    }
}
