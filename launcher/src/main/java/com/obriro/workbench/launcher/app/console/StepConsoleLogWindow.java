/*
 * Builds the console dialog: a read-only text area in a scroll pane, above a row of Clear, Copy
 * and Close buttons, with localized labels and the workbench icon when one is available. The text
 * area is handed to a StepConsoleLogListener, which both the buttons and StepConsole use for every
 * later change to the logs. Disposing the dialog also disposes that listener, so output queued
 * afterwards is dropped.
 */
package com.obriro.workbench.launcher.app.console;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.io.WorkbenchImageProvider;
import com.obriro.workbench.launcher.app.locale.Localizer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

@ProviderType
class StepConsoleLogWindow extends JDialog {
    private static final Logger logger = Logger.getLogger(StepConsoleLogWindow.class.getName());

    /**
     * These are message keys passed to Localizer, not display text.
     */
    private static final String TITLE_MESSAGE = "Workbench.Launcher.Console.Title";
    private static final String CLOSE_BUTTON_MESSAGE = "Workbench.Launcher.Console.Close";
    private static final String COPY_BUTTON_MESSAGE = "Workbench.Launcher.Console.Copy";
    private static final String CLEAR_BUTTON_MESSAGE = "Workbench.Launcher.Console.Clear";

    private static final int WIDTH = 600;
    private static final int HEIGHT = 700;

    private final StepConsoleLogListener listener;
    private final Localizer localizer = Localizer.getLocalizer();

    StepConsoleLogWindow() {
        logger.log(Level.FINEST, () -> "Initializing step console log window");

        setTitle(localizer.localize(TITLE_MESSAGE));
        setSize(WIDTH, HEIGHT);

        setLayout(new BorderLayout());

        setDialogWorkbenchIcon();

        JTextArea logsTextArea = initLogsTextArea();
        JScrollPane logsScroll = new JScrollPane(logsTextArea);
        JPanel buttonsPanel = initButtons();

        add(logsScroll, BorderLayout.CENTER);
        add(buttonsPanel, BorderLayout.PAGE_END);

        // The listener is created last, after the text area exists; the button lambdas read this
        // field only when a button is clicked, so it is set by then.
        listener = new StepConsoleLogListener(logsTextArea);
    }

    @Override
    public void dispose() {
        // The listener is disposed first, so that writes still arriving from the redirected
        // streams stop touching the text area before the dialog is released.
        listener.dispose();
        super.dispose();
    }

    StepConsoleLogListener getConsoleLogsListener() {
        return listener;
    }

    /**
     * Both the Close button and StepConsole's windowClosed handler call this method.
     */
    void close() {
        toBack();
        setVisible(false);
        dispose();
    }

    private JTextArea initLogsTextArea() {
        JTextArea logTextArea = new JTextArea();
        // The area is read-only, so text reaches it only through the listener.
        logTextArea.setEditable(false);
        return logTextArea;
    }

    private JPanel initButtons() {
        JButton closeButton = createCloseButton();
        JButton copyButton = createCopyButton();
        JButton clearButton = createClearButton();

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridBagLayout());

        // The buttons sit in three equal-weight columns (0, 1 and 2) that fill horizontally, each
        // with 10 pixels above and below, 50 on the left and right, and 5 pixels of internal
        // padding, so they share the row width evenly.
        buttonsPanel.add(clearButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                , new Insets(10, 50, 10, 50), 5, 5));

        buttonsPanel.add(copyButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                , new Insets(10, 50, 10, 50), 5, 5));

        buttonsPanel.add(closeButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
                , new Insets(10, 50, 10, 50), 5, 5));

        return buttonsPanel;
    }

    private JButton createCloseButton() {
        JButton closeButton = new JButton(localizer.localize(CLOSE_BUTTON_MESSAGE));
        closeButton.addActionListener(e -> close());
        return closeButton;
    }

    private JButton createCopyButton() {
        JButton copyButton = new JButton(localizer.localize(COPY_BUTTON_MESSAGE));
        copyButton.addActionListener(e -> listener.copyToClipboard());
        return copyButton;
    }

    private JButton createClearButton() {
        JButton clearButton = new JButton(localizer.localize(CLEAR_BUTTON_MESSAGE));
        clearButton.addActionListener(e -> listener.clear());
        return clearButton;
    }

    private void setDialogWorkbenchIcon() {
        Image workbenchIcon = new WorkbenchImageProvider().getWorkbenchIconImage();
        // With no image, the dialog keeps its default icon.
        if (workbenchIcon == null) {
            return;
        }
        setIconImage(workbenchIcon);
    }
}
