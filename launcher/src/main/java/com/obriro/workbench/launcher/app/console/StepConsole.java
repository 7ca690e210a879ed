/*
 * Opens an optional log window that shows everything written to System.out, System.err and the
 * root java.util.logging logger. initConsole reads a system property and, only when it is "true",
 * builds the window, then an output stream that feeds the window's listener, then an interceptor
 * that points the standard streams and the root logger at that stream, and finally shows the
 * window. All of this runs inside one swingExecutor.invokeAndWait call. Any failure other than a
 * WorkbenchLauncherException is logged and rethrown wrapped with
 * COULD_NOT_INITIALIZE_STEP_CONSOLE.
 */
package com.obriro.workbench.launcher.app.console;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.swing.SwingExecutor;

import java.awt.Dialog;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.WindowConstants;

/**
 * Step console is a utility to display standard output and error output stream in a separate window.
 * <p>
 * Step console is enabled only if the {@code obriro.step.console.log.enabled} VM parameter is set to {@code true}.
 */
@ProviderType
public class StepConsole {
    private static final Logger logger = Logger.getLogger(StepConsole.class.getName());

    private static final String STEP_CONSOLE_LOG_VM_PARAMETER = "obriro.step.console.log.enabled";

    private final SwingExecutor swingExecutor = new SwingExecutor();

    /**
     * Initializes step console window and its dependencies.
     */
    public void initConsole() {
        if (!stepConsoleEnabled()) {
            logger.log(Level.FINEST, () -> "Step console is disabled");
            return;
        }

        try {
            swingExecutor.invokeAndWait(() -> {
                // The order matters here: the stream needs the window's listener, and redirection
                // is in place before the window is shown.
                StepConsoleLogWindow consoleLogWindow = createConsoleLogWindow();
                StepConsoleLogOutputStream consoleLogStream = createConsoleLogStream(consoleLogWindow.getConsoleLogsListener());
                createLogsInterceptor(consoleLogStream);
                openConsoleLogWindow(consoleLogWindow);
            });
        } catch (WorkbenchLauncherException e) {
            // This exception already carries its own error code, so it passes through unwrapped
            // instead of being nested inside a second one.
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not properly initialize console", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not properly initialize console")
                    .setCause(e)
                    .setError(WorkbenchLauncherError.COULD_NOT_INITIALIZE_STEP_CONSOLE)
                    .build();
        }
    }

    private boolean stepConsoleEnabled() {
        // Boolean.valueOf ignores case and returns false for null, so an unset property, or any
        // value other than "true", leaves the streams untouched.
        String property = System.getProperty(STEP_CONSOLE_LOG_VM_PARAMETER);
        return Boolean.TRUE.equals(Boolean.valueOf(property));
    }

    private StepConsoleLogWindow createConsoleLogWindow() {
        return new StepConsoleLogWindow();
    }

    private StepConsoleLogOutputStream createConsoleLogStream(StepConsoleLogListener consoleLogListener) {
        return new StepConsoleLogOutputStream(consoleLogListener);
    }

    private void createLogsInterceptor(StepConsoleLogOutputStream consoleLogStream) {
        new StepConsoleLogInterceptor().interceptLogs(consoleLogStream);
    }

    private void openConsoleLogWindow(StepConsoleLogWindow logWindow) {
        logWindow.toFront();
        // TOOLKIT_EXCLUDE keeps the console usable while any modal dialog of the application is
        // open.
        logWindow.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
        logWindow.setVisible(true);
        logWindow.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing from the window frame disposes the dialog, and windowClosed then routes through
        // close(), which hides the dialog and disposes it together with its listener.
        logWindow.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                logWindow.close();
            }
        });
    }
}
