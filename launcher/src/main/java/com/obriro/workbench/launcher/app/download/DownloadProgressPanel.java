/*
 * Draws the workbench splash image as the panel background and overlays a transparent area, at
 * fixed coordinates, that holds a hidden progress bar and a localized description label. The
 * constructor loads the splash image and waits for it, then sizes and positions itself from the
 * image size before building the overlay. Callers then drive the panel through updateProgress,
 * which reveals the bar on first use, and updateDescription, which localizes a resource key into
 * the label.
 */
package com.obriro.workbench.launcher.app.download;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.io.WorkbenchImageProvider;
import com.obriro.workbench.launcher.app.locale.Localizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Download and progress info panel.
 */
@ProviderType
public class DownloadProgressPanel extends JPanel {

    private static final Color TEXT_COLOR = Color.BLACK;

    private final Localizer localizer = Localizer.getLocalizer();

    /**
     * The bar runs from 0 to 100 and starts hidden, and its model keeps any value it is given
     * inside that range.
     */
    private JProgressBar progressBar = createProgressBar(0, 100);
    private JLabel downloadDescription;
    private Image splashImage;

    public DownloadProgressPanel(String descriptionKey) {
        downloadDescription = createDownloadDescription(descriptionKey);
        // The image must exist before initWindow tracks it and reads its size, so these steps have
        // to run in this order.
        splashImage = createWorkbenchSplashImage();

        initWindow();
        initLayout();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Bilinear interpolation is set only when a Graphics2D is available. The image is then
        // drawn at its natural size from the top-left corner, after super has painted the
        // background.
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(splashImage, 0, 0, this); // Draw background image.
    }

    /**
     * Updates progress bar status.
     *
     * @param progress value
     */
    public void updateProgress(int progress) {
        // The bar stays hidden until the first progress value arrives, so a panel showing only a
        // description has no empty bar.
        if (!progressBar.isVisible()) {
            progressBar.setVisible(true);
        }
        progressBar.setValue(progress);
    }
    
    /**
     * Updates progress bar description.<br /> Uses {@link Localizer} to localize the value.
     *
     * @param descriptionKey resource key
     */
    public void updateDescription(String descriptionKey) {
        String localizedDescription = localizer.localize(descriptionKey);
        downloadDescription.setText(localizedDescription);
    }

    Image getSplashImage() {
        return splashImage;
    }
    
    private Image createWorkbenchSplashImage() {
        return new WorkbenchImageProvider().getWorkbenchSplashImage();
    }

    /**
     * Creates custom JProgressBar with specific looks
     *
     * @param minimum value of the scale
     * @param maximum value of the scale
     * @return progress bar object.
     */
    private JProgressBar createProgressBar(int minimum, int maximum) {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setMinimum(minimum);
        progressBar.setMaximum(maximum);
        progressBar.setBorderPainted(false);
        progressBar.setVisible(false);
        return progressBar;
    }

    private JLabel createDownloadDescription(String descriptionKey) {
        // A null key leaves the label without text and is never passed to the localizer.
        String localizedDescription = descriptionKey != null ? localizer.localize(descriptionKey) : null;
        JLabel downloadDescription = new JLabel();
        downloadDescription.setForeground(TEXT_COLOR);
        downloadDescription.setText(localizedDescription);
        return downloadDescription;
    }

    private void initLayout() {
        setLayout(null);

        // Panel with progress information.
        JPanel progressInfo = new JPanel();
        progressInfo.setLayout(new GridBagLayout());
        // With a null layout, the overlay is placed by absolute panel coordinates (origin 750,575,
        // size 380x40), so it always sits on the same spot of the splash image.
        progressInfo.setBounds(750, 575, 380, 40);
        // Non-opaque so that the splash image painted in paintComponent shows through around the
        // bar and the label.
        progressInfo.setOpaque(false);
        progressInfo.add(progressBar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_END,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The label row below the bar takes all spare space and anchors the label to the bottom
        // edge, and both components stretch to the area's width.
        progressInfo.add(downloadDescription, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(progressInfo);
    }

    private void initWindow() {
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(splashImage, 0);

        try {
            // Blocks until the splash image has loaded so the width and height read next are real.
            // An interrupt is swallowed, and the code carries on with whatever size the image
            // reports.
            mediaTracker.waitForID(0);
        } catch (InterruptedException ignored) {
        }

        int imgWidth = splashImage.getWidth(this);
        int imgHeight = splashImage.getHeight(this);

        setSize(imgWidth, imgHeight);

        // Center the window on the screen.
        Dimension screenDim = getScreenSize();
        // Centers on the chosen screen size; for example, a 1920x1080 screen and a 1280x720 image
        // give the location 320,180.
        setLocation((screenDim.width - imgWidth) / 2, (screenDim.height - imgHeight) / 2);
    }

    private Dimension getScreenSize() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The toolkit dimensions are replaced by the default screen configuration's bounds only
        // when more than one screen device exists and the default device and its configuration are
        // both present.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment() != null
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() != null
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 1
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() != null
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
                        != null) {
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            screenSize.width = bounds.width;
            screenSize.height = bounds.height;
        }
        return screenSize;
    }
}
