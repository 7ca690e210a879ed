/*
 * Picks the newest log files in a single folder, leaving out lock files, for the incident report.
 */
package com.obriro.workbench.launcher.app.error.report;

import aQute.bnd.annotation.ProviderType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Retriever for the log files to include in incident reports.
 */
@ProviderType
class WorkbenchLauncherLogFilesRetriever {
	/**
	 * The cap on how many log files the report takes. With 15 eligible files, only the 10 newest
	 * are kept.
	 */
	static final int MAXIMUM_NUMBER_OF_LOG_FILES = 10;

	List<File> retrieveLogFiles(File logRootDirectory) {
		if (logRootDirectory == null) {
			return Collections.emptyList();
		}

		// A missing folder gives an empty list rather than letting listFiles fail.
		if (!logRootDirectory.exists()) {
			return Collections.emptyList();
		}

		// A null extension filter takes every file, and false keeps the search to the top level
		// only.
		Collection<File> logFiles = FileUtils.listFiles(logRootDirectory, null, false);

		// Lock files are dropped before sorting and limiting, so they never take up one of the ten
		// places.
		return logFiles.stream().filter(Objects::nonNull)
			.filter(file -> !isLockFile(file.getName()))
			.sorted(new WorkbenchLauncherLogFileComparator())
			.limit(MAXIMUM_NUMBER_OF_LOG_FILES)
			.collect(Collectors.toList());
	}

	private boolean isLockFile(String fileName) {
		return (fileName != null) && fileName.endsWith(".lck");
	}
}
