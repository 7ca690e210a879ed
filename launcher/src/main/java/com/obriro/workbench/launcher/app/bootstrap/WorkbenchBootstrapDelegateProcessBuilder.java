/*
 * Builds and starts the child Java process that runs WorkbenchBootstrapDelegate as its main class.
 * Callers configure one ProcessBuilder through chained calls: javaHome sets the working directory
 * and JAVA_HOME, and setPredefinedEnvironmentVariables fills the standard JVM option variables.
 * command then assembles the executable, class path, merged VM options, main class and the
 * key=value program arguments that the delegate parses. start comes last, since it launches
 * whatever the builder holds at that moment.
 */
package com.obriro.workbench.launcher.app.bootstrap;

import static com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateArguments.BASIC_SERVICE_URL_ARGUMENT;
import static com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateArguments.BOOTSTRAP_CLASS_ARGUMENT;
import static com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateArguments.INITIAL_DOWNLOAD_PROGRESS_ARGUMENT;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.bootstrap.Bootstrap;
import com.obriro.workbench.launcher.app.config.WorkbenchConfiguration;
import com.obriro.workbench.launcher.app.java.JavaVmArgumentsMerge;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaClasspath;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaVersion;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaVersionRetriever;
import com.obriro.workbench.launcher.app.log.LogAnonimizer;
import com.obriro.workbench.launcher.app.proxy.vmoption.ProxyVmOptionRetriever;
import com.obriro.workbench.launcher.app.vmoption.VmOptionsRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Prepares and starts workbench java process
 */
@ProviderType
public class WorkbenchBootstrapDelegateProcessBuilder {

    private static final Logger logger = Logger.getLogger(WorkbenchBootstrapDelegateProcessBuilder.class.getName());
    private WorkbenchJavaVersionRetriever workbenchJavaVersionRetriever = new WorkbenchJavaVersionRetriever();
    private WorkbenchJavaClasspath workbenchJavaClasspath = new WorkbenchJavaClasspath();
    private VmOptionsRetriever vmOptionsRetriever = new VmOptionsRetriever();
    private ProxyVmOptionRetriever proxyVmOptionRetriever = new ProxyVmOptionRetriever();
    /**
     * Each instance owns its ProcessBuilder; directory, environment and command set by the chained
     * calls accumulate on it until start.
     */
    private ProcessBuilder processBuilder = new ProcessBuilder();

    /**
     * Sets OpenJDK directory for the new process
     *
     * @param bootstrap with determined java home for current system
     * @return {@link WorkbenchBootstrapDelegateProcessBuilder} builder insance
     */
    public WorkbenchBootstrapDelegateProcessBuilder javaHome(Bootstrap bootstrap) {
        // The Java home becomes the child's working directory, so relative paths in the child
        // resolve against it, and it is also exported as JAVA_HOME.
        File javaHome = bootstrap.getJavaHome();
        logger.log(Level.INFO, () -> String.format("Adding java home '%s'", javaHome.getAbsolutePath()));
        processBuilder.directory(javaHome);
        setEnvironmentVariables("JAVA_HOME", javaHome.getAbsolutePath());
        return this;
    }

    /**
     * Sets predefined environment variables, required for java process
     *
     * @return {@link WorkbenchBootstrapDelegateProcessBuilder} builder insance
     */
    public WorkbenchBootstrapDelegateProcessBuilder setPredefinedEnvironmentVariables() {
        logger.log(Level.INFO, () -> "Adding predefined environment variables");
        // The launcher's own options are read from OBRIRO_-prefixed variables and exported under
        // the standard JVM names only to the child process, so they never affect the launcher's
        // JVM.
        String javaOptions = getEnvironmentVariableValue("OBRIRO_JAVA_OPTIONS");
        String ibmJavaOptions = getEnvironmentVariableValue("OBRIRO_IBM_JAVA_OPTIONS");
        String javaToolOptions = getEnvironmentVariableValue("OBRIRO_JAVA_TOOL_OPTIONS");

        logger.log(Level.INFO, () -> "Retrieved system environment variables");
        logger.log(Level.INFO, () -> String.format("'%s' equals '%s'", "OBRIRO_JAVA_OPTIONS", javaOptions));
        logger.log(Level.INFO, () -> String.format("'%s' equals '%s'", "OBRIRO_IBM_JAVA_OPTIONS", ibmJavaOptions));
        logger.log(Level.INFO, () -> String.format("'%s' equals '%s'", "OBRIRO_JAVA_TOOL_OPTIONS", javaToolOptions));

        // A variable missing from the launcher's environment is written as an empty string rather
        // than left out. It therefore replaces any same-named value the child would otherwise
        // inherit through the builder's copy of the current environment.
        setEnvironmentVariables("_JAVA_OPTIONS", javaOptions);
        setEnvironmentVariables("IBM_JAVA_OPTIONS", ibmJavaOptions);
        setEnvironmentVariables("JAVA_TOOL_OPTIONS", javaToolOptions);
        return this;
    }

    /**
     * Prepares java command. Adds java class path arguments, concrete java path, vm arguments, java initializer class
     * and all required arguments
     *
     * @param bootstrap               with determined java home for current system
     * @param configuration           determined workbench configuration
     * @param initialDownloadProgress percentage of bootstrapping status
     * @param bootstrapClassPath      all jars required for bootstrap
     * @return {@link WorkbenchBootstrapDelegateProcessBuilder} builder insance
     */
    public WorkbenchBootstrapDelegateProcessBuilder command(Bootstrap bootstrap,
                                                            WorkbenchConfiguration configuration,
                                                            Integer initialDownloadProgress,
                                                            List<File> bootstrapClassPath) {
        // Order matters because java treats everything after the main class as program arguments:
        // the class path and VM options must come before it and the key=value arguments after.
        // Each call replaces any command set earlier.
        List<String> command = new ArrayList<>();
        command.addAll(createExecutablePathCommand(bootstrap.getJavaHome()));
        command.addAll(createClasspathCommands(bootstrapClassPath));
        command.addAll(createVmArgumentsCommands(bootstrap, configuration));
        command.addAll(createMainClassCommand());
        command.addAll(createMainArgumentsCommands(configuration, initialDownloadProgress));

        logProcessCommand(command);
        processBuilder.command(command);
        return this;
    }

    /**
     * Starts prepared java command
     *
     * @return java process in which workbench is currently executed
     * @throws IOException when process cannot be started
     */
    public Process start() throws IOException {
        logger.log(Level.INFO, () -> "Starting new workbench bootstrap java process");
        // Throws IndexOutOfBoundsException if command was never called, because the command list
        // is then empty.
        return processBuilder.start();
    }

    /**
     * Not private and not static, so a subclass in this package can override it; returns null for
     * an unset variable.
     */
    String getEnvironmentVariableValue(String environmentVariableName) {
        return System.getenv(environmentVariableName);
    }

    private void setEnvironmentVariables(String environmentKey, String environmentValue) {
        logger.log(Level.INFO, () -> String.format("Adding environment variable '%s' with value '%s'",
                environmentKey,
                environmentValue));
        // ProcessBuilder's environment map rejects null values, so null becomes an empty string
        // here.
        processBuilder.environment().put(environmentKey, environmentValue != null ? environmentValue : "");
    }

    private List<String> createExecutablePathCommand(File javaHome) {
        String javaExecutable = getJavaExecutable(javaHome);
        return Collections.singletonList(javaExecutable);
    }

    private List<String> createClasspathCommands(List<File> jarsToAppend) {
        // A null list emits no -cp option at all.
        if (jarsToAppend == null) {
            return Collections.emptyList();
        }
        String classpath = workbenchJavaClasspath.createNewClasspath(jarsToAppend);
        return Arrays.asList("-cp", classpath);
    }

    private List<String> createVmArgumentsCommands(Bootstrap bootstrap, WorkbenchConfiguration configuration) {
        File javaHome = bootstrap.getJavaHome();
        String javaExecutable = getJavaExecutable(javaHome);
        // The version comes from the target Java home rather than the launcher's JVM, so the
        // configuration chooses VM options for the child's Java. It may be null, which is passed
        // to the configuration unchanged.
        WorkbenchJavaVersion workbenchJavaVersion = getWorkbenchJavaVersion(javaHome, javaExecutable);
        List<String> workbenchVmArguments = getWorkbenchVmArguments(configuration, workbenchJavaVersion);
        List<String> proxyVmArguments = getProxyVmArguments(configuration);
        List<String> launcherVmArguments = getLauncherVmArguments();

        // Merges in two steps, workbench with proxy options first and then that result with the
        // launcher's own options; JavaVmArgumentsMerge decides how conflicts resolve.
        return mergeVmArguments(workbenchVmArguments, proxyVmArguments, launcherVmArguments);
    }

    private List<String> createMainClassCommand() {
        // The child therefore runs WorkbenchBootstrapDelegate.main, which must be reachable
        // through the supplied class path.
        return Collections.singletonList(WorkbenchBootstrapDelegate.class.getCanonicalName());
    }

    /**
     * Configuration launch arguments come first, then the reserved keys. The delegate drops any
     * launch argument without '=', and one reusing a reserved key creates a duplicate that its map
     * building rejects. A null progress omits the key and the delegate uses 0; progress 40 adds
     * initialDownloadProgress=40.
     */
    private List<String> createMainArgumentsCommands(WorkbenchConfiguration configuration, Integer initialDownloadProgress) {
        List<String> mainArguments = new ArrayList<>();
        mainArguments.addAll(configuration.getLaunchArguments());
        mainArguments.add(String.format("%s=%s", BOOTSTRAP_CLASS_ARGUMENT, configuration.getLaunchClassName()));
        mainArguments.add(String.format("%s=%s", BASIC_SERVICE_URL_ARGUMENT, configuration.getBaseUrl()));
        if (initialDownloadProgress != null) {
            mainArguments.add(String.format("%s=%s", INITIAL_DOWNLOAD_PROGRESS_ARGUMENT, initialDownloadProgress));
        }
        return mainArguments;
    }

    private WorkbenchJavaVersion getWorkbenchJavaVersion(File javaHome, String javaExecutable) {
        WorkbenchJavaVersion javaVersion = workbenchJavaVersionRetriever.getJavaVersion(javaHome, javaExecutable);
        if (javaVersion != null) {
            logger.log(Level.INFO, () -> String.format("Bootstrap will be run on java in version '%s'", javaVersion.getVersion()));
        }
        return javaVersion;
    }

    private String getJavaExecutable(File javaHome) {
        // os.name is lowercased before the check, so "Windows 10" selects java.exe; on Linux a
        // home of /opt/jdk gives /opt/jdk/bin/java.
        String os = System.getProperty("os.name").toLowerCase();
        String javaExecutableName = os.contains("windows") ? "java.exe" : "java";
        return javaHome.getAbsolutePath() + File.separator + "bin" + File.separator + javaExecutableName;
    }

    /**
     * Each token passes through LogAnonimizer before joining, so the logged line can differ from
     * the real command.
     */
    private void logProcessCommand(List<String> command) {
        logger.log(Level.INFO, () -> String.format("Prepared command '%s'",
                command.stream()
                        .map(LogAnonimizer::anonimizeLogEntry)
                        .collect(Collectors.joining(" "))));
    }

    private List<String> getWorkbenchVmArguments(WorkbenchConfiguration configuration, WorkbenchJavaVersion workbenchJavaVersion) {
        List<String> workbenchVmArguments = configuration.getVmArguments(workbenchJavaVersion);
        logger.log(Level.INFO, () -> String.format("Workbench vm arguments '%s'", workbenchVmArguments.stream()
                .map(LogAnonimizer::anonimizeLogEntry)
                .collect(Collectors.joining("|"))));
        return workbenchVmArguments;
    }

    private List<String> getProxyVmArguments(WorkbenchConfiguration configuration) {
        List<String> proxyVmOptions = proxyVmOptionRetriever.getProxyVmOptions(configuration.getBaseUrl());
        logger.log(Level.INFO, () -> String.format("Proxy vm arguments '%s'", proxyVmOptions.stream()
                .map(LogAnonimizer::anonimizeLogEntry)
                .collect(Collectors.joining("|"))));
        return proxyVmOptions;
    }

    private List<String> getLauncherVmArguments() {
        List<String> launcherVmArguments = vmOptionsRetriever.getVmArguments();
        logger.log(Level.INFO, () -> String.format("Launcher vm arguments '%s'", launcherVmArguments.stream()
                .map(LogAnonimizer::anonimizeLogEntry)
                .collect(Collectors.joining("|"))));
        return launcherVmArguments;
    }

    private List<String> mergeVmArguments(List<String> workbenchVmArguments,
                                          List<String> proxyVmArguments,
                                          List<String> launcherVmArguments) {
        JavaVmArgumentsMerge javaVmArgumentsMerge = new JavaVmArgumentsMerge();
        List<String> workbenchWithProxyVmArguments = javaVmArgumentsMerge.mergeVmArguments(workbenchVmArguments, proxyVmArguments);
        List<String> vmArguments = javaVmArgumentsMerge.mergeVmArguments(workbenchWithProxyVmArguments, launcherVmArguments);
        logger.log(Level.INFO, () -> String.format("Merged vm arguments '%s'", vmArguments.stream()
                .map(LogAnonimizer::anonimizeLogEntry)
                .collect(Collectors.joining("|"))));
        return vmArguments;
    }

    /**
     * Returns the live builder, so changes made through it affect the process that start launches.
     */
    ProcessBuilder getProcessBuilder() {
        return processBuilder;
    }
}
