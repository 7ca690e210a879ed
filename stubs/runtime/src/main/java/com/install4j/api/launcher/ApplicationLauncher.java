/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts another launcher of the same installation.
 */
public final class ApplicationLauncher {

    private ApplicationLauncher() {
    }

    /**
     * Starts the executable named {@code id} in the folder of the sys.installationDir variable.
     *
     * @param id        the launcher's executable name
     * @param arguments its arguments
     * @param blocking  true to wait until it ends
     * @param callback  not used by this stand-in
     * @throws IOException when it cannot be started or the wait is interrupted
     */
    public static void launchApplication(String id, String[] arguments, boolean blocking, Callback callback) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(String.valueOf(Variables.getInstallerVariable("sys.installationDir")), id).getAbsolutePath());
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (blocking) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for " + id, e);
            }
        }
    }

    /**
     * Notified about the started application; no member is called by the launcher.
     */
    public interface Callback {
    }
}
