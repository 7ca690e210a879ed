/*
 * Builds a zipped incident report for a launcher error and returns its file. saveIncidentReport
 * draws one random id and uses it twice: for a temporary error/<id> folder and for the report name
 * workbench_launcher_incident_<id>.sir. The report holds up to ten recent log files, read where
 * they lie, plus a system information file and an anonymized copy of the configuration, both
 * written into the temporary folder by the helper reporters. Each step logs its own failure and
 * carries on, so a report may hold fewer files than expected, or none.
 */
package com.obriro.workbench.launcher.app.error.report;

import aQute.bnd.annotation.ProviderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Generator for Incident reports (.sir files) for Workbench Launcher errors.
 * <p>
 * The generated report files will be named <i>workbench_launcher_incident_uuid.sir</i>,
 * where <i>uuid</i> is a randomly generated id for each report.
 */
@ProviderType
public class WorkbenchLauncherIncidentReportGenerator {

	private static final Logger logger = Logger.getLogger(WorkbenchLauncherIncidentReportGenerator.class.getName());
	private static final String INCIDENT_REPORT_SIR_NAME = "workbench_launcher_incident_%s.sir";

	/**
	 * The helpers are made per generator and keep no state of their own; the generator hands each
	 * one its input and output files.
	 */
	private WorkbenchLauncherSystemInformationReporter workbenchLauncherSystemInformationReporter =
			new WorkbenchLauncherSystemInformationReporter();

	private WorkbenchLauncherLogFilesRetriever workbenchLauncherLogFilesRetriever =
			new WorkbenchLauncherLogFilesRetriever();

	private WorkbenchLauncherStepWrbConfigurationReporter workbenchLauncherStepWrbConfigurationReporter =
			new WorkbenchLauncherStepWrbConfigurationReporter();

	/**
	 * Null is allowed, and then the report has no configuration entry.
	 */
	private File configurationFile;
	/**
	 * Null is allowed, and then the report has no log files.
	 */
	private File logRootDirectory;

	/**
	 * Creates a new generator for Workbench Launcher incident reports.
	 *
	 * @param configurationFile File containing the application arguments, may be null.
	 * @param logRootDirectory Directory containing log files, may be null.
	 */
	public WorkbenchLauncherIncidentReportGenerator(File configurationFile, File logRootDirectory) {
		this.configurationFile = configurationFile;
		this.logRootDirectory = logRootDirectory;
	}

	/**
	 * Saves an incident report into the given <i>outputDirectory</i>.
	 * <p>
	 * In case the <i>outputDirectory</i> does not exist yet, it will be created.
	 * <p>
	 * In case <i>outputDirectory</i> is null, no incident report will be generated.
	 *
	 * @param outputDirectory Directory into which the incident report will be written, may
	 *                        be null.
	 * @return File representing the incident report that was written, may be null.
	 */
	public File saveIncidentReport(File outputDirectory) {
		// A null directory returns null before anything is written, so callers must handle a null
		// result.
		if (outputDirectory == null) {
			return null;
		}

		logger.log(Level.INFO, () -> String.format("Saving incident to directory '%s'", outputDirectory.getAbsolutePath()));
		// mkdirs also creates missing parent folders and leaves an existing folder as it is.
		outputDirectory.mkdirs();

		// The same id names the temporary folder and the report file. For id <id>, the folder is
		// error/<id> and the report is workbench_launcher_incident_<id>.sir.
		String uniqueId = UUID.randomUUID().toString();
		logger.log(Level.INFO, () -> String.format("Generated incident id '%s'", uniqueId));

		List<File> incidentFilesToIncludeInReport = getIncidentFilesToIncludeInReport(uniqueId);

		File incidentReportOutputFile = getIncidentReportOutputFile(outputDirectory, uniqueId);
		// The report file is returned after this call even if zipping failed, because zipFiles
		// only logs its errors.
		zipFiles(incidentReportOutputFile, incidentFilesToIncludeInReport);

		logger.log(Level.INFO, () -> String.format("Successfully saved report output file '%s'", incidentReportOutputFile.getAbsolutePath()));

		return incidentReportOutputFile;
	}

	private File getIncidentReportOutputFile(File outputDirectory, String uniqueId) {
		String incidentReportFileName = String.format(INCIDENT_REPORT_SIR_NAME, uniqueId);
		File incidentReportFile = new File(outputDirectory, incidentReportFileName);

		logger.log(Level.INFO, () -> String.format("New incident report file '%s'", incidentReportFile.getAbsolutePath()));
		return incidentReportFile;
	}

	private List<File> getIncidentFilesToIncludeInReport(String uniqueId) {
		List<File> files = new ArrayList<>();

		try {
			// This runs first, so if the temporary folder cannot be created, the IOException also
			// skips the log files and the list stays empty.
			File currentIncidentTempDir = createCurrentIncidentTempDir(uniqueId);

			files.addAll(gatherLogFiles(logRootDirectory));

			files.addAll(getSystemInformation(currentIncidentTempDir));

			files.addAll(getApplicationArgumentFile(currentIncidentTempDir));
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not create temporary directory containing error information", e);
		}

		return files;
	}

	private File createCurrentIncidentTempDir(String uniqueId) throws IOException {
		// Each call makes a new uniquely named folder under the system temporary directory, so
		// reports never share a folder.
		Path workbenchLauncherTempDirPath = Files.createTempDirectory("workbenchlauncher");

		File workbenchLauncherTempDir = workbenchLauncherTempDirPath.toFile();

		// The "/" separator is resolved by File, giving a nested error/<id> folder under the new
		// temporary folder.
		File currentIncidentTempDir = new File(workbenchLauncherTempDir, "error/" + uniqueId);
		currentIncidentTempDir.mkdirs();

		return currentIncidentTempDir;
	}

	private List<File> gatherLogFiles(File logRootDirectory) {
		return workbenchLauncherLogFilesRetriever.retrieveLogFiles(logRootDirectory);
	}

	private List<File> getApplicationArgumentFile(File currentIncidentTempDir) {
		// A missing configuration file yields an empty list, the same as a null one.
		if ((configurationFile != null) && configurationFile.exists()) {
			File workbenchConfiguration = new File(currentIncidentTempDir, "workbench.stepwrb");

			try {
				workbenchLauncherStepWrbConfigurationReporter
						.writeStepWrbConfiguration(configurationFile, workbenchConfiguration);

				// The anonymized copy is added only when writing succeeds. After an IOException,
				// the empty list is returned.
				return Collections.singletonList(workbenchConfiguration);
			} catch (IOException e) {
				logger.log(Level.SEVERE, String
						.format("Could not create application argument file from '%s'", workbenchConfiguration.getAbsolutePath()), e);
			}
		}

		return Collections.emptyList();
	}

	private List<File> getSystemInformation(File currentIncidentTempDir) {
		try {
			File systemPropertiesFile = new File(currentIncidentTempDir, "system.properties");
			workbenchLauncherSystemInformationReporter.writeSystemInformation(systemPropertiesFile);

			return Collections.singletonList(systemPropertiesFile);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not create temporary file containing system information", e);
		}

		return Collections.emptyList();
	}

	@SuppressWarnings({"checkstyle:CustomEmptyLineSeparator", "PMD"})
	private void zipFiles(File outputFile, List<File> files) {
		// Resources close in reverse order, so the zip stream finishes its archive before the file
		// stream closes.
		try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
			 ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {

			for (File file : files) {
				try (FileInputStream inputFileStream = new FileInputStream(file)) {
					// Entries are named only by file name, so the archive is flat no matter which
					// folder a file came from.
					zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
					IOUtils.copy(inputFileStream, zipOutputStream);
					zipOutputStream.closeEntry();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not prepare the incident report sir file", e);
		}
	}
}
