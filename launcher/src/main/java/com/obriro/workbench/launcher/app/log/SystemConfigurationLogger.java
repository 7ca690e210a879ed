/*
 * Writes diagnostic snapshots of the launch environment. Selected Java option environment
 * variables are logged at INFO. At FINEST, the JVM system properties and install4j installer
 * variables are logged, with their names and values passed through LogAnonimizer. The FINEST
 * methods return at once when that level is off, so no iteration happens.
 */
package com.obriro.workbench.launcher.app.log;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.launcher.Variables;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

@ProviderType
public class SystemConfigurationLogger {

	private static final Logger logger = Logger.getLogger(SystemConfigurationLogger.class.getName());

	public void logEnvironmentVariables() {

		logger.log(Level.INFO, () -> "Environment variables:");

		// Names are logged even when unset, in which case System.getenv yields null and the line
		// shows null. These values are not passed through the anonimizer.
		logEnvironmentVariable("_JAVA_OPTIONS");
		logEnvironmentVariable("IBM_JAVA_OPTIONS");
		logEnvironmentVariable("JAVA_TOOL_OPTIONS");
		logEnvironmentVariable("OBRIRO_JAVA_OPTIONS");
		logEnvironmentVariable("OBRIRO_IBM_JAVA_OPTIONS");
		logEnvironmentVariable("OBRIRO_JAVA_TOOL_OPTIONS");
	}

	public void logSystemProperties() {

		if (!logger.isLoggable(Level.FINEST)) {
			return;
		}

		logger.log(Level.FINEST, () -> "System properties:");

		final Properties properties = System.getProperties();
		// Properties may hold non-String keys or values; such entries are skipped so the casts
		// below cannot fail.
		properties.entrySet().stream()
				.filter(property -> property.getKey() instanceof String)
				.filter(property -> property.getValue() instanceof String)
				.forEach(property -> logger.log(Level.FINEST,
						() -> String.format("Property '%s' = '%s'",
								LogAnonimizer.anonimizeLogEntry((String) property.getKey()),
								LogAnonimizer.anonimizeLogEntry((String) property.getValue()))));
	}

	public void logInstallVariables() {
		if (!logger.isLoggable(Level.FINEST)) {
			return;
		}

		logger.log(Level.FINEST, () -> "Install variables:");

		final Map<String, Object> installerVariables = Variables.getInstallerVariables();
		// Only String values are logged; variables of other types are skipped.
		installerVariables.entrySet().stream()
				.filter(variable -> variable.getValue() instanceof String)
				.forEach(variable -> logger.log(Level.FINEST,
				() -> String.format("Installer variable '%s' = '%s'",
						LogAnonimizer.anonimizeLogEntry(variable.getKey()),
						LogAnonimizer.anonimizeLogEntry((String) variable.getValue()))));
	}

	private void logEnvironmentVariable(String variableName) {
		logger.log(Level.INFO,
				() -> String.format("Variable '%s' = '%s'", variableName, System.getenv(variableName)));
	}
}
