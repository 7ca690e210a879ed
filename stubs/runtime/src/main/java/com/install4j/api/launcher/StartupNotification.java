/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls, the runtime's delivery of a file-open event, and a runnable example.
 */
package com.install4j.api.launcher;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Hands file-open events to the listener an application registered.
 */
public final class StartupNotification {

    private static final String APPLICATION_CLASS = "com.obriro.workbench.launcher.app.WorkbenchLauncherApp";

    private static Listener listener;

    private StartupNotification() {
    }

    /**
     * Registers the listener that receives later file-open events.
     *
     * @param startupListener the listener
     */
    public static synchronized void registerStartupListener(Listener startupListener) {
        listener = startupListener;
    }

    /**
     * The runtime's part: hands a file-open event to the registered listener, if any.
     *
     * @param parameters the opened files, each in quotes and separated by a space
     */
    public static synchronized void deliver(String parameters) {
        if (listener != null) {
            listener.startupPerformed(parameters);
        }
    }

    /**
     * Example of a file-open event: loads the launcher, so that it registers its listener, and
     * delivers the files given on the command line.
     *
     * @param files the files to open
     * @throws ClassNotFoundException when the launcher is not on the class path
     */
    public static void main(String... files) throws ClassNotFoundException {
        Class.forName(APPLICATION_CLASS);
        deliver(Arrays.stream(files).map(file -> '"' + file + '"').collect(Collectors.joining(" ")));
    }

    /**
     * Receives file-open events.
     */
    public interface Listener {

        /**
         * @param parameters the opened files, each in quotes and separated by a space
         */
        void startupPerformed(String parameters);
    }
}
