/*
 * Hosts a DownloadProgressPanel in a fixed-size, non-resizable window that is centered on screen
 * and sized to the panel's splash image plus room for the title bar. Progress and description
 * updates are passed straight to the panel. Closing the window does nothing by default. Instead, a
 * window listener asks the user to confirm, and on yes it logs a warning, disposes the frame and
 * exits the JVM.
 */
package com.obriro.workbench.launcher.app.download;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.io.WorkbenchImageProvider;
import com.obriro.workbench.launcher.app.locale.Localizer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Workbench download progress window. Displays download and progress info.
 */
@ProviderType
public class DownloadProgressFrame extends JFrame {

    /**
     * Extra height for the window's title bar, because the frame is sized from the splash image
     * and the image alone fills the panel's content area.
     */
    private static final int JFRAME_HEADER_HEIGHT = 28;

    private static final String CONFIRM_EXIT_MESSAGE = "Workbench.Launcher.Download.Exit.Message";
    private static final String CONFIRM_EXIT_TITLE = "Workbench.Launcher.Download.Exit.Tittle";

    private static final Logger logger = Logger.getLogger(DownloadProgressFrame.class.getName());
    
    private final DownloadProgressPanel downloadProgressPanel;
    private final Localizer localizer = Localizer.getLocalizer();

    /**
     * Creates progress window with default configuration - close operation: do nothing.
     *
     * @param descriptionKey resource key
     */
    public DownloadProgressFrame(String descriptionKey) {
        // The panel is created first because its constructor loads the splash image and waits for
        // it. Its width and height then size this frame; for example, a 1280x720 image gives a
        // 1280x748 frame.
        downloadProgressPanel = new DownloadProgressPanel(descriptionKey);
        setIconImage(new WorkbenchImageProvider().getWorkbenchIconImage());
        setSize(downloadProgressPanel.getSplashImage().getWidth(this),
                downloadProgressPanel.getSplashImage().getHeight(this) + JFRAME_HEADER_HEIGHT);
        add(downloadProgressPanel);
        addWindowListener(createWindowClosingListener());
        setLocationRelativeTo(null);
        setResizable(false);
        // With the default close action disabled, the window closes only through the confirming
        // listener added above.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    private WindowAdapter createWindowClosingListener() {
        return new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Answering no, or dismissing the dialog, leaves the frame open and the launcher
                // running. Only a yes disposes the frame and ends the JVM with status 0.
                int confirmed = JOptionPane.showConfirmDialog(null,
                        localizer.localize(CONFIRM_EXIT_MESSAGE), localizer.localize(CONFIRM_EXIT_TITLE),
                        JOptionPane.YES_NO_OPTION);
                if (confirmed == JOptionPane.YES_OPTION) {
                    logger.log(Level.WARNING, () -> "Workbench Launcher closed by user.");
                    dispose();
                    System.exit(0);
                }
            }
        };
    }

    /**
     * Updates progress bar status.
     *
     * @param progress value
     */
    public void updateProgress(int progress) {
        downloadProgressPanel.updateProgress(progress);
    }
    
    /**
     * Updates progress bar description.<br /> Uses {@link Localizer} to localize the value.
     *
     * @param descriptionKey resource key
     */
    public void updateDescription(String descriptionKey) {
        downloadProgressPanel.updateDescription(descriptionKey);
    }

}
