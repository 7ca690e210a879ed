package com.obriro.workbench.launcher.app.error;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.report.WorkbenchLauncherIncidentReportGenerator;
import com.obriro.workbench.launcher.app.io.ApplicationDataDirectory;
import com.obriro.workbench.launcher.app.swing.SwingExecutor;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class that is responsible for showing the workbench launcher error dialog.
 */
@ProviderType
public class WorkbenchLauncherErrorViewer {

    private final static Logger logger = Logger.getLogger(WorkbenchLauncherErrorViewer.class.getName());

    private final SwingExecutor swingExecutor = new SwingExecutor();
    private final ApplicationDataDirectory applicationDataDirectory = new ApplicationDataDirectory();

    /**
     * Default constructor.
     */
    public WorkbenchLauncherErrorViewer() {
    }

    /**
     * Shows an error window.
     *
     * @param includeLogsLocation {@code true} if the logs location should be displayed
     */
    public void view(boolean includeLogsLocation) {
        // With no exception the window shows the UNKNOWN error with no arguments and no
        // configuration file.
        view(WorkbenchLauncherError.UNKNOWN, null, null, includeLogsLocation);
    }

    /**
     * Shows an error window.
     *
     * @param configurationFile   the workbench configuration file
     * @param includeLogsLocation {@code true} if the logs location should be displayed
     */
    public void view(File configurationFile, boolean includeLogsLocation) {
        view(WorkbenchLauncherError.UNKNOWN, null, configurationFile, includeLogsLocation);
    }

    /**
     * Shows an error window.
     *
     * @param workbenchException a workbench launcher exception that should be displayed
     */
    public void view(WorkbenchLauncherException workbenchException) {
        view(null, workbenchException);
    }

    /**
     * Shows an error window.
     *
     * @param configurationFile  the workbench configuration file
     * @param workbenchException a workbench launcher exception that should be displayed
     */
    public void view(File configurationFile, WorkbenchLauncherException workbenchException) {
        // A null exception still opens a window, as UNKNOWN and always with the logs location.
        if (workbenchException == null) {
            view(WorkbenchLauncherError.UNKNOWN, null, null, true);
            return;
        }

        // An exception with no error set falls back to UNKNOWN so the window always has keys to
        // show.
        final WorkbenchLauncherError error = workbenchException.getLauncherError() != null
                ? workbenchException.getLauncherError()
                : WorkbenchLauncherError.UNKNOWN;
        final List<String> exceptionArguments = workbenchException.getExceptionArguments();
        final boolean includeLogsLocation = workbenchException.includeLogsLocation();

        view(error, exceptionArguments, configurationFile, includeLogsLocation);
    }

    private void view(WorkbenchLauncherError error, List<String> exceptionArguments, File configurationFile, boolean includeLogsLocation) {
        // The message is built only if SEVERE is enabled for this logger.
        logger.log(Level.SEVERE, () -> String.format("Error occurred while starting workbench '%s'", error));

        // Arguments, logs path and report generator are all computed on the calling thread, so the
        // Swing task only builds and opens the window.
        final String[] exceptionArgumentsArray = getExceptionArgumentsArray(exceptionArguments);
        // Null when not requested or when no logs directory can be determined.
        final String logsDirectory = includeLogsLocation ? getLogsDirectory() : null;
        final WorkbenchLauncherIncidentReportGenerator incidentReportGenerator = createIncidentReportGenerator(configurationFile);

        swingExecutor.invokeLater(() -> new WorkbenchLauncherErrorWindow(
                error, exceptionArgumentsArray, logsDirectory, incidentReportGenerator).open());
    }

    private String[] getExceptionArgumentsArray(List<String> exceptionArguments) {
        // A null list stays null rather than becoming an empty array.
        return exceptionArguments != null ? exceptionArguments.toArray(new String[exceptionArguments.size()]) : null;
    }

    private String getLogsDirectory() {
        final File logsDir = applicationDataDirectory.getLogsDir();
        if (logsDir == null) {
            return null;
        }

        return logsDir.getAbsolutePath();
    }

    private WorkbenchLauncherIncidentReportGenerator createIncidentReportGenerator(File configurationFile) {
        // The logs directory is passed even when the logs location is not displayed, and may be
        // null.
        final File logsDir = applicationDataDirectory.getLogsDir();
        return new WorkbenchLauncherIncidentReportGenerator(configurationFile, logsDir);
    }

}
