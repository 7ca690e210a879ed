package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The PersistenceService class provides methods for storing and accessing
 * persistent data on the client.
 */
@ProviderType 
public interface PersistenceService {
    
    /**
     * This file is subject to removal or reclamation.
     */
    public final static int CACHED = 0;

    /**
     *  This file will only be around for a short period
     *  (say, during a user session). 
     */
    public final static int TEMPORARY = 1;

    /**
     * This file should be included as part of the persistent
     * state on the server (if persistent state saving)
     * is implemented.
     */
    public final static int DIRTY = 2;

    /**
     * Creates a new file associated with the codebase.
     * @param url the resource to create
     * @param maxsize specifies the maximum size the file needs to grow to.
     * @return actual maxsize granted
     */
     long create(URL url, long maxsize) throws MalformedURLException, IOException;


    /* Reads a file associated with the codebase.
     * @param url the resource to retrieve
     * @return a filehandle associated with the registered file
     */
    FileContents get(URL url) throws MalformedURLException, IOException, FileNotFoundException;

    /** Remove a file associated with the codebase.
     * @param url the resource to delete
     */
    void delete(URL url) throws MalformedURLException, IOException;


    /**
     * Gets the names of all files associated with the codebase.
     * @param url the resource
     * @return a list of url's associated with the registered file
     */
    String[] getNames(URL url) throws MalformedURLException, IOException;


    /**
     * Gets the tag value from a file.
     * @param url the resource
     * @return the tag value
     */
    int getTag(URL url) throws MalformedURLException, IOException;


    /**
     * Sets the tag value for a file.
     * @param url the resource
     * @param tag the value to set
     */
    void setTag(URL url, int tag) throws MalformedURLException, IOException;

}
