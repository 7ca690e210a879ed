/*
 * Fetches the install4j update descriptor for a given updates url and returns the entry that could
 * update the current installation, or null. The url is checked first, the descriptor is then
 * retrieved without any user interface, and the entry found is described in the log field by
 * field. Checked exceptions from the retrieval reach the caller unchanged.
 */
package com.obriro.workbench.launcher.app.update;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for retrieving possible update entry for current workbench launcher version.
 * 
 *
 */
@ProviderType
class WorkbenchLauncherUpdateEntryRetriever {
	
	private static final Logger logger = Logger.getLogger(WorkbenchLauncherUpdateEntryRetriever.class.getName());
	
	/**
	 * Returns null both when the url is blank and when the descriptor holds no applicable entry,
	 * so callers must handle null either way.
	 */
	UpdateDescriptorEntry getPossibleUpdateEntry(String updatesUrl) throws UserCanceledException, IOException {
		// Null, empty and whitespace-only urls all stop here before any network access.
		if (StringUtils.isBlank(updatesUrl)) {
			logger.log(Level.WARNING, () -> "Provided null updates url for retrieving possible updates");
			return null;
		}
		logger.log(Level.INFO, () -> String.format("Retrieving update descriptor for url '%s'", updatesUrl));
		// Unattended display mode retrieves the descriptor without showing any dialog.
		// UserCanceledException and IOException from this call propagate to the caller.
		UpdateDescriptor updateDescriptor = UpdateChecker.getUpdateDescriptor(updatesUrl, ApplicationDisplayMode.UNATTENDED);
		logger.log(Level.INFO, () -> String.format("Received update description for base url '%s'", updateDescriptor.getBaseUrl()));
		// Null here means no entry in the descriptor applies to this installation.
		UpdateDescriptorEntry possibleUpdateEntry = updateDescriptor.getPossibleUpdateEntry();
		if (possibleUpdateEntry != null) {
			String possibleEntryDetails = getPossibleEntryDetails(possibleUpdateEntry);
			logger.log(Level.INFO, () -> String.format("Found possible update entry '%s'", possibleEntryDetails));
		} else {
			logger.log(Level.INFO, () -> "Did not find any possible update entry. Update can be omitted");
		}
		return possibleUpdateEntry;
	}

	/**
	 * Builds a one-line bracketed summary of the entry, used only for logging.
	 */
	private String getPossibleEntryDetails(UpdateDescriptorEntry possibleUpdateEntry) {
		String newMediaFileId = possibleUpdateEntry.getNewMediaFileId();
		String newVersion = possibleUpdateEntry.getNewVersion();
		String fileName = possibleUpdateEntry.getFileName();
		String fileSize = possibleUpdateEntry.getFileSizeVerbose();
		String bundledJre = possibleUpdateEntry.getBundledJre();
		String targetMediaFileId = possibleUpdateEntry.getTargetMediaFileId();
		String comment = possibleUpdateEntry.getComment();
		String md5Sum = possibleUpdateEntry.getMd5Sum();
		String updatableVersionMin = possibleUpdateEntry.getUpdatableVersionMin();
		String updatableVersionMax = possibleUpdateEntry.getUpdatableVersionMax();
		URL url = possibleUpdateEntry.getURL();
		// Only the url gets a null guard and prints as 'N/A'; any other null field is formatted by
		// %s as 'null'.
		return String.format("[newMediaFileId: '%s',newVersion: '%s',fileName: '%s',fileSize: '%s',bundledJre: '%s',targetMediaFileId: '%s',comment: '%s',md5sum: '%s',updateVersionMin: '%s',updateVersionMax: '%s',url: '%s']",
				newMediaFileId,
				newVersion,
				fileName,
				fileSize,
				bundledJre,
				targetMediaFileId,
				comment,
				md5Sum,
				updatableVersionMin,
				updatableVersionMax,
				url != null ? url.toString() : "N/A");
	}
}
