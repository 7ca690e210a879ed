/*
 * Owns the console text area and applies clear, append and copy-to-clipboard to it, each queued
 * through swingExecutor.invokeLater under a fair read-write lock. Clear, write and dispose take
 * the write lock, and copy takes the read lock. dispose sets the area to null, and that null
 * serves as the disposed flag, which is checked both before a command is queued and again when it
 * runs.
 */
package com.obriro.workbench.launcher.app.console;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.swing.SwingExecutor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

@ProviderType
class StepConsoleLogListener {
    /**
     * This is the cap on text area lines; once the count reaches it, each write drops the oldest
     * line before appending.
     */
    private static final int MAXIMUM_NUMBER_OF_LINES = 1000000;

    /**
     * Fair mode grants the lock to waiting threads in arrival order.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final SwingExecutor swingExecutor = new SwingExecutor();

    /**
     * The field is volatile because isDisposed reads it on caller threads while dispose sets it to
     * null inside a queued command.
     */
    private volatile JTextArea logTextArea;

    StepConsoleLogListener(final JTextArea logTextArea) {
        this.logTextArea = logTextArea;
    }

    public void clear() {
        executeWrite(() -> logTextArea.setText(""));
    }

    public void write(String text) {
        executeWrite(() -> {
            // Trimming runs before appending, so the check sees the line count as it was before
            // this text arrived.
            removeFirstLineIfRequired();
            logTextArea.append(text);
        });
    }

    public void copyToClipboard() {
        executeRead(() -> {
            StringSelection selectedLogs = new StringSelection(logTextArea.getText());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selectedLogs, null);
        });
    }

    public void dispose() {
        // After this, every later call returns early, and commands queued before it are skipped
        // on the Swing thread.
        executeWrite(() -> logTextArea = null);
    }

    private void removeFirstLineIfRequired() {
        int lineCount = logTextArea.getLineCount();
        // getLineCount returns 1 for an empty area and counts a trailing newline as the start of a
        // new line.
        if (lineCount < MAXIMUM_NUMBER_OF_LINES) {
            return;
        }

        try {
            // Worked example: with the lines "a\n" and "b", getLineEndOffset(0) is 2, so removing
            // the range 0 to 2 drops "a" together with its newline.
            int firstLineOffset = logTextArea.getLineEndOffset(0);
            logTextArea.getDocument().remove(0, firstLineOffset);
        } catch (BadLocationException ignored) {
        }
    }

    private boolean isDisposed() {
        return logTextArea == null;
    }

    private void executeRead(ExecuteCommand command) {
        // This check runs on the calling thread, before the command is queued; the queued command
        // checks again on the Swing thread.
        if (isDisposed()) {
            return;
        }

        swingExecutor.invokeLater(() -> {
            ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();
            try {
                readLock.lock();
                if (!isDisposed()) {
                    command.execute();
                }
            } finally {
                readLock.unlock();
            }
        });

    }

    private void executeWrite(ExecuteCommand command) {
        if (isDisposed()) {
            return;
        }

        swingExecutor.invokeLater(() -> {
            ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
            try {
                writeLock.lock();
                if (!isDisposed()) {
                    command.execute();
                }
            } finally {
                writeLock.unlock();
            }
        });
    }

    @ProviderType
    private interface ExecuteCommand {
        void execute();
    }
}
