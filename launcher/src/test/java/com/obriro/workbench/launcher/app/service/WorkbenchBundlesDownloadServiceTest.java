/*
 * Checks that calling done on the default progress window before the event thread has had a chance
 * to show it leaves no new frame visible. A latch keeps the event thread busy so that done is
 * called first; the thread is then released, the queue drained, and only frames that did not exist
 * beforehand are inspected.
 */
package com.obriro.workbench.launcher.app.service;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obriro.workbench.launcher.app.download.listener.WorkbenchBundlesDownloadListener;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class WorkbenchBundlesDownloadServiceTest {

    @Test
    void progressWindowDoneBeforeItIsShownEndsHidden() throws Exception {
        // Frames left by earlier work are recorded so only those created by this test are checked.
        List<Frame> framesBefore = Arrays.asList(Frame.getFrames());
        CountDownLatch swingThreadBusy = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            try {
                swingThreadBusy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        ((WorkbenchBundlesDownloadListener) new WorkbenchBundlesDownloadService(30).getDefaultProgressWindow()).done();
        swingThreadBusy.countDown();
        // Drains every event queued while the thread was held, including any show or hide the
        // window requested.
        EventQueue.invokeAndWait(() -> { });

        assertFalse(Arrays.stream(Frame.getFrames()).filter(frame -> !framesBefore.contains(frame)).anyMatch(Frame::isVisible));
    }
}
