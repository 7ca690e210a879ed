/*
 * Adapts the console listener to an OutputStream: every write overload becomes one String passed
 * to StepConsoleLogListener.write, with no buffering of its own.
 */
package com.obriro.workbench.launcher.app.console;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.io.OutputStream;

@ProviderType
class StepConsoleLogOutputStream extends OutputStream {

    private final StepConsoleLogListener consoleLogChangeListener;

    StepConsoleLogOutputStream(StepConsoleLogListener consoleLogChangeListener) {
        this.consoleLogChangeListener = consoleLogChangeListener;
    }

    @Override
    public void write(int toWrite) throws IOException {
        // The byte is widened to a single char, so each byte becomes one character of text.
        write(String.valueOf((char) toWrite));
    }

    @Override
    public void write(byte[] toWrite) throws IOException {
        write(toWrite, 0, toWrite.length);
    }

    @Override
    public void write(byte[] toWrite, int off, int len) throws IOException {
        // The bytes are decoded with the platform default charset.
        write(new String(toWrite, off, len));
    }

    private void write(String toWrite) {
        consoleLogChangeListener.write(toWrite);
    }
}
