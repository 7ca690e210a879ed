/*
 * Writes a plain-text report with three sections in a fixed order: Java system properties,
 * installer variables and VM arguments. Every key and value goes through LogAnonimizer before it
 * is written. Each section starts with the same dashed header followed by two blank lines.
 */
package com.obriro.workbench.launcher.app.error.report;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.launcher.Variables;
import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Reporter for writing the Java System Properties, installer variables and VM arguments to an output file.
 */
@ProviderType
class WorkbenchLauncherSystemInformationReporter {

	void writeSystemInformation(File outputFile) throws IOException {
		if (outputFile == null) {
			return;
		}

		// The file is opened for writing just below, which overwrites any existing content.
		if (!outputFile.exists()) {
			outputFile.createNewFile();
		}

		// The PrintWriter uses the platform default charset. Closing it flushes all three sections
		// to the file.
		try (FileOutputStream outputStream = new FileOutputStream(outputFile);
			 PrintWriter writer = new PrintWriter(outputStream)) {
			writeSystemProperties(writer);
			writeInstallVariables(writer);
			writeVmArguments(writer);
		}
	}

	private void writeSystemProperties(PrintWriter writer) {
		writer.write("-----------\n");
		writer.write("System properties\n");
		writer.write("-----------\n");
		writer.write("\n\n");

		Properties properties = System.getProperties();
		// Entries whose key or value is not a String are skipped, so only text pairs appear.
		properties.entrySet().stream().filter(property -> property.getKey() instanceof String)
			.filter(property -> property.getValue() instanceof String)
			.forEach(property -> writer
				.write(String.format("Property '%s' = '%s'\n", LogAnonimizer.anonimizeLogEntry((String) property.getKey()), LogAnonimizer
					.anonimizeLogEntry((String) property.getValue()))));

		writer.write("\n\n");
	}

	private void writeInstallVariables(PrintWriter writer) {
		writer.write("-----------\n");
		writer.write("Install variables\n");
		writer.write("-----------\n");
		writer.write("\n\n");

		// Only String values are written. Variables of other types are left out of the report.
		Map<String, Object> installerVariables = Variables.getInstallerVariables();
		installerVariables.entrySet().stream().filter(variable -> variable.getValue() instanceof String)
			.forEach(variable -> writer
				.write(String.format("Installer variable '%s' = '%s'\n", LogAnonimizer.anonimizeLogEntry(variable.getKey()), LogAnonimizer
					.anonimizeLogEntry((String) variable.getValue()))));

		writer.write("\n\n");
	}

	private void writeVmArguments(PrintWriter writer) {
		writer.write("-----------\n");
		writer.write("VM arguments\n");
		writer.write("-----------\n");
		writer.write("\n\n");

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> vmArguments = runtimeMxBean.getInputArguments();
		// On null, the section ends right after its header, without the closing blank lines.
		if (vmArguments == null) {
			return;
		}

		// Each argument is anonymized before formatting, so the quoted text is the anonymized
		// form.
		vmArguments.stream().map(LogAnonimizer::anonimizeLogEntry)
			.forEach(vmArgument -> writer.write(String.format("Vm argument '%s'\n", vmArgument)));

		writer.write("\n\n");
	}
}
