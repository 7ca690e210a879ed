/*
 * Checks that the step console, once started with its log property set to true, opens a log window
 * collecting both standard output and java.util.logging records, and that the window's Copy and
 * Clear buttons act on that text. A test replaces System.out and System.err and adds a root-logger
 * handler, so restoreOutputs puts the streams back, removes every StepConsoleLogHandler and clears
 * the property so later tests run against the normal JVM state.
 */
package com.obriro.workbench.launcher.app.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StepConsoleTest {

    /**
     * Captured when the test instance is created, before initConsole replaces the streams, so
     * these are the ones to put back.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @AfterEach
    void restoreOutputs() {
        System.setOut(out);
        System.setErr(err);
        Logger root = Logger.getLogger("");
        // getHandlers returns an array, so removing a handler inside the loop does not disturb the
        // iteration.
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof StepConsoleLogHandler) {
                root.removeHandler(handler);
            }
        }
        System.clearProperty("obriro.step.console.log.enabled");
    }

    @Test
    void consoleShowsTheOutputAndItsButtonsCopyAndClearIt() throws Exception {
        System.setProperty("obriro.step.console.log.enabled", "true");
        new StepConsole().initConsole();
        System.out.println("printed by the workbench");
        Logger.getLogger("workbench").warning("logged by the workbench");

        StepConsoleLogWindow window = (StepConsoleLogWindow) Arrays.stream(Window.getWindows())
                .filter(StepConsoleLogWindow.class::isInstance).findFirst().orElseThrow();
        JTextArea textArea = find(window, JTextArea.class, null);
        // An empty task run with invokeAndWait returns only after every event queued before it has
        // run, so any text update queued on the event thread is in the area before the assertions
        // read it.
        EventQueue.invokeAndWait(() -> { });
        assertTrue(textArea.getText().contains("printed by the workbench"), textArea.getText());
        assertTrue(textArea.getText().contains("logged by the workbench"), textArea.getText());

        EventQueue.invokeAndWait(() -> find(window, AbstractButton.class, "Copy").doClick());
        // A second flush lets events that the click itself queued finish before the result is
        // read.
        EventQueue.invokeAndWait(() -> { });
        // The clipboard must hold exactly the whole text of the area, not just a selection.
        assertEquals(textArea.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        EventQueue.invokeAndWait(() -> find(window, AbstractButton.class, "Clear").doClick());
        EventQueue.invokeAndWait(() -> { });
        assertEquals("", textArea.getText());
        window.close();
    }

    /**
     * Depth-first search for the first component of the given type; with non-null text it casts to
     * AbstractButton, so text may only be given for button types, and null is returned when
     * nothing matches.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            T found = component instanceof Container ? find((Container) component, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
