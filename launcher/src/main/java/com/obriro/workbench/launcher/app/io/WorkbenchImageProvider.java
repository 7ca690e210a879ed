/*
 * Loads the launcher's window icon, error icon and splash image as classpath resources through
 * this class's class loader. Each getter logs at SEVERE and returns null when its resource cannot
 * be found, so callers must handle a missing image.
 */
package com.obriro.workbench.launcher.app.io;

import aQute.bnd.annotation.ProviderType;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@ProviderType
public class WorkbenchImageProvider {
    private static final Logger logger = Logger.getLogger(WorkbenchImageProvider.class.getName());

    /**
     * Resource names are resolved from the class loader root, which is why they carry no leading
     * slash.
     */
    private static final String WORKBENCH_ICON_IMAGE_RESOURCE = "launcher/icon/workbench-icon.png";
    private static final String WORKBENCH_ERROR_ICON_IMAGE_RESOURCE = "launcher/icon/workbench-error-icon.gif";
    private static final String WORKBENCH_SPLASH_IMAGE_RESOURCE = "launcher/splash/launcher-splash.png";

    public Image getWorkbenchIconImage() {
        final URL workbenchIconImageUrl = getClass().getClassLoader().getResource(WORKBENCH_ICON_IMAGE_RESOURCE);

        if (workbenchIconImageUrl == null) {
            logger.log(Level.SEVERE, () -> "Could not retrieve workbench icon image url");
            return null;
        }

        logger.log(
                Level.INFO,
                () -> String.format("Retrieved workbench icon image '%s'", workbenchIconImageUrl.toExternalForm())
        );

        // Toolkit.createImage loads the pixels lazily, so an unreadable image file is not detected
        // here and the returned Image may not be fully loaded yet.
        return Toolkit.getDefaultToolkit().createImage(workbenchIconImageUrl);
    }

    public Icon getWorkbenchErrorIcon() {
        final URL workbenchErrorIconImageUrl = getClass().getClassLoader().getResource(WORKBENCH_ERROR_ICON_IMAGE_RESOURCE);

        if (workbenchErrorIconImageUrl == null) {
            logger.log(Level.SEVERE, () -> "Could not retrieve workbench icon image url");
            return null;
        }

        logger.log(
                Level.INFO,
                () -> String.format("Retrieved workbench error icon image '%s'", workbenchErrorIconImageUrl.toExternalForm())
        );

        // ImageIcon waits for its image to finish loading before returning, unlike the Toolkit
        // images returned by the other two getters.
        return new ImageIcon(workbenchErrorIconImageUrl);
    }

    public Image getWorkbenchSplashImage() {
        final URL workbenchSplashImageUrl = getClass().getClassLoader().getResource(WORKBENCH_SPLASH_IMAGE_RESOURCE);

        if (workbenchSplashImageUrl == null) {
            logger.log(Level.SEVERE, () -> "Could not retrieve workbench splash screen image url");
            return null;
        }

        logger.log(
                Level.INFO,
                () -> String.format("Retrieved workbench splash screen image '%s'", workbenchSplashImageUrl.toExternalForm())
        );

        // The URL is passed straight to the toolkit; a resource that exists but cannot be decoded
        // still produces a non-null Image.
        return Toolkit.getDefaultToolkit().createImage(workbenchSplashImageUrl);
    }
}
