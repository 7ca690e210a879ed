/*
 * Runs as the main class of the child Java process. It first sets up logging, records system
 * details and configures the trust store, and then on macOS sets the application name and dock
 * icon. Next it parses the key=value program arguments into a map and builds a StepServiceManager
 * from the service URL and download progress in that map. That manager is registered as the JNLP
 * service manager stub, and the class then reflects into the requested launch class's main with
 * the remaining arguments. A failed initialization step ends the process with status 1; failures
 * in later steps go to WorkbenchLauncherErrorViewer, and a normal return from the launched main
 * ends the JVM with status 0.
 */
package com.obriro.workbench.launcher.app.bootstrap;

import static com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateArguments.BASIC_SERVICE_URL_ARGUMENT;
import static com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateArguments.BOOTSTRAP_CLASS_ARGUMENT;
import static com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateArguments.INITIAL_DOWNLOAD_PROGRESS_ARGUMENT;
import static com.obriro.workbench.launcher.app.error.WorkbenchLauncherError.ADDITIONAL_MAC_CONFIGURATION_FAILURE;
import static com.obriro.workbench.launcher.app.error.WorkbenchLauncherError.INVALID_BASE_SERVICE_URL;
import static com.obriro.workbench.launcher.app.error.WorkbenchLauncherError.NO_BASE_SERVICE_URL;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.Util;
import com.obriro.openjdk.extractor.api.trustconfig.TrustStoreConfigurator;
import com.obriro.workbench.launcher.app.console.StepConsole;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherErrorViewer;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException.WorkbenchExceptionBuilder;
import com.obriro.workbench.launcher.app.io.ApplicationDataDirectory;
import com.obriro.workbench.launcher.app.io.WorkbenchImageProvider;
import com.obriro.workbench.launcher.app.log.StepLogConfigurationManager;
import com.obriro.workbench.launcher.app.log.SystemConfigurationLogger;
import com.obriro.workbench.launcher.app.service.StepBasicService;
import com.obriro.workbench.launcher.app.service.StepPersistenceService;
import com.obriro.workbench.launcher.app.service.StepServiceManager;
import com.obriro.workbench.launcher.app.service.WorkbenchBundlesDownloadService;

import java.awt.Image;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.ServiceManager;

import org.apache.commons.lang3.StringUtils;

/**
 * This entrypoint is executed by java bootstrap process. All initializations needs to be executed here.
 * At the end we need to invoke method specified in
 * {@link WorkbenchBootstrapDelegateArguments#BOOTSTRAP_CLASS_ARGUMENT} with its proper arguments.
 *
 */
@ProviderType
public class WorkbenchBootstrapDelegate {

    private static final Logger logger = Logger.getLogger(WorkbenchBootstrapDelegate.class.getName());
    private static final String APPLICATION_DISPLAY_NAME = "STEPWorkbench";
    private static final int DEFAULT_INITIAL_DOWNLOAD_PROGRESS = 0;

    /**
     * Captured when the class loads, so a later System.setErr call does not redirect the message
     * printed when initialization fails.
     */
    private static final PrintStream errorStream = System.err;
    /**
     * One shared parser serves every call from main; it keeps no per-call state.
     */
    private static final WorkbenchBootstrapDelegateArguments argumentsParser
            = new WorkbenchBootstrapDelegateArguments();

    /**
     * Starts bootstrap process with specified arguments
     *
     * @param args arguments to application initialization, includes launching arguments and launch class
     */
    public static void main(String... args) {
        // applicationInitialization has already logged the failure and shown the error viewer, so
        // this branch adds a console message and exits with status 1 before any later step runs.
        if (!applicationInitialization()) {
            logger.log(Level.SEVERE, () -> "Could not initialize workbench bootstrap");
            errorStream.println("Unable to initialize the workbench bootstrap application, cannot continue");
            System.exit(1);
            return;
        }
        // Sits outside the try, so an exception here is not caught by the handlers below; it runs
        // before setApplicationIconOnMac loads the icon image and calls the Mac application class.
        setApplicationDisplayNameOnMac();
        try {
            // On Mac a failure here throws a WorkbenchLauncherException, which reaches the error
            // viewer below.
            setApplicationIconOnMac();
            logger.log(Level.INFO, () -> "Running bootstrap from workbench launcher");
            initConsoleLog();
            // Arguments without '=' are dropped; duplicate keys make the collector throw
            // IllegalStateException, which the generic handler below reports.
            Map<String, String> argumentsMap = argumentsParser.createArgumentsMap(args);
            // Must precede launchWorkbench: the stub is registered process-wide, so javax.jnlp
            // ServiceManager lookups made by the launched code resolve to these services. A
            // missing or malformed basicServiceUrl stops start-up here with a
            // WorkbenchLauncherException.
            initializeStepServiceManager(argumentsMap);
            dumpClassPath();
            launchWorkbench(argumentsMap);
            // Reached only after the launched main returns normally; exiting here ends the JVM
            // even if that code left non-daemon threads running.
            System.exit(0);
        } catch (WorkbenchLauncherException e) {
            logger.log(Level.SEVERE, "Could not start bootstrap");
            new WorkbenchLauncherErrorViewer().view(e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not start bootstrap due to invalid configuration", e);
            new WorkbenchLauncherErrorViewer().view(true);
        }
    }

    /**
     * Splits java.class.path on the platform path separator and logs each entry as a directory or
     * a file; an entry that exists as neither, such as a missing jar, produces no log line.
     */
    private static void dumpClassPath() {
        for (String classPathEntry : System.getProperty("java.class.path").split(System.getProperty("path.separator"))) {
            File jar = new File(classPathEntry);
            if (jar.isDirectory()) {
                logger.info(jar.getAbsolutePath() + "\tIs a directory");
            } else if (jar.isFile()) {
                logger.info(jar.getAbsolutePath() + "\tIs a file");

            }
        }
    }

    /**
     * Runs logging set-up, the system configuration dump and the trust store set-up in that order,
     * stopping at the first failure; the failure is logged and shown here, and false tells main to
     * exit.
     */
    private static boolean applicationInitialization() {
        try {
            initLogConfiguration();
            logSystemConfiguration();
            initTrustStore();
            return true;
        } catch (WorkbenchLauncherException e) {
            logger.log(Level.SEVERE, "Error occurred while launching application", e);
            new WorkbenchLauncherErrorViewer().view(e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown error occurred while launching application", e);
            new WorkbenchLauncherErrorViewer().view(true);
        }
        return false;
    }

    private static void initLogConfiguration() {
        new StepLogConfigurationManager().initWorkbenchBootstrapLogging();
    }

    private static void logSystemConfiguration() {
        SystemConfigurationLogger configurationLogger = new SystemConfigurationLogger();
        configurationLogger.logEnvironmentVariables();
        configurationLogger.logSystemProperties();
        configurationLogger.logInstallVariables();
    }

    /**
     * Uses the security directory of the application data directory; any exception from the
     * configurator propagates to applicationInitialization, which reports it.
     */
    private static void initTrustStore() throws Exception {
        logger.log(Level.INFO, () -> "Initializing trust store");
        File securityDir = new ApplicationDataDirectory().getSecurityDir();
        TrustStoreConfigurator.configureOSTrustStoreUnlessAlreadyConfigured(securityDir.toPath());
    }

    private static void initConsoleLog() {
        new StepConsole().initConsole();
    }

    private static void launchWorkbench(Map<String, String> argumentsMap) throws Exception {
        String launchClassName = getLaunchClass(argumentsMap);
        logger.log(Level.FINEST, () -> String.format("Received launch class '%s'", launchClassName));
        Method launchMethod = getLaunchMethod(launchClassName);
        Object launchArguments = argumentsParser.createArgumentsArray(argumentsMap);
        // launchArguments is a String[] typed as Object, so invoke passes it as main's single
        // argument instead of spreading its elements. The null receiver requires main to be
        // static, and an exception thrown by main arrives wrapped in InvocationTargetException.
        launchMethod.invoke(null, launchArguments);
    }

    private static void initializeStepServiceManager(Map<String, String> argumentsMap) {
        URL basicServiceUrl = getBasicServiceUrl(argumentsMap);
        int initialDownloadProgress = getInitialDownloadProgress(argumentsMap);
        logger.log(Level.FINEST, () -> String.format("Received basic service url '%s'", basicServiceUrl.toExternalForm()));
        logger.log(Level.FINEST, () -> String.format("Received initial download progress '%d'", initialDownloadProgress));
        StepServiceManager stepServiceManager = new StepServiceManager(
                new StepPersistenceService(),
                new StepBasicService(basicServiceUrl),
                new WorkbenchBundlesDownloadService(initialDownloadProgress));
        ServiceManager.setServiceManagerStub(stepServiceManager);
    }

    /**
     * Returns null when the argument is absent; Class.forName then throws NullPointerException,
     * which main's generic handler reports.
     */
    private static String getLaunchClass(Map<String, String> argumentsMap) {
        return argumentsMap.get(BOOTSTRAP_CLASS_ARGUMENT);
    }

    /**
     * A missing key gives NO_BASE_SERVICE_URL. A value that java.net.URL rejects, including an
     * empty string or one without a protocol, gives INVALID_BASE_SERVICE_URL with the raw value
     * attached as an exception argument.
     */
    private static URL getBasicServiceUrl(Map<String, String> argumentsMap) {
        String baseServiceUrl = argumentsMap.get(BASIC_SERVICE_URL_ARGUMENT);
        if (baseServiceUrl == null) {
            logger.log(Level.SEVERE, () -> "No service url provided");
            throw new WorkbenchExceptionBuilder()
                    .setMessage("No service url provided")
                    .setError(NO_BASE_SERVICE_URL)
                    .build();
        }
        try {
            return new URL(baseServiceUrl);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, String.format("Provided service url '%s' is invalid", baseServiceUrl), e);
            throw new WorkbenchExceptionBuilder()
                    .setMessage(String.format("Provided service url '%s' is invalid", baseServiceUrl))
                    .setError(INVALID_BASE_SERVICE_URL)
                    .addExceptionArgument(baseServiceUrl)
                    .build();
        }
    }

    /**
     * A missing or blank value yields 0; "40" yields 40; "40%" is logged and also yields 0. No
     * range check is made, so "-5" or "150" pass through unchanged.
     */
    private static int getInitialDownloadProgress(Map<String, String> argumentsMap) {
        String initialDownloadProgress = argumentsMap.get(INITIAL_DOWNLOAD_PROGRESS_ARGUMENT);
        if (StringUtils.isBlank(initialDownloadProgress)) {
            return DEFAULT_INITIAL_DOWNLOAD_PROGRESS;
        }
        try {
            return Integer.parseInt(initialDownloadProgress);
        } catch (Exception e) {
            logger.log(Level.SEVERE, String.format("Could not parse initial download progress '%s'", initialDownloadProgress), e);
            return DEFAULT_INITIAL_DOWNLOAD_PROGRESS;
        }
    }

    /**
     * Class.forName loads and initializes the class through this class's loader; getMethod finds
     * only a public main taking a single String[], inherited ones included.
     */
    private static Method getLaunchMethod(String className) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> launchClass = Class.forName(className);
        return launchClass.getMethod("main", String[].class);
    }

    @SuppressWarnings("checkstyle:visibilitymodifier")
    private static void setApplicationDisplayNameOnMac() {
        if (Util.isMacOS()) {
            logger.log(Level.FINEST, () -> "Setting application display name for Mac system");
            System.setProperty("apple.awt.application.name", APPLICATION_DISPLAY_NAME);
        }
    }

    @SuppressWarnings("checkstyle:avoidhidingcauseexception")
    private static void setApplicationIconOnMac() {
        if (!Util.isMacOS()) {
            return;
        }
        logger.log(Level.FINEST, () -> "Setting application icon for Mac system");
        try {
            Image image = new WorkbenchImageProvider().getWorkbenchIconImage();
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            logger.log(Level.FINEST, () -> String.format("Retrieved com.apple.eawt.Application class from Mac jdk '%b'", applicationClass != null));
            Object application = applicationClass.getMethod("getApplication").invoke(null);
            logger.log(Level.FINEST, () -> String.format("Retrieved com.apple.eawt.Application object from Mac jdk '%b'", application != null));
            applicationClass.getMethod("setDockIconImage", Image.class).invoke(application, image);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.SEVERE, "Could not prepare Mac application icon", e);
            throw new WorkbenchExceptionBuilder()
                    .setMessage("Could not prepare Mac application icon")
                    .setCause(e)
                    .setError(ADDITIONAL_MAC_CONFIGURATION_FAILURE)
                    .build();
        }
    }
}
