package com.obriro.workbench.launcher.app.error;

import aQute.bnd.annotation.ProviderType;

/**
 * All the possible workbench launcher errors.
 */
@ProviderType
public enum WorkbenchLauncherError {
    /**
     * Occurs when a configuration file is invalid.
     */
    INVALID_CONFIGURATION(
            "Workbench.Launcher.Error.InvalidWorkbenchConfiguration",
            "Workbench.Launcher.Error.InvalidWorkbenchConfiguration.Details"),

    /**
     * Occurs when the path of input file is empty or wrong.
     */
    INVALID_INPUT_FILE_PATH(
            "Workbench.Launcher.Error.InvalidInputFilePath",
            "Workbench.Launcher.Error.InvalidInputFilePath.Details"),

    /**
     * Occurs when there is a problem with downloading resource online.
     */
    COULD_NOT_DOWNLOAD_RESOURCE(
            "Workbench.Launcher.Error.CouldNotDownloadResource",
            "Workbench.Launcher.Error.CouldNotDownloadResource.Details"),

    /**
     * Occurs when there is problem with initializing step console.
     */
    COULD_NOT_INITIALIZE_STEP_CONSOLE(
            "Workbench.Launcher.Error.CouldNotInitializeStepConsole",
            "Workbench.Launcher.Error.CouldNotInitializeStepConsole.Details"),

    /**
     * Occurs when there is problem with downloading Bootstrap Environment.
     */
    COULD_NOT_DOWNLOAD_BOOTSTRAP_ENVIRONMENT(
            "Workbench.Launcher.Error.CouldNotDownloadBootstrapEnvironment",
            "Workbench.Launcher.Error.CouldNotDownloadBootstrapEnvironment.Details"),

    /**
     * Occurs when current application starts on unsupported architecture.
     */
    UNSUPPORTED_ARCHITECTURE(
            "Workbench.Launcher.Error.UnsupportedArchitecture",
            "Workbench.Launcher.Error.UnsupportedArchitecture.Details"),

    /**
     * Occurs when current application starts on unsupported operating system.
     */
    UNSUPPORTED_OPERATION_SYSTEM(
            "Workbench.Launcher.Error.UnsupportedOperatingSystem",
            "Workbench.Launcher.Error.UnsupportedOperatingSystem.Details"),
    /**
     * Occurs when the base service url was not set.
     */
    NO_BASE_SERVICE_URL(
            "Workbench.Launcher.Error.NoBaseServiceUrl",
            "Workbench.Launcher.Error.NoBaseServiceUrl.Details"),

    /**
     * Occurs when the base service url is not valid.
     */
    INVALID_BASE_SERVICE_URL(
            "Workbench.Launcher.Error.InvalidBaseServiceUrl",
            "Workbench.Launcher.Error.InvalidBaseServiceUrl.Details"),

    /**
     * Occurs when the Workbench configuration URL is not valid.
     */
    INVALID_WORKBENCH_CONFIGURATION_URL(
            "Workbench.Launcher.Error.InvalidWorkbenchConfigurationUrl",
            "Workbench.Launcher.Error.InvalidWorkbenchConfigurationUrl.Details"),

    /**
     * Occurs when version of Java is not valid.
     */
    INVALID_JAVA_VERSION(
            "Workbench.Launcher.Error.InvalidJavaVersion",
            "Workbench.Launcher.Error.InvalidJavaVersion.Details"),

    /**
     * Occurs when java.home property can not be found.
     */
    INVALID_JAVA_HOME(
            "Workbench.Launcher.Error.InvalidJavaHome",
            "Workbench.Launcher.Error.InvalidJavaHome.Details"),

    /**
     * Occurs when can not determine where the application data should be stored.
     */
    COULD_NOT_DETERMINE_APPLICATION_DATA_DIRECTORY(
            "Workbench.Launcher.Error.CouldNotDetermineApplicationDataDirectory",
            "Workbench.Launcher.Error.CouldNotDetermineApplicationDataDirectory.Details"),

    /**
     * Occurs when vmoptions files cannot be loaded.
     */
    COULD_NOT_READ_VM_OPTIONS(
            "Workbench.Launcher.Error.CouldNotReadVmOptions",
            "Workbench.Launcher.Error.CouldNotReadVmOptions.Details"),

    /**
     * Occurs when it is not possible to create a directory for logging purposes.
     */
    UNABLE_TO_CREATE_LOGGING_DIRECTORY(
            "Workbench.Launcher.Error.CouldNotCreateLoggingDirectory",
            "Workbench.Launcher.Error.CouldNotCreateLoggingDirectory.Details"),

    /**
     * Occurs when the server configuration is invalid.
     */
    INVALID_SERVER_CONFIGURATION(
            "Workbench.Launcher.Error.InvalidServerConfiguration",
            "Workbench.Launcher.Error.InvalidServerConfiguration.Details"),

    /**
     * Occurs when additional mac configuration fails.
     */
    ADDITIONAL_MAC_CONFIGURATION_FAILURE(
            "Workbench.Launcher.Error.AdditionalMacConfigurationFailure",
            "Workbench.Launcher.Error.AdditionalMacConfigurationFailure.Details"),

    /**
     * Occurs when user home can not be found.
     */
    INVALID_USER_HOME(
            "Workbench.Launcher.Error.InvalidUserHome",
            "Workbench.Launcher.Error.InvalidUserHome.Details"),

    /**
     * Occurs when launcher cache directory is not valid(does not exist, can not read/write, etc).
     */
    INVALID_LAUNCHER_CACHE_DIR(
            "Workbench.Launcher.Error.InvalidLauncherCacheDirectory",
            "Workbench.Launcher.Error.InvalidLauncherCacheDirectory.Details"),

    /**
     * Occurs when current launch directory is not valid(does not exist, can not read/write, etc).
     */
    INVALID_CURRENT_LAUNCH_DIRECTORY(
            "Workbench.Launcher.Error.InvalidCurrentLaunchDirectory",
            "Workbench.Launcher.Error.InvalidCurrentLaunchDirectory.Details"),

    /**
     * Occurs when logging mechanism cannot be set.
     */
    COULD_NOT_INITIALIZE_LOGGING_MECHANISM(
            "Workbench.Launcher.Error.CouldNotInitializeLoggingMechanism",
            "Workbench.Launcher.Error.CouldNotInitializeLoggingMechanism.Details"),

    /**
     * Occurs when the Workbench bootstrap java cannot be started.
     */
    COULD_NOT_START_WORKBENCH_BOOTSTRAP_JAVA(
            "Workbench.Launcher.Error.CouldNotStartWorkbenchBootstrapJava",
            "Workbench.Launcher.Error.CouldNotStartWorkbenchBootstrapJava.Details"),

    /**
     * Placeholder for the error that can't be caught in a more specific manner.
     */
    UNKNOWN(
            "Workbench.Launcher.Error.Unknown",
            "Workbench.Launcher.Error.Unknown.Details");

    /**
     * Resource key for the short error title shown to the user.
     */
    private final String mainKey;
    /**
     * Resource key for the longer text that may hint at how to handle the error.
     */
    private final String detailsKey;

    /**
     * Each constant passes a pair of resource keys; the details key is always the main key plus
     * ".Details", except that UNABLE_TO_CREATE_LOGGING_DIRECTORY uses a key naming
     * "CouldNotCreate" and UNSUPPORTED_OPERATION_SYSTEM uses "UnsupportedOperatingSystem".
     */
    WorkbenchLauncherError(String mainKey, String detailsKey) {
        this.mainKey = mainKey;
        this.detailsKey = detailsKey;
    }

    /**
     * Returns a string representing the main resource name.
     * The main resource name is a general description of what happened.
     *
     * @return the main resource name
     */
    public String mainKey() {
        // The key is resolved against resource bundles elsewhere; this returns it unchanged.
        return mainKey;
    }

    /**
     * Returns a string representing the details resource name.
     * The details resource name is a more specific information about the error, which might give a hint about
     * how the error could be handled.
     *
     * @return the details resource name
     */
    public String detailsKey() {
        // Same as mainKey, the key is returned unresolved.
        return detailsKey;
    }

}
