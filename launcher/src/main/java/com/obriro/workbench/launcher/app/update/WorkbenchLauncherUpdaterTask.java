/*
 * Background update check for the workbench launcher, driven by install4j's update API. The
 * constructor rejects a null configuration and makes sure the stored update schedule is 'on every
 * start'. When run, it derives the updates url from the configured base url and continues only if
 * that url is non-blank, the installation directory is writable and the schedule says a check is
 * due. It then collects proxy VM options, fetches the applicable update entry and, only for an
 * installer or single-bundle entry not yet downloaded, launches the separate 'updater' application
 * with the url and proxy options. Failures inside run are logged, not thrown.
 */
package com.obriro.workbench.launcher.app.update;

import aQute.bnd.annotation.ProviderType;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;
import com.obriro.workbench.launcher.app.config.WorkbenchConfiguration;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.io.ApplicationDataDirectory;
import com.obriro.workbench.launcher.app.io.InstallationDirectory;
import com.obriro.workbench.launcher.app.proxy.vmoption.UpdaterAppProxyVmOptionsRetriever;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Workbench launcher task responsible for retrieving updates from specified url.
 * 
 *
 */
@ProviderType
public class WorkbenchLauncherUpdaterTask implements Runnable {

	private static final Logger logger = Logger.getLogger(WorkbenchLauncherUpdaterTask.class.getName());

	private static final String APPLICATION_ID = "updater";
	/**
	 * Written to the update schedule registry by initUpdateSchedule, so every launcher start
	 * counts as due for a check.
	 */
	private static final UpdateSchedule UPDATE_SCHEDULE = UpdateSchedule.ON_EVERY_START;
	/**
	 * Appended to the configured base url to form the updates url.
	 */
	private static final String UPDATES_RELATIVE_URL = "workbenchlauncher/installerUpdates";

	/**
	 * Non-final fields holding default collaborators, created once per task instance.
	 */
	private InstallationDirectory installationDirectory = new InstallationDirectory();
	private WorkbenchLauncherUpdateEntryRetriever updateEntryRetriever = new WorkbenchLauncherUpdateEntryRetriever();
	private UpdaterAppProxyVmOptionsRetriever proxyVmOptionsRetriever = new UpdaterAppProxyVmOptionsRetriever();

	private final WorkbenchConfiguration configuration;

	/**
	 * Validation runs before assignment, so a null configuration throws before the registry
	 * schedule is touched.
	 */
	public WorkbenchLauncherUpdaterTask(WorkbenchConfiguration configuration) throws WorkbenchLauncherException {
		validateConfiguration(configuration);
		this.configuration = configuration;
		initUpdateSchedule();
	}

	@Override
	public void run() {
		String updatesUrl = prepareUpdatesUrl(configuration.getBaseUrl());
		logger.log(Level.INFO, () -> String.format("Starting update check for url '%s'", updatesUrl));
		// The save directory is only logged here; it is not passed to the updater.
		logger.log(Level.INFO, () -> String.format("Downloaded update will be saved in directory '%s'", getUpdatesSaveDirectory()));
		// Any failed precondition ends the run quietly without contacting the update server.
		if (!updateIsRequired(updatesUrl)) {
			logger.log(Level.INFO, () -> "Update check is not required.");
			return;
		}
		try {
			// Proxy options are resolved before the descriptor is fetched and are forwarded only
			// to the updater launch.
			List<String> proxyVmOptions = proxyVmOptionsRetriever.getProxyVmOptions(updatesUrl);
			UpdateDescriptorEntry updateDescriptorEntry = getPossibleUpdateEntry(updatesUrl);
			// A null entry fails both type checks, so this returns early before isDownloaded is
			// ever called.
			if (!shouldProcessBackgroundUpdate(updateDescriptorEntry)) {
				logger.log(Level.FINEST, () -> "No newer update found");
				return;
			}
			runUpdaterApplication(updatesUrl, proxyVmOptions);
		} catch (UserCanceledException e) {
			logger.log(Level.SEVERE, "Process has been canceled by user", e);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Exception occurred while performing io operation", e);
		}
	}

	/**
	 * Package-private, which keeps the actual install4j launch in one separate call.
	 */
	void launchApplication(String[] launcherArguments) throws IOException {
		logger.log(Level.INFO, () -> String.format("Prepared arguments '%s'", Arrays.toString(launcherArguments)));
		// Starts the application registered under the 'updater' id; true requests a blocking
		// launch and no callback is supplied.
		ApplicationLauncher.launchApplication(APPLICATION_ID, launcherArguments, true, null);
	}

	private void validateConfiguration(WorkbenchConfiguration configuration) {
		if (configuration == null) {
			logger.log(Level.SEVERE, () -> "Provided workbench configuration is null. Could not parse workbench configuration");
			throw new WorkbenchLauncherException.WorkbenchExceptionBuilder().setMessage("Could not parse workbench configuration").setError(WorkbenchLauncherError.INVALID_CONFIGURATION).addExceptionArgument("N/A").build();
		}
	}

	private String getUpdatesSaveDirectory() {
		File applicationDataDir = new ApplicationDataDirectory().getApplicationDataDir();
		return new File(applicationDataDir, "updates").getAbsolutePath();
	}

	private UpdateDescriptorEntry getPossibleUpdateEntry(String updatesUrl) throws UserCanceledException, IOException {
		return updateEntryRetriever.getPossibleUpdateEntry(updatesUrl);
	}

	private void runUpdaterApplication(String updatesUrl, List<String> proxyVmOptions) {
		logger.log(Level.INFO, () -> String.format("Running updater application for '%s'", updatesUrl));
		try {
			// The launcher splash screen is hidden before the updater starts.
			SplashScreen.hide();
			String[] launcherArguments = prepareApplicationLauncherArguments(updatesUrl, proxyVmOptions);
			launchApplication(launcherArguments);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred during download update process", e);
		}
	}

	/**
	 * A blank base url is returned unchanged and is later rejected by updateUrlIsValid. Example:
	 * base url 'base' gives 'base/workbenchlauncher/installerUpdates', and 'base/' gives the same
	 * result without a doubled slash.
	 */
	private String prepareUpdatesUrl(String baseUrl) {
		logger.log(Level.INFO, () -> String.format("Updates url provided '%s'", baseUrl));
		if (StringUtils.isBlank(baseUrl)) {
			logger.log(Level.FINEST, () -> String.format("Invalid updates url provided '%s'", baseUrl));
			return baseUrl;
		}
		StringBuilder updatesUrlBuilder = new StringBuilder(baseUrl);
		if (!baseUrl.endsWith("/")) {
			logger.log(Level.FINEST, () -> "Provided url does not ends with slash. Appending one");
			updatesUrlBuilder.append("/");
		}
		updatesUrlBuilder.append(UPDATES_RELATIVE_URL);
		String updatesUrl = updatesUrlBuilder.toString();
		logger.log(Level.INFO, () -> String.format("Prepared updates url '%s'", updatesUrl));
		return updatesUrl;
	}

	/**
	 * The && operands short-circuit in this order, so the schedule registry is only checked and
	 * reset when the url is usable and the directory is writable.
	 */
	private boolean updateIsRequired(String updateUrl) {
		return updateUrlIsValid(updateUrl) &&
				isInstallationDirectoryWritable() &&
				enoughTimePassedAfterLastUpdateCheck();
	}

	private boolean updateUrlIsValid(String updateUrl) {
		if (StringUtils.isBlank(updateUrl)) {
			logger.log(Level.WARNING, () -> "Provided update url is invalid so no updates available");
			return false;
		}
		return true;
	}

	private boolean isInstallationDirectoryWritable() {
		if (!installationDirectory.isWritable()) {
			logger.log(Level.WARNING, () -> "Current user does not have write privilege to installation directory. Omitting update");
			return false;
		}
		return true;
	}

	private boolean enoughTimePassedAfterLastUpdateCheck() {
		// checkAndReset reports whether the stored schedule makes a check due and resets the
		// schedule state, so it is consulted once per run.
		if (!UpdateScheduleRegistry.checkAndReset()) {
			logger.log(Level.INFO, () -> "No update is required as last check has been performed ");
			return false;
		}
		return true;
	}

	private void initUpdateSchedule() {
		logger.log(Level.FINEST, () -> "Initializing update schedule");
		UpdateSchedule updateSchedule = UpdateScheduleRegistry.getUpdateSchedule();
		// The registry is written only when the stored schedule differs from ON_EVERY_START.
		if (UPDATE_SCHEDULE.equals(updateSchedule)) {
			logger.log(Level.FINEST, () -> "Schedule correctly set in registry. No update is required");
			return;
		}
		logger.log(Level.INFO, () -> String.format("Updating schedule to '%s'", UPDATE_SCHEDULE.toString()));
		UpdateScheduleRegistry.setUpdateSchedule(UPDATE_SCHEDULE);
	}

	private boolean shouldProcessBackgroundUpdate(UpdateDescriptorEntry updateDescriptorEntry) {
		// Only entries that are installers (not archives) or single bundles qualify for a
		// background update.
		if (!isInstaller(updateDescriptorEntry) && !isSingleBundle(updateDescriptorEntry)) {
			logger.log(Level.WARNING, () -> "Provided descriptor entry does not allow for background updates");
			return false;
		}
		boolean entryDownloaded = updateDescriptorEntry.isDownloaded();
		logger.log(Level.INFO, () -> String.format("Update entry is already downloaded '%b'", entryDownloaded));
		// An entry whose download already exists is not fetched again, so the method answers true
		// only for entries not yet downloaded.
		return !entryDownloaded;
	}

	private boolean isInstaller(UpdateDescriptorEntry updateDescriptorEntry) {
		boolean isInstaller = updateDescriptorEntry != null && !updateDescriptorEntry.isArchive();
		logger.log(Level.INFO, () -> String.format("Current update description is installer '%b'", isInstaller));
		return isInstaller;
	}

	private boolean isSingleBundle(UpdateDescriptorEntry updateDescriptorEntry) {
		boolean isSingleBundle = updateDescriptorEntry!= null && updateDescriptorEntry.isSingleBundle();
		logger.log(Level.INFO, () -> String.format("Current update description is single bundle '%b'", isSingleBundle));
		return isSingleBundle;
	}

	private String[] prepareApplicationLauncherArguments(String updatesUrl, List<String> proxyVmOptions) {
		List<String> arguments = new ArrayList<>();
		// The updates url is always the first argument, in install4j's -Vname=value form for
		// setting a variable, followed by any proxy options.
		arguments.add("-VstepUpdateUrl=" + updatesUrl);
		if (proxyVmOptions != null && !proxyVmOptions.isEmpty()) {
			arguments.addAll(proxyVmOptions);
		}
		return arguments.toArray(new String[arguments.size()]);
	}
}
