/*
 * Tracks how far the bootstrap environment download has got, taking downloaded and total byte
 * counts as a BiConsumer and showing them in a DownloadProgressFrame. Each accept call turns the
 * counts into a percentage and stores it with the description key under a write lock. It then
 * queues a frame update through swingExecutor. The constructor only creates the frame, so show
 * must be called for it to appear, and done queues hiding and disposal.
 */
package com.obriro.workbench.launcher.app.download.listener;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.download.DownloadProgressFrame;
import com.obriro.workbench.launcher.app.download.ProgressNormalizer;
import com.obriro.workbench.launcher.app.swing.SwingExecutor;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;

/**
 * Class used to track download progress of Workbench Bootstrap environment.
 */
@ProviderType
public class WorkbenchBootstrapDownloadListener implements BiConsumer<Long, Long> {

    private static final String PROGRESS_DOWNLOAD_MESSAGE = "Workbench.Launcher.Download.Environment";

    /**
     * Upper end of the range handed to the normalizer on every update.
     */
    private static final int MAXIMUM_PROGRESS = 30;

    /**
     * Fair mode, so waiting threads take the lock in roughly arrival order. accept writes under it
     * and getCurrentProgress reads under it.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final ProgressNormalizer normalizer = new ProgressNormalizer();
    private final SwingExecutor swingExecutor = new SwingExecutor();

    private DownloadProgressFrame downloadProgressBarWindow;
    private int currentProgress = 0;
    private String currentDescriptionKey = null;

    public WorkbenchBootstrapDownloadListener() {
        // Created with no description key; the first accept call sets one.
        downloadProgressBarWindow = new DownloadProgressFrame(null);
    }

    @Override
    public void accept(Long downloadedSize, Long totalSize) {
        updateCurrentProgress(downloadedSize, totalSize, PROGRESS_DOWNLOAD_MESSAGE);

        // The lambda reads both fields only when it runs, so it shows the latest stored values,
        // which may come from a later call.
        swingExecutor.invokeLater(() -> {
            downloadProgressBarWindow.updateDescription(currentDescriptionKey);
            downloadProgressBarWindow.updateProgress(currentProgress);
        });
    }

    @Override
    public BiConsumer<Long, Long> andThen(BiConsumer<? super Long, ? super Long> after) {
        return null;
    }

    public void done() {
        swingExecutor.invokeLater(this::hide);
    }

    public Integer getCurrentProgress() {
        final ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
        try {
            readLock.lock();

            return currentProgress;
        } finally {
            readLock.unlock();
        }
    }

    public void show() {
        swingExecutor.invokeLater(() -> {
            downloadProgressBarWindow.toFront();
            downloadProgressBarWindow.setVisible(true);
        });
    }

    private void hide() {
        // Does nothing if the frame was never shown or is already hidden, so a second done call
        // has no effect.
        if (downloadProgressBarWindow != null && downloadProgressBarWindow.isVisible()) {
            downloadProgressBarWindow.toBack();
            downloadProgressBarWindow.setVisible(false);
            downloadProgressBarWindow.dispose();
        }
    }

    private void updateCurrentProgress(Long downloadedSize, Long totalSize, String descriptionKey) {
        final ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        try {
            writeLock.lock();

            this.currentProgress = calculateProgress(downloadedSize, totalSize);
            this.currentDescriptionKey = descriptionKey;
        } finally {
            writeLock.unlock();
        }
    }

    private int calculateProgress(Long downloadedSize, Long totalSize) {
        // Truncating integer percentage: 250 of 1000 bytes gives 25000 / 1000 = 25, and 999 of
        // 1000 gives 99. Multiplying before dividing keeps the precision. A totalSize of zero
        // throws ArithmeticException.
        final long downloadProgress = downloadedSize * 100 / totalSize;

        return normalizer.normalize(downloadProgress, 0, MAXIMUM_PROGRESS);
    }
}
