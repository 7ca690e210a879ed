/*
 * Checks the launcher error window's wording: every WorkbenchLauncherError must have its main and
 * details keys resolved by the localizer, and the details area must combine the error's arguments
 * with the logs folder.
 */
package com.obriro.workbench.launcher.app.error;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.obriro.workbench.launcher.app.error.report.WorkbenchLauncherIncidentReportGenerator;
import com.obriro.workbench.launcher.app.locale.Localizer;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class WorkbenchLauncherErrorWindowTest {

    @Test
    void everyErrorKeyResolvesInTheMessages() {
        Localizer localizer = Localizer.getLocalizer();
        // assertAll runs the check for every key and reports all failures at once; a result equal
        // to the key itself counts as unresolved.
        assertAll(Arrays.stream(WorkbenchLauncherError.values())
                .flatMap(error -> Stream.of(error.mainKey(), error.detailsKey()))
                .map(key -> () -> assertNotEquals(key, localizer.localize(key), key)));
    }

    @Test
    void detailsShowTheErrorArgumentsAndTheLogsFolder() {
        // The window is built but never opened or disposed: disposing it exits the JVM.
        WorkbenchLauncherErrorWindow window = new WorkbenchLauncherErrorWindow(
                WorkbenchLauncherError.INVALID_WORKBENCH_CONFIGURATION_URL,
                new String[] {"http://server/app.stepwrb", "http://server/"},
                "/home/user/logs",
                new WorkbenchLauncherIncidentReportGenerator(null, null));

        // The arguments fill the message in order, the configuration URL first and the server
        // second, and the logs folder follows after a blank line.
        assertEquals("The workbench configuration could not be read from http://server/app.stepwrb."
                        + " Check that the server http://server/ is running and reachable.\n\n"
                        + "The log files are in /home/user/logs",
                findTextArea(window.getContentPane()).getText());
    }

    /**
     * Depth-first search returning the first JTextArea found anywhere under the container, or null
     * when there is none.
     */
    private static JTextArea findTextArea(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextArea) {
                return (JTextArea) component;
            }
            JTextArea found = component instanceof Container ? findTextArea((Container) component) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
