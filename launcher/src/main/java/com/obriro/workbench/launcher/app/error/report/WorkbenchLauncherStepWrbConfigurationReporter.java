package com.obriro.workbench.launcher.app.error.report;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Reporter for writing an anonymized copy of the stepwrb configuration to an output file.
 */
@ProviderType
class WorkbenchLauncherStepWrbConfigurationReporter {

	/**
	 * A null or missing source writes nothing and raises no error; the caller still lists the
	 * output file, which then may not exist.
	 */
	void writeStepWrbConfiguration(File stepWrbConfigurationFile, File outputFile) throws IOException {
		if (stepWrbConfigurationFile == null) {
			return;
		}

		if (!stepWrbConfigurationFile.exists()) {
			return;
		}

		if (!outputFile.exists()) {
			outputFile.createNewFile();
		}

		// The source is read and written as UTF-8, so non-ASCII text keeps its encoding.
		try (FileInputStream inputStream = new FileInputStream(stepWrbConfigurationFile);
			 FileOutputStream outputStream = new FileOutputStream(outputFile);
			 PrintWriter writer = new PrintWriter(outputStream, false, Charset.forName("UTF-8"))) {
			String stepWrbConfiguration = IOUtils.toString(inputStream, Charset.forName("UTF-8"));

			// The whole file passes through the anonymizer as one entry before anything is
			// written.
			String anonimizedStepWrbConfiguration = LogAnonimizer.anonimizeLogEntry(stepWrbConfiguration);

			writer.write(anonimizedStepWrbConfiguration);
		}
	}
}
