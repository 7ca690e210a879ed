/*
 * Shows a Swing window that reports a launcher failure: a localized main message, a detail text
 * with the logs directory, an error icon and buttons to save an incident report or close. The
 * constructor stores the error data and builds the whole layout, and open() then sizes, centers
 * and shows the frame. The close button and the window's own close both end in dispose(), which
 * ends the JVM with status 1, so the window is always the program's last step. Saving goes from
 * chooseDirectoryToSaveIncidentTo through the incident report generator to showDownloadResult, all
 * on the event thread of the button click.
 */
package com.obriro.workbench.launcher.app.error;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.report.WorkbenchLauncherIncidentReportGenerator;
import com.obriro.workbench.launcher.app.io.WorkbenchImageProvider;
import com.obriro.workbench.launcher.app.locale.Localizer;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Frame whose fields are all set before initLayout runs, so the layout code can read the error,
 * arguments and logs path directly.
 */
@ProviderType
class WorkbenchLauncherErrorWindow extends JFrame {

    /**
     * Every key below is a Localizer key, not display text; the shown text comes from localize().
     */
    private static final String TITLE = "Workbench.Launcher.Error.Title";
    private static final String CLOSE_BUTTON_MESSAGE = "Workbench.Launcher.Error.Close";
    private static final String DOWNLOAD_INCIDENT_REPORT_BUTTON_MESSAGE = "Workbench.Launcher.Error.DownloadIncidentReport";
    private static final String LOG_PATH_MESSAGE = "Workbench.Launcher.Error.Log";
    private static final String UNKNOWN_LOG_PATH = "Workbench.Launcher.Error.UnavailableLogPath";
    private static final String INCIDENT_SUCCESSFULLY_SAVED = "Workbench.Launcher.Error.Window.IncidentSuccessfullySaved";
    private static final String INCIDENT_COULD_NOT_BE_SAVED = "Workbench.Launcher.Error.Window.IncidentCouldNotBeSaved";
    private static final String FILE_CHOOSER_DIALOG_TITLE = "Workbench.Launcher.Error.Window.FileChooserDialog.Title";
    private static final String FILE_CHOOSER_DIALOG_SELECT_BUTTON = "Workbench.Launcher.Error.Window.FileChooserDialog.Select";
    private static final String FILE_CHOOSER_DIALOG_SELECT_BUTTON_TOOLTIP = "Workbench.Launcher.Error.Window.FileChooserDialog.SelectTooltip";

    /**
     * Captured once when the class loads, so dispose() prints to whatever System.err was at that
     * moment.
     */
    private static final PrintStream errorStream = System.err;

    /**
     * Initialized before the constructor body runs, so the title and layout calls can already
     * localize.
     */
    private final Localizer localizer = Localizer.getLocalizer();
    private final WorkbenchLauncherIncidentReportGenerator incidentReportGenerator;

    private final WorkbenchLauncherError error;
    /**
     * Passed as formatting arguments to the error's details key; main() passes null here.
     */
    private final String[] exceptionArguments;
    /**
     * May be null, in which case the localized unavailable-path text is shown instead.
     */
    private final String logsDirectoryPath;

    WorkbenchLauncherErrorWindow(WorkbenchLauncherError error,
                                 String[] exceptionArguments,
                                 String logsDirectoryPath,
                                 WorkbenchLauncherIncidentReportGenerator incidentReportGenerator) {
        this.error = error;
        this.exceptionArguments = exceptionArguments;
        this.logsDirectoryPath = logsDirectoryPath;
        this.incidentReportGenerator = incidentReportGenerator;
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); // dispose exits the JVM with exit (1)

        // Initialization order matters: initLayout reads the fields assigned just above, so it
        // must come after them.
        setTitle(localizer.localize(TITLE));

        setDialogWorkbenchIcon();

        initLayout();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Printed after the frame is released but before the exit, so the console still gets a
        // reason for the nonzero status.
        errorStream.println("Error occurred while running the workbench, cannot continue");

        // Exits the VM with a status code of "ABNORMAL TERMINATION"
        System.exit(1);
    }

    /**
     * Open this {@link WorkbenchLauncherErrorWindow} (set <code>visible = true</code>) and pack the layout.
     */
    void open() {
        toFront();
        // Packing sizes the frame from its children's preferred sizes, and initWindowPosition
        // reads that size, so it must come first.
        pack();
        pack();
        initWindowPosition();
        // Shown last so the frame appears already sized and centered.
        setVisible(true);
    }

    /**
     * Hide the window (set <code>visible = false</code>) and exit the program.
     */
    private void close() {
        // Every path out of the window goes through dispose(), so hiding here is followed by a JVM
        // exit.
        toBack();
        setVisible(false);

        dispose();
    }

    private void initLayout() {
        setLayout(new GridBagLayout());

        // Falls back to UNKNOWN so initErrorDetails can always call mainKey() and detailsKey()
        // without a null check.
        WorkbenchLauncherError viewError = (error != null) ? error : WorkbenchLauncherError.UNKNOWN;

        JPanel errorDetails = initErrorDetails(viewError, exceptionArguments, logsDirectoryPath);
        Icon workbenchErrorIcon = getWorkbenchErrorIcon();

        // Left column
        add(new JLabel(workbenchErrorIcon), new GridBagConstraints(0, 0, 1, 1, 0.1, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 5, 5));

        // Right column
        add(errorDetails, new GridBagConstraints(1, 0, 1, 1, 0.9, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 5, 5));

        JPanel buttonsPanel = initButtons();
        // Take up both columns in the bottom window row
        add(buttonsPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets(10, 50, 10, 50), 5, 5));
    }

    private void initWindowPosition() {
        Dimension windowSize = getSize();
        Dimension screenDim = getScreenSize();
        // Centers the frame; for a 1920x1080 screen and a 600x300 window the location is
        // ((1920-600)/2, (1080-300)/2) = (660, 390).
        setLocation((screenDim.width - windowSize.width) / 2, (screenDim.height - windowSize.height) / 2);
    }

    private JPanel initErrorDetails(WorkbenchLauncherError error, String[] exceptionArguments, String logsDirectoryPath) {
        String mainMessage = localizer.localize(error.mainKey());
        // The exception arguments fill the placeholders of the details text for this error.
        String detailMessage = localizer.localize(error.detailsKey(), exceptionArguments);
        String logsDirectory = (logsDirectoryPath != null) ? logsDirectoryPath : localizer.localize(UNKNOWN_LOG_PATH);
        String logInformation = localizer.localize(LOG_PATH_MESSAGE, logsDirectory);

        JPanel errorDetails = new JPanel();
        errorDetails.setLayout(new GridBagLayout());

        JLabel errorBaseInformation = new JLabel(mainMessage);
        errorDetails.add(errorBaseInformation, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 5, 5));

        JTextArea detailMessageArea = new JTextArea();
        detailMessageArea.setEditable(false);

        // When localize yields null for the details key, the area holds only the logs line, with
        // no blank separator before it.
        if (detailMessage != null) {
            detailMessageArea.setText(detailMessage);
            // The blank line separates the details from the logs line appended next.
            detailMessageArea.append("\n\n");
        }

        detailMessageArea.append(logInformation);
        // Non-opaque so the area shows the panel background and reads like a label, while wrapping
        // by word keeps long text inside the column width.
        detailMessageArea.setOpaque(false);
        detailMessageArea.setWrapStyleWord(true);
        detailMessageArea.setLineWrap(true);
        errorDetails.add(detailMessageArea, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 5, 5));

        return errorDetails;
    }

    private JPanel initButtons() {
        JButton closeButton = createCloseButton();
        JButton downloadIncidentReportButton = createDownloadIncidentReportButton();

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
        // The leading glue takes the free space, pushing both buttons to the right end of the row.
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(downloadIncidentReportButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonsPanel.add(closeButton);

        // The 600-pixel preferred width of this row is counted by pack(), setting a minimum width
        // for the frame.
        buttonsPanel.setPreferredSize(new Dimension(600, 50));
        return buttonsPanel;
    }

    private JButton createCloseButton() {
        JButton closeButton = new JButton(localizer.localize(CLOSE_BUTTON_MESSAGE));
        // Closing hides the frame and then disposes it, which exits the JVM.
        closeButton.addActionListener(e -> close());
        return closeButton;
    }

    private JButton createDownloadIncidentReportButton() {
        JButton downloadIncidentReportButton = new JButton(localizer.localize(DOWNLOAD_INCIDENT_REPORT_BUTTON_MESSAGE));
        downloadIncidentReportButton.addActionListener(e -> downloadIncidentReport());
        return downloadIncidentReportButton;
    }

    private Icon getWorkbenchErrorIcon() {
        return new WorkbenchImageProvider().getWorkbenchErrorIcon();
    }

    private void setDialogWorkbenchIcon() {
        Image workbenchIcon = new WorkbenchImageProvider().getWorkbenchIconImage();
        // Without an image the frame keeps the platform's default icon.
        if (workbenchIcon == null) {
            return;
        }

        setIconImage(workbenchIcon);
    }

    private void downloadIncidentReport() {
        File selectedDirectory = chooseDirectoryToSaveIncidentTo();

        // A cancelled chooser returns null and a selection that is not a directory is ignored,
        // both without any message.
        if (selectedDirectory == null || !selectedDirectory.isDirectory()) {
            return;
        }

        // The generator's returned file, possibly null, decides which result dialog is shown.
        File incidentReportFile = incidentReportGenerator.saveIncidentReport(selectedDirectory);
        showDownloadResult(incidentReportFile);
    }

    private File chooseDirectoryToSaveIncidentTo() {
        String fileChooserDialogTitle = localizer.localize(FILE_CHOOSER_DIALOG_TITLE);
        String approveButtonText = localizer.localize(FILE_CHOOSER_DIALOG_SELECT_BUTTON);
        String approveButtonTooltipText = localizer.localize(FILE_CHOOSER_DIALOG_SELECT_BUTTON_TOOLTIP);

        JFileChooser incidentReportFileChooser = new JFileChooser();
        incidentReportFileChooser.setDialogTitle(fileChooserDialogTitle);
        incidentReportFileChooser.setApproveButtonText(approveButtonText);
        incidentReportFileChooser.setApproveButtonToolTipText(approveButtonTooltipText);
        // Only directories can be picked, since the generator chooses the file name inside it.
        incidentReportFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        int openDialogResult = incidentReportFileChooser.showOpenDialog(this);

        // Cancel, close and error results all map to null.
        if (openDialogResult == JFileChooser.APPROVE_OPTION) {
            return incidentReportFileChooser.getSelectedFile();
        }
        else {
            return null;
        }
    }

    private void showDownloadResult(File incidentReportFile) {
        // Reuses the window title for the result dialog.
        String resultTitle = localizer.localize(TITLE);
        String resultMessage;
        int messageType;

        // Success needs a returned file that also exists on disk, so a path returned without a
        // written file still reports failure.
        if (incidentReportFile != null && incidentReportFile.exists()) {
            resultMessage = localizer.localize(INCIDENT_SUCCESSFULLY_SAVED, incidentReportFile.getAbsolutePath());
            messageType = JOptionPane.INFORMATION_MESSAGE;
        }
        else {
            resultMessage = localizer.localize(INCIDENT_COULD_NOT_BE_SAVED);
            messageType = JOptionPane.ERROR_MESSAGE;
        }

        JOptionPane.showMessageDialog(this, resultMessage, resultTitle, messageType);
    }

    /**
     * {@link Toolkit#getScreenSize()} is not multi-monitor aware, this functions aims to calculate width and height
     * depending on whether we have a default screen device set in the graphics environment or not.
     *
     * @return a {@link Dimension} object containing the screen size.
     */
    private Dimension getScreenSize() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Only with more than one screen device are the default device's bounds used; with one
        // device, or when any link in the chain is null, the toolkit size stays.
        if (
            GraphicsEnvironment.getLocalGraphicsEnvironment() != null &&
            GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() != null &&
            GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 1 &&
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() != null &&
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration() != null)
        {
            Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            // The Dimension from getScreenSize() is changed in place, so the returned object
            // carries the default device's width and height.
            screenSize.width = bounds.width;
            screenSize.height = bounds.height;
        }
        return screenSize;
    }

    /**
     * For testing purposes
     *
     */
    public static void main(String... args) {
        // Builds the window with a fixed error, no arguments and a generator given null values, so
        // saving a report from it may fail and show the error dialog.
        new WorkbenchLauncherErrorWindow(
                WorkbenchLauncherError.COULD_NOT_DETERMINE_APPLICATION_DATA_DIRECTORY,
                null,
                "Directory",
                new WorkbenchLauncherIncidentReportGenerator(null, null)).open();
    }

}
