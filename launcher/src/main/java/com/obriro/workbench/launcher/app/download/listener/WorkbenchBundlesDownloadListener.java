/*
 * Receives JNLP download-service callbacks for the workbench bundles and shows them in a
 * DownloadProgressFrame that opens as soon as the listener is built. The download, validation and
 * archive-upgrade callbacks each use only overallPercent. Each stores it, normalized between
 * initialPercent and 100 under a write lock, and queues a frame update with its own description
 * key. A failed download goes to WorkbenchLauncherErrorViewer instead of the bar. done queues a
 * final jump to 100, then hiding and disposal.
 */
package com.obriro.workbench.launcher.app.download.listener;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.download.DownloadProgressFrame;
import com.obriro.workbench.launcher.app.download.ProgressNormalizer;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherErrorViewer;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.swing.SwingExecutor;

import java.net.URL;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jnlp.DownloadServiceListener;

/**
 * Class used to track download progress of Workbench bundles.
 */
@ProviderType
public class WorkbenchBundlesDownloadListener implements DownloadServiceListener {

    private static final String PROGRESS_INIT_MESSAGE = "Workbench.Launcher.Bootstrap.Init";
    private static final String PROGRESS_DOWNLOAD_MESSAGE = "Workbench.Launcher.Bootstrap.Download";
    private static final String PROGRESS_VALIDATION_MESSAGE = "Workbench.Launcher.Bootstrap.Validate";
    private static final String PROGRESS_UPGRADING_ARCHIVE_MESSAGE = "Workbench.Launcher.Bootstrap.Upgrade";

    /**
     * Upper end of the normalized range, and the value the bar is set to just before it is hidden.
     */
    private static final int MAXIMUM_PROGRESS = 100;

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final ProgressNormalizer normalizer = new ProgressNormalizer();
    private final SwingExecutor swingExecutor = new SwingExecutor();
    private final WorkbenchLauncherErrorViewer errorViewer = new WorkbenchLauncherErrorViewer();

    private DownloadProgressFrame downloadProgressBar;
    /**
     * Lower end of the normalized range and the value the bar starts from.
     */
    private final int initialPercent;
    private int currentProgress;

    public WorkbenchBundlesDownloadListener(int initialPercent) {
        this.initialPercent = initialPercent;
        this.currentProgress = initialPercent;
        this.downloadProgressBar = new DownloadProgressFrame(PROGRESS_INIT_MESSAGE);

        // Queued at construction, ahead of every update and hide this listener queues later.
        show();
    }

    @Override
    public void progress(URL resourceUrl, String version, long readSoFar, long total, int overallPercent) {
        updateProgress(overallPercent);
        // Reads the field just written, and the value is passed into the lambda, so the queued
        // update shows this call's result.
        updateProgressBarWindow(currentProgress, PROGRESS_DOWNLOAD_MESSAGE);
    }

    @Override
    public void validating(URL resourceUrl, String version, long entry, long total, int overallPercent) {
        updateProgress(overallPercent);
        updateProgressBarWindow(currentProgress, PROGRESS_VALIDATION_MESSAGE);
    }

    @Override
    public void upgradingArchive(URL resourceUrl, String version, int patchPercent, int overallPercent) {
        updateProgress(overallPercent);
        updateProgressBarWindow(currentProgress, PROGRESS_UPGRADING_ARCHIVE_MESSAGE);
    }

    @Override
    public void downloadFailed(URL resourceUrl, String version) {
        // A null URL still produces a report, with N/A as its argument.
        final String urlExternalForm = resourceUrl != null ? resourceUrl.toExternalForm() : "N/A";
        final WorkbenchLauncherException exception = new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                .setError(WorkbenchLauncherError.COULD_NOT_DOWNLOAD_RESOURCE)
                .addExceptionArgument(urlExternalForm)
                .build();

        // The viewer logs the error and queues an error window. The progress frame stays open
        // until done is called.
        errorViewer.view(exception);
    }

    public void done() {
        hide();
    }

    private void show() {
        swingExecutor.invokeLater(() -> {
            downloadProgressBar.toFront();
            downloadProgressBar.setVisible(true);
        });
    }

    private void hide() {
        // The visibility check runs on the Swing thread too, after the show queued by the
        // constructor.
        swingExecutor.invokeLater(() -> {
            if (downloadProgressBar != null && downloadProgressBar.isVisible()) {
                // Sets the bar to full before hiding, whatever percentage was last reported.
                downloadProgressBar.updateProgress(MAXIMUM_PROGRESS);

                downloadProgressBar.toBack();
                downloadProgressBar.setVisible(false);
                downloadProgressBar.dispose();
            }
        });
    }

    /**
     * The parameters shadow the field, so the lambda uses the values given at call time instead of
     * reading the field when it runs.
     */
    private void updateProgressBarWindow(int currentProgress, String currentDescriptionKey) {
        swingExecutor.invokeLater(() -> {
            downloadProgressBar.updateDescription(currentDescriptionKey);
            downloadProgressBar.updateProgress(currentProgress);
        });
    }

    private void updateProgress(int overallPercent) {
        final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        try {
            writeLock.lock();

            // All three callbacks share this normalization, so only the description key tells the
            // stages apart.
            this.currentProgress = normalizer.normalize(overallPercent, initialPercent, MAXIMUM_PROGRESS);
        } finally {
            writeLock.unlock();
        }
    }
}
