/*
 * Validates an input file, reads the local workbench configuration from it and the server
 * configuration it points to, then queues work on a single-threaded executor: an update task first
 * when the server enables auto update, then the start task. With one worker thread the tasks run
 * in submission order, so the start task begins only after the update task has finished.
 * Configuration reads run on the caller's thread, so their exceptions reach the caller, while
 * failures inside tasks stay there. Callers must call close after launching; the package-visible,
 * non-final create and read methods can be overridden by subclasses.
 */
package com.obriro.workbench.launcher.app;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.config.WorkbenchConfiguration;
import com.obriro.workbench.launcher.app.config.WorkbenchConfigurationReader;
import com.obriro.workbench.launcher.app.config.server.WorkbenchServerConfiguration;
import com.obriro.workbench.launcher.app.config.server.WorkbenchServerConfigurationReader;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.log.ThreadDumpsLogger;
import com.obriro.workbench.launcher.app.update.WorkbenchLauncherUpdaterTask;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

@ProviderType
class WorkbenchLauncherExecutor {
    private static final Logger logger = Logger.getLogger(WorkbenchLauncherExecutor.class.getName());

    /**
     * Created per instance, so each executor object owns one worker thread and registers one
     * shutdown hook.
     */
    private ExecutorService executorService = createExecutorService();

    void launch(File inputFile) {
        if (!validFile(inputFile)) {
            // Invalid input becomes an exception whose argument is the absolute path, or N/A for
            // null, for use in the error view.
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Provided input file is invalid")
                    .setError(WorkbenchLauncherError.INVALID_INPUT_FILE_PATH)
                    .addExceptionArgument(inputFile != null ? inputFile.getAbsolutePath() : "N/A")
                    .build();
        }

        new ThreadDumpsLogger().dump();
        WorkbenchConfiguration configuration = readConfiguration(inputFile);
        // Derived from the base URL and JNLP token of the local configuration; a failure here
        // means neither task is queued.
        WorkbenchServerConfiguration serverConfiguration = readServerConfiguration(configuration);
        updateApplication(configuration, serverConfiguration);
        WorkbenchLauncherStartTask launchTask = createLauncherStartTask(inputFile, configuration, serverConfiguration);
        // Queued behind any update task; launch returns without waiting for either.
        executorService.submit(launchTask);
    }

    WorkbenchLauncherStartTask createLauncherStartTask(File inputFile, WorkbenchConfiguration configuration, WorkbenchServerConfiguration serverConfiguration) {
        return new WorkbenchLauncherStartTask(inputFile, configuration, serverConfiguration);
    }

    void close() {
        // Queued tasks still run to completion; a later launch on this instance would have its
        // tasks rejected by the executor.
        executorService.shutdown();
    }

    ExecutorService createExecutorService() {
        // The hook interrupts still-running tasks at JVM exit only when close was never called;
        // after close it does nothing and queued tasks are left to run.
        ExecutorService localExecutorService = Executors.newSingleThreadExecutor();
        Runtime
                .getRuntime()
                .addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        if (!localExecutorService.isShutdown()) {
                            localExecutorService.shutdownNow();
                        }
                    }
                });
        return localExecutorService;
    }

    /**
     * Checks run in order null, existence, regular file; a directory passes the second check and
     * fails the third.
     */
    private boolean validFile(File inputFile) {
        if (inputFile == null) {
            logger.log(Level.SEVERE, () -> "Provided input is null");
            return false;
        }
        if (!inputFile.exists()) {
            logger.log(Level.SEVERE, () -> "Provided input does not exist");
            return false;
        }
        if (!inputFile.isFile()) {
            logger.log(Level.SEVERE, () -> "Provided input argument is not a file");
            return false;
        }
        return true;
    }

    WorkbenchConfiguration readConfiguration(File inputFile) {
        return new WorkbenchConfigurationReader()
                .readConfiguration(inputFile);
    }

    WorkbenchServerConfiguration readServerConfiguration(WorkbenchConfiguration configuration) {
        return new WorkbenchServerConfigurationReader()
                .readServerConfiguration(configuration.getBaseUrl(), configuration.getJnlpToken());
    }

    private void updateApplication(WorkbenchConfiguration configuration, WorkbenchServerConfiguration workbenchServerConfiguration) {
        // When disabled, only the start task is queued.
        if (!autoUpdateEnabled(workbenchServerConfiguration)) {
            logger.log(Level.INFO, () -> "Auto update is disabled. Omitting update part");
            return;
        }

        logger.log(Level.INFO, () -> "Executing update task");
        executorService.submit(createLauncherUpdaterTask(configuration));
    }

    WorkbenchLauncherUpdaterTask createLauncherUpdaterTask(WorkbenchConfiguration configuration) {
        return new WorkbenchLauncherUpdaterTask(configuration);
    }

    private boolean autoUpdateEnabled(WorkbenchServerConfiguration workbenchServerConfiguration) {
        logger.log(Level.FINEST, () -> "Checking if auto update is enabled");
        boolean autoUpdateEnabled = workbenchServerConfiguration.autoUpdateEnabled();
        logger.log(Level.INFO, () -> String.format("Auto update is enabled '%b'", autoUpdateEnabled));
        return autoUpdateEnabled;
    }
}
