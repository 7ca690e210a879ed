/*
 * Points System.out, System.err and the root logger at one shared console stream, so all three
 * interleave in the same text area.
 */
package com.obriro.workbench.launcher.app.console;

import aQute.bnd.annotation.ProviderType;

import java.io.PrintStream;
import java.util.logging.LogManager;
import java.util.logging.Logger;

@ProviderType
class StepConsoleLogInterceptor {

    void interceptLogs(StepConsoleLogOutputStream consoleLogStream) {
        redirectSystemStreams(consoleLogStream);
        redirectLogging(consoleLogStream);
    }

    private void redirectSystemStreams(StepConsoleLogOutputStream consoleLogStream) {
        // Autoflush is on, so each println reaches the window without waiting for a buffer to
        // fill.
        System.setOut(new PrintStream(consoleLogStream, true));
        System.setErr(new PrintStream(consoleLogStream, true));
    }

    private void redirectLogging(StepConsoleLogOutputStream consoleLogStream) {
        StepConsoleLogHandler stepConsoleLogHandler = new StepConsoleLogHandler(consoleLogStream);
        LogManager logManager = LogManager.getLogManager();
        Logger rootLogger = logManager.getLogger("");
        // The handler is added beside the root logger's existing handlers rather than replacing
        // them, so records from any logger that propagates to the root still reach their earlier
        // outputs as well.
        rootLogger.addHandler(stepConsoleLogHandler);
    }
}
