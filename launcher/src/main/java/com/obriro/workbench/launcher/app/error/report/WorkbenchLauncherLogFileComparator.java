/*
 * Orders files by last modification time, newest first, with null placed before any file.
 */
package com.obriro.workbench.launcher.app.error.report;

import aQute.bnd.annotation.ProviderType;

import java.io.File;
import java.util.Comparator;
import java.util.Objects;

/**
 * Comparator implementation to sort log files by last modification date, newest first.
 */
@ProviderType
class WorkbenchLauncherLogFileComparator implements Comparator<File> {
	@Override
	public int compare(File firstFile, File secondFile) {
		// Two nulls, or two equal files, compare as 0.
		if (Objects.equals(firstFile, secondFile)) {
			return 0;
		}

		if (firstFile == null) {
			return -1;
		}

		if (secondFile == null) {
			return 1;
		}

		return compareFileModification(firstFile, secondFile);
	}

	private int compareFileModification(File firstFile, File secondFile) {
		// A larger timestamp sorts first. With times 2000 and 1000, the result is -1, so the 2000
		// file comes first. A missing file reports 0 and sorts last.
		if (firstFile.lastModified() > secondFile.lastModified()) {
			return -1;
		} else if (firstFile.lastModified() < secondFile.lastModified()) {
			return 1;
		} else {
			return 0;
		}
	}
}
