/*
 * Formats log records with SimpleFormatter into the console stream and flushes after each record,
 * so StreamHandler's buffering never holds a record back from the window.
 */
package com.obriro.workbench.launcher.app.console;

import aQute.bnd.annotation.ProviderType;

import java.io.OutputStream;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

@ProviderType
class StepConsoleLogHandler extends StreamHandler {

    StepConsoleLogHandler(OutputStream outputStream) {
        super(outputStream, new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        super.publish(record);
        this.flush();
    }
}
