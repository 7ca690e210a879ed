/*
 * Configures java.util.logging for either the launcher or the workbench bootstrap from a
 * properties file. Both entry points run the same steps. First they make sure the logs directory
 * exists. Then they read the configuration from a user file in the application data directory when
 * present, otherwise from a bundled classpath resource, and hand it to the global LogManager.
 * Failure to find the logs directory or to read the configuration ends in a
 * WorkbenchLauncherException.
 */
package com.obriro.workbench.launcher.app.log;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.io.ApplicationDataDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

@ProviderType
public class StepLogConfigurationManager {

	private static final Logger logger = Logger.getLogger(StepLogConfigurationManager.class.getName());

	private static final String LAUNCHER_LOGGING_CONFIGURATION = "launcher-logging.properties";

	private static final String WORKBENCH_LOGGING_CONFIGURATION = "workbench-logging.properties";

	/**
	 * Classpath resource paths, used when the application data directory has no file of the
	 * matching name.
	 */
	private static final String DEFAULT_LAUNCHER_LOGGING_CONFIGURATION = "launcher/launcher-logging.properties";

	private static final String DEFAULT_WORKBENCH_LOGGING_CONFIGURATION = "launcher/workbench-logging.properties";

	private ApplicationDataDirectory applicationDataDirectory = new ApplicationDataDirectory();

	public void initWorkbenchLauncherLogging() {
		initLogging(LAUNCHER_LOGGING_CONFIGURATION, DEFAULT_LAUNCHER_LOGGING_CONFIGURATION);
	}

	public void initWorkbenchBootstrapLogging() {
		initLogging(WORKBENCH_LOGGING_CONFIGURATION, DEFAULT_WORKBENCH_LOGGING_CONFIGURATION);
	}

	private LogManager getLogManager() {
		return LogManager.getLogManager();
	}

	private void initLogging(String loggingConfigurationFileName, String defaultLoggingConfigurationFilePath) {
		// Runs first, so the logs directory already exists whenever the new configuration is
		// applied.
		createLoggingDirectory();
		// try-with-resources closes the stream after reading, whichever source it came from.
		try (final InputStream inputStream = getLoggingConfigurationStream(loggingConfigurationFileName,
				defaultLoggingConfigurationFilePath)) {
			// LogManager.readConfiguration resets the current handlers and levels and replaces
			// them with the properties read, so it affects every logger in the JVM.
			getLogManager().readConfiguration(inputStream);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not define configuration from logging properties", e);
			// Thrown without a throws clause, so it propagates to the caller of either init
			// method; it is built with logs location inclusion disabled.
			throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
					.setMessage("Could not define configuration from logging properties")
					.setCause(e).setError(WorkbenchLauncherError.COULD_NOT_INITIALIZE_LOGGING_MECHANISM)
					.disableLogsLocationInclusion().build();
		}
	}

	private InputStream getLoggingConfigurationStream(String loggingConfigurationFileName,
			String defaultLoggingConfigurationFilePath) throws IOException {
		final File applicationDirectory = applicationDataDirectory.getApplicationDataDir();
		// The user file overrides the bundled default only when both the application data
		// directory and the file inside it exist; otherwise the classpath default is used.
		if (applicationDirectory != null && applicationDirectory.exists()) {
			File loggingConfiguration = new File(applicationDirectory, loggingConfigurationFileName);
			if (loggingConfiguration.exists()) {
				return new FileInputStream(loggingConfiguration);
			}
		}
		return getDefaultLoggingConfigurationStream(defaultLoggingConfigurationFilePath);
	}

	private InputStream getDefaultLoggingConfigurationStream(String defaultLoggingConfigurationFilePath)
			throws IOException {
		return getClass().getClassLoader().getResourceAsStream(defaultLoggingConfigurationFilePath);
	}

	private void createLoggingDirectory() {
		final File loggingDir = applicationDataDirectory.getLogsDir();
		// Without a logs directory the configuration is never read.
		if (loggingDir == null) {
			logger.log(Level.SEVERE, () -> "Could not determine logging directory");
			throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
					.setMessage("Could not determine logging directory")
					.setError(WorkbenchLauncherError.UNABLE_TO_CREATE_LOGGING_DIRECTORY).disableLogsLocationInclusion()
					.build();
		}
		if (!loggingDir.exists()) {
			logger.log(Level.FINEST, () -> String.format("Creating logging directory '%s'", loggingDir.getAbsolutePath()));
			// mkdirs also creates any missing parent directories.
			loggingDir.mkdirs();
		}
	}
}
