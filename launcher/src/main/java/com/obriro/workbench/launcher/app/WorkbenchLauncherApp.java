/*
 * Entry point of the launcher: class loading runs a one-time initialization of logging, diagnostic
 * logs, the default proxy selector, the trust store and an install4j startup listener, and main
 * refuses to continue if that failed. After that, main logs thread dumps and, when exactly one
 * argument is given, resolves it to a file and hands it to a WorkbenchLauncherExecutor, which is
 * shut down afterwards whatever happens. Failures in either phase are logged and shown through
 * WorkbenchLauncherErrorViewer rather than rethrown. Later open-file notifications go to the
 * registered listener, not to main.
 */
package com.obriro.workbench.launcher.app;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.launcher.StartupNotification;
import com.obriro.openjdk.extractor.api.trustconfig.TrustStoreConfigurator;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherErrorViewer;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.io.ApplicationDataDirectory;
import com.obriro.workbench.launcher.app.io.FileRetriever;
import com.obriro.workbench.launcher.app.log.LauncherInformationLogger;
import com.obriro.workbench.launcher.app.log.StepLogConfigurationManager;
import com.obriro.workbench.launcher.app.log.SystemConfigurationLogger;
import com.obriro.workbench.launcher.app.log.ThreadDumpsLogger;
import com.obriro.workbench.launcher.app.proxy.selector.ProxySelectorFactory;

import java.io.File;
import java.io.PrintStream;
import java.net.ProxySelector;
import java.util.logging.Level;
import java.util.logging.Logger;

@ProviderType
public class WorkbenchLauncherApp {

    private static final Logger logger = Logger.getLogger(WorkbenchLauncherApp.class.getName());
    private static final PrintStream errorStream = System.err;

    /**
     * Static initializers run in textual order, so this must stay below logger: moving it above
     * would run initialization while logger is still null.
     */
    private static final boolean INITIALIZED = applicationInitialization();

    public static void main(String... args) throws Exception {
        // A false value means initialization already logged and displayed its error, so only a
        // short message and exit code 1 remain.
        if(!INITIALIZED) {
            errorStream.println("Unable to initialize the application, cannot continue");
            System.exit(1);
            return;
        }

        logThreadDumps();
        logger.log(Level.INFO, () -> "Starting workbench launcher");
        // Returns once the tasks are queued, so the finalizing message can be logged before the
        // workbench process has started.
        runFromArguments(args);
        logger.log(Level.INFO, () -> "Finalizing workbench launcher");
    }

    /**
     * Logging is configured first so every later step logs through it; the first exception skips
     * the remaining steps, including listener registration. A WorkbenchLauncherException gets its
     * specific error view, any other exception the generic one.
     */
    private static boolean applicationInitialization() {
        try {
            initLogConfiguration();
            logWorkbenchLauncherInformation();
            logSystemConfiguration();
            initProxy();
            initTrustStore();
            StartupNotification.registerStartupListener(new WorkbenchLauncherStartupEventListener());
            return true;
        } catch (WorkbenchLauncherException e) {
            logger.log(Level.SEVERE, "Error occurred while launching application", e);
            new WorkbenchLauncherErrorViewer().view(e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown error occurred while launching application", e);
            new WorkbenchLauncherErrorViewer().view(true);
        }

        // Initialization failed
        return false;
    }

    private static void initLogConfiguration() {
        new StepLogConfigurationManager().initWorkbenchLauncherLogging();
    }

    private static void logSystemConfiguration() {
        SystemConfigurationLogger configurationLogger = new SystemConfigurationLogger();
        configurationLogger.logEnvironmentVariables();
        configurationLogger.logSystemProperties();
        configurationLogger.logInstallVariables();
    }

    private static void initProxy() {
        logger.log(Level.INFO, "Initializing proxy if required");
        ProxySelector launcherProxySelector = new ProxySelectorFactory().getLauncherProxySelector();
        logger.log(Level.INFO, "Proxy initialized correctly");
        // Installed as the JVM-wide default, so later connections made through the standard URL
        // machinery in this process consult it.
        ProxySelector.setDefault(launcherProxySelector);
    }

    private static void initTrustStore() throws Exception {
        logger.log(Level.INFO, () -> "Initializing trust store");
        File securityDir = new ApplicationDataDirectory().getSecurityDir();
        TrustStoreConfigurator.configureOSTrustStoreUnlessAlreadyConfigured(securityDir.toPath());
    }

    private static void logWorkbenchLauncherInformation() {
        new LauncherInformationLogger().logApplicationInformation();
    }

    private static void logThreadDumps() {
        new ThreadDumpsLogger().dump();
    }

    /**
     * Zero or several arguments are ignored and main simply returns; only a single argument is
     * treated as the input file. If FileRetriever throws, inputFile is still null when it reaches
     * the error viewer.
     */
    private static void runFromArguments(String... args) {
        if (args == null || args.length != 1) return;
        logger.log(Level.INFO, () -> "Found input file argument, running workbench arguments handler");
        WorkbenchLauncherExecutor workbenchLauncherExecutor = new WorkbenchLauncherExecutor();
        File inputFile = null;
        try {
            inputFile = new FileRetriever().getFile(args[0]);
            workbenchLauncherExecutor.launch(inputFile);
        } catch (WorkbenchLauncherException e) {
            logger.log(Level.SEVERE, "Error occurred while launching application", e);
            new WorkbenchLauncherErrorViewer().view(inputFile, e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown error occurred while launching application", e);
            new WorkbenchLauncherErrorViewer().view(inputFile, true);
        } finally {
            // Rejects new tasks but lets queued update and start tasks finish on the worker
            // thread; it does not wait for them.
            workbenchLauncherExecutor.close();
        }
    }


}
