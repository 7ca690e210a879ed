/*
 * Handles install4j startup notifications carrying files to open. The parameter string is split
 * into quoted paths, paths that don't exist or aren't regular files are dropped, and each
 * remaining file is launched in turn through one WorkbenchLauncherExecutor that is closed
 * afterwards. A failure on one file is logged and shown for that file without stopping the others.
 */
package com.obriro.workbench.launcher.app;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.launcher.StartupNotification;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherErrorViewer;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@ProviderType
class WorkbenchLauncherStartupEventListener implements StartupNotification.Listener {
    private static final Logger logger = Logger.getLogger(WorkbenchLauncherStartupEventListener.class.getName());

    @Override
    public void startupPerformed(String parameters) {
        logger.log(Level.INFO, () -> String.format("Received open file event '%s'", parameters));
        // One executor per notification, so all files from one event share one worker thread and
        // their tasks run in order.
        WorkbenchLauncherExecutor workbenchLauncherExecutor = new WorkbenchLauncherExecutor();
        try {
            getInputFiles(parameters).stream()
                    .forEach(input -> runLauncher(workbenchLauncherExecutor, input));
        } finally {
            workbenchLauncherExecutor.close();
        }
    }

    private List<File> getInputFiles(String parameters) {
        if (parameters == null || parameters.isEmpty()) {
            logger.log(Level.INFO, () -> "No parameters provided");
            return Collections.emptyList();
        }
        String fileNames = removeTrailingQuotationMarks(parameters);
        logger.log(Level.INFO, () -> String.format("File names without trailing quotation marks '%s'", fileNames));
        // Paths arrive like "a.wb" "b.wb"; after the outer quotes are stripped this reads a.wb"
        // "b.wb, and splitting on quote-space-quote yields a.wb and b.wb. A single unquoted path
        // passes through whole. Dropped paths are not logged.
        return Arrays
                .stream(fileNames.split("\" \""))
                .map(File::new)
                .filter(File::exists)
                .filter(File::isFile)
                .peek(file -> logger.log(Level.FINEST, () -> String.format("Collecting input file '%s'", file.getAbsolutePath())))
                .collect(Collectors.toList());
    }

    private String removeTrailingQuotationMarks(String input) {
        // Removes at most one quote at the start and one at the end; inner quotes stay for the
        // split.
        return input.replaceAll("^\"|\"$", "");
    }

    private void runLauncher(WorkbenchLauncherExecutor workbenchLauncherExecutor, File inputFile) {
        try {
            logger.log(Level.INFO, () -> String.format("Running launcher for file '%s'", inputFile.getAbsolutePath()));
            workbenchLauncherExecutor.launch(inputFile);
        } catch (WorkbenchLauncherException e) {
            logger.log(Level.SEVERE,
                    String.format("Could not launch workbench from input file '%s'", inputFile.getAbsolutePath()),
                    e);
            new WorkbenchLauncherErrorViewer().view(inputFile, e);
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    String.format("Unknown error occurred while launching application from input file '%s'", inputFile.getAbsolutePath()),
                    e);
            new WorkbenchLauncherErrorViewer().view(inputFile, true);

        }
    }
}
