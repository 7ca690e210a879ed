/*
 * Declares, as an interface only, the random-access operations of java.io.RandomAccessFile, so
 * code can work with a file handle without depending on a concrete class. It extends DataInput and
 * DataOutput, and many methods below restate their signatures. The others (close, length,
 * getFilePointer, the read variants, seek and setLength) add file-level access that neither parent
 * interface declares. Every method may throw IOException.
 */
package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Self-contained interface for fullfilling the contract
 * of RandomAccessFile returned from the
 * PersistenceService, without manifesting a concrete
 * implementation.
 *
 * @see javax.jnlp.PersistenceService
 * @see java.io.RandomAccessFile
 *
 *
 */
@ProviderType 
public interface JNLPRandomAccessFile
    extends DataInput, DataOutput {
    /**
     * Neither DataInput nor DataOutput declares close, so it is declared here.
     */
    void close()
        throws IOException;

    long length()
        throws IOException;

    long getFilePointer()
        throws IOException;

    int read()
        throws IOException;

    /**
     * Unlike readFully with the same arguments, which returns nothing, this returns an int.
     */
    int read(byte b[], int off, int len)
        throws IOException;

    int read(byte b[])
        throws IOException;

    /**
     * Restated from DataInput, as are the later readX methods; the write methods from write(int)
     * to writeUTF restate DataOutput.
     */
    void readFully(byte b[])
        throws IOException;

    void readFully(byte b[], int off, int len)
        throws IOException;

    int skipBytes(int n)
        throws IOException;

    boolean readBoolean()
        throws IOException;

    byte readByte()
        throws IOException;

    int readUnsignedByte()
        throws IOException;

    short readShort()
        throws IOException;

    int readUnsignedShort()
        throws IOException;

    char readChar()
        throws IOException;

    int readInt()
        throws IOException;

    long readLong()
        throws IOException;

    float readFloat()
        throws IOException;

    double readDouble()
        throws IOException;

    String readLine()
        throws IOException;

    String readUTF()
        throws IOException;

    /**
     * Matches RandomAccessFile.seek; getFilePointer reports the position that seek sets.
     */
    void seek(long pos)
        throws IOException;

    void setLength(long newLength)
        throws IOException;

    void write(int b)
        throws IOException;

    void write(byte b[])
        throws IOException;

    void write(byte b[], int off, int len)
        throws IOException;

    void writeBoolean(boolean v)
        throws IOException;

    void writeByte(int v)
        throws IOException;

    void writeShort(int v)
        throws IOException;

    void writeChar(int v)
        throws IOException;

    void writeInt(int v)
        throws IOException;

    void writeLong(long v)
        throws IOException;

    void writeFloat(float v)
        throws IOException;

    void writeDouble(double v)
        throws IOException;

    void writeBytes(String s)
        throws IOException;

    void writeChars(String s)
        throws IOException;

    void writeUTF(String str)
        throws IOException;
}
