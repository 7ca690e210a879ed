package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileContents gives access to the name and the content of a file
 * handed out by a JNLP service, such as the PersistenceService.
 */
@ProviderType 
public interface FileContents {

    /**
     * Returns the name of the file, without its path.
     */
    String getName() throws IOException;

    /**
     * Returns a stream that reads the file from its start.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns a stream that writes the file.
     * @param overwrite true to replace the content, false to append to it
     */
    OutputStream getOutputStream(boolean overwrite) throws IOException;

    /**
     * Returns the length of the file in bytes.
     */
    long getLength() throws IOException;

    /**
     * Returns true if the file can be read.
     */
    boolean canRead() throws IOException;

    /**
     * Returns true if the file can be written.
     */
    boolean canWrite() throws IOException;

    /**
     * Returns random access to the file.
     * @param mode "r" to read, "rw" to read and write, as for RandomAccessFile
     */
    JNLPRandomAccessFile getRandomAccessFile(String mode) throws IOException;

    /**
     * Returns the size the file may grow to.
     */
    long getMaxLength() throws IOException;

    /**
     * Asks for the size the file may grow to.
     * @param maxlength the requested size
     * @return the size granted
     */
    long setMaxLength(long maxlength) throws IOException;
}
