/*
 * Runnable that, on the executor thread, downloads the workbench bootstrap while showing a
 * progress listener, builds its class path, starts it as a separate Java process and watches that
 * process for a few seconds. The class path gets an extracted verifier jar prepended when no
 * bootstrap jar declares its own verifier. Exceptions are not propagated: a
 * WorkbenchLauncherException shows its specific error view for the configuration file, any other
 * exception the generic one, and thread dumps are logged in every case. A process still alive
 * after the wait counts as a successful start; only an early nonzero exit is an error.
 */
package com.obriro.workbench.launcher.app;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.bootstrap.Bootstrap;
import com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateProcessBuilder;
import com.obriro.workbench.launcher.app.config.WorkbenchConfiguration;
import com.obriro.workbench.launcher.app.config.server.WorkbenchServerConfiguration;
import com.obriro.workbench.launcher.app.download.WorkbenchBootstrapDownloader;
import com.obriro.workbench.launcher.app.download.listener.WorkbenchBootstrapDownloadListener;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherErrorViewer;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.log.ThreadDumpsLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import obriro.bundles.BasicBundleManifest;

@ProviderType
class WorkbenchLauncherStartTask implements Runnable {

    private static final Logger logger = Logger.getLogger(WorkbenchLauncherStartTask.class.getName());

    /**
     * Used both as the resource name at the class path root and as the file name of the extracted
     * copy in the cache directory.
     */
    public static final String WORKBENCH_VERIFIER = "com.obriro.workbench.bootstrap.verify-17.jar";

    /**
     * The input file, passed to the error viewer so failures are reported against it.
     */
    private File configurationFile;

    private WorkbenchConfiguration configuration;
    private WorkbenchServerConfiguration serverConfiguration;
    private WorkbenchBootstrapDownloader workbenchBootstrapDownloader = new WorkbenchBootstrapDownloader();
    private WorkbenchLauncherErrorViewer workbenchLauncherErrorViewer = new WorkbenchLauncherErrorViewer();

    WorkbenchLauncherStartTask(File configurationFile, WorkbenchConfiguration configuration, WorkbenchServerConfiguration serverConfiguration) {
        this.configurationFile = configurationFile;
        this.configuration = configuration;
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void run() {
        try {
            logger.log(Level.INFO, () -> "Starting workbench bootstrap");
            WorkbenchBootstrapDownloadListener downloadListener = createWorkbenchBootstrapDownloadListener();
            Bootstrap bootstrap = downloadBootstrap(configuration, serverConfiguration, downloadListener);

            logger.log(Level.INFO, () -> "Preparing workbench bootstrap java process");
            // Any extracted verifier copy is written into the cache directory given by the server
            // configuration.
            List<File> bootstrapClassPath = createBootstrapClasspath(bootstrap.getJars(), serverConfiguration.getCacheDir());
            // The progress handed to the command is read after downloadBootstrap has already
            // called done on the listener.
            Process startedProcess = createWorkbenchBootstrapDelegateProcessBuilder()
                    .javaHome(bootstrap)
                    .setPredefinedEnvironmentVariables()
                    .command(bootstrap, configuration, downloadListener.getCurrentProgress(), bootstrapClassPath)
                    .start();
            // Five seconds is the window in which an early exit is detected as a failed start.
            monitorStartedProcess(startedProcess, 5, TimeUnit.SECONDS);
        } catch (WorkbenchLauncherException e) {
            logger.log(Level.SEVERE, "Error occurred while starting workbench", e);
            workbenchLauncherErrorViewer.view(configurationFile, e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while starting workbench", e);
            workbenchLauncherErrorViewer.view(configurationFile,true);
        } finally {
            logThreadDumps();
        }
    }

    /**
     * The verifier jar is prepended unless some jar is the workbench bootstrap bundle whose
     * manifest sets ObriroJarVerifier to true (case-insensitive). Unreadable jars are logged and
     * still kept on the class path.
     */
    private List<File> createBootstrapClasspath(Set<File> jars, File cacheDir) {
        List<File> classPath = new ArrayList<>();
        boolean bootstrapNeedsHelp = true;
        for (File file: jars) {
            // Each jar is opened only to read its manifest and is closed again by
            // try-with-resources.
            try (JarFile jarFile = new JarFile(file)) {
                Manifest manifest = jarFile.getManifest();
                BasicBundleManifest bundleManifest = BasicBundleManifest.readFromManifest(manifest);
                // Both conditions must hold on the same jar: a jar with bundle name
                // com.obriro.workbench.bootstrap and ObriroJarVerifier: TRUE clears the flag,
                // while that bundle without the attribute, or the attribute on another bundle,
                // leaves it set. The loop keeps scanning after the flag is cleared.
                if ("com.obriro.workbench.bootstrap".equals(bundleManifest.getBundleName())
                && "true".equalsIgnoreCase(manifest.getMainAttributes().getValue("ObriroJarVerifier"))) {
                    bootstrapNeedsHelp = false;
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Found corrupt jar in classpath: " + file, e);
            }
        }

        if (bootstrapNeedsHelp) {
            // copyInputStreamToFile overwrites any earlier copy, so every launch writes the
            // verifier bundled with this launcher.
            File verifier = new File(cacheDir, WORKBENCH_VERIFIER);
            try (InputStream is = openVerifierJarInClasspath()) {
                // A null stream means the resource is not packaged with the launcher; the plain
                // RuntimeException reaches run and produces the generic error view.
                if (is == null) {
                    throw new RuntimeException("Failed to read "+WORKBENCH_VERIFIER
                            +" from class path, there's a difference between the gradle file and " + WorkbenchLauncherStartTask.class.getName());
                }
                FileUtils.copyInputStreamToFile(is, verifier);
            } catch (IOException e) {
                throw new RuntimeException("Failed to write " + verifier, e);
            }
            // Prepended so it sits ahead of every bootstrap jar; classes earlier on a class path
            // are found first.
            classPath.add(verifier);
        }

        // The remaining jars follow in the set's iteration order.
        classPath.addAll(jars);
        return classPath;
    }

    /**
     * Opens the bundled verifier jar from the class path.
     */
    static InputStream openVerifierJarInClasspath() {
        // The leading slash resolves the name from the class path root rather than this class's
        // package; getResourceAsStream returns null when the resource is absent.
        return WorkbenchLauncherStartTask.class.getResourceAsStream("/" + WORKBENCH_VERIFIER);
    }

    WorkbenchBootstrapDelegateProcessBuilder createWorkbenchBootstrapDelegateProcessBuilder() {
        return new WorkbenchBootstrapDelegateProcessBuilder();
    }

    WorkbenchBootstrapDownloadListener createWorkbenchBootstrapDownloadListener() {
        return new WorkbenchBootstrapDownloadListener();
    }

    private Bootstrap downloadBootstrap(WorkbenchConfiguration configuration, WorkbenchServerConfiguration serverConfiguration, WorkbenchBootstrapDownloadListener downloadListener) {
        try {
            // done sits in finally so the progress listener is closed even when the download
            // throws.
            downloadListener.show();
            return workbenchBootstrapDownloader.download(configuration, serverConfiguration, downloadListener);
        } finally {
            downloadListener.done();
        }
    }
    private void monitorStartedProcess(Process startedProcess, long timeToMonitor, TimeUnit timeUnit) {
        try {
            // waitFor returns false if the process is still alive when the timeout ends; a
            // workbench still running after five seconds takes the early return and counts as
            // started.
            boolean finished = startedProcess.waitFor(timeToMonitor, timeUnit);
            if (!finished) {
                logger.log(Level.INFO, () -> "Workbench java process still running");
                return;
            }

            // exitValue is only called after waitFor returned true, so the process has ended; an
            // exit code of 0 inside the window is also accepted.
            if (startedProcess.exitValue() != 0) {
                logErrorStreamFromProcess(startedProcess);

                throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                        .setMessage("Workbench Launcher bootstrap process started with failure")
                        .setError(WorkbenchLauncherError.COULD_NOT_START_WORKBENCH_BOOTSTRAP_JAVA)
                        .build();
            }
            logger.log(Level.INFO, () -> "Workbench java process exited with valid code");
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Current thread had been interrupted while waiting", e);
            logger.log(Level.SEVERE, () -> "Could not determine the output");
        }
    }

    /**
     * Called only after the process has exited, so the whole remaining error output is read, each
     * line logged as a separate SEVERE record, and the stream is then closed.
     */
    void logErrorStreamFromProcess(Process startedProcess) {
        logger.log(Level.SEVERE, () -> String.format("Process ended up with invalid exit code '%d'", startedProcess.exitValue()));
        try {
            try (InputStream errorStream = startedProcess.getErrorStream();
                 InputStreamReader errorStreamReader = new InputStreamReader(errorStream);
                 BufferedReader bufferedReader = new BufferedReader(errorStreamReader)) {
                bufferedReader.lines()
                        .forEach(logger::severe);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not parse started process error stream", e);
        }
    }

    private void logThreadDumps() {
        logger.log(Level.FINEST, () -> "Logging thread dump from single launcher start task");
        new ThreadDumpsLogger().dump();
    }
}
