package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

import java.io.IOException;
import java.net.URL;

/**
 * The DownloadService lets an application control how its own resources
 * are downloaded and cached, and report the progress of a download.
 */
@ProviderType 
public interface DownloadService {

    /**
     * Tells whether a resource is in the cache.
     * @param ref the resource
     * @param version the version string, may be null
     */
    boolean isResourceCached(URL ref, String version);

    /**
     * Tells whether a part of the application is in the cache.
     * @param part the part name
     */
    boolean isPartCached(String part);

    /**
     * Tells whether all the given parts of the application are in the cache.
     * @param parts the part names
     */
    boolean isPartCached(String[] parts);

    /**
     * Tells whether a part of an extension is in the cache.
     * @param ref the extension
     * @param version the version string, may be null
     * @param part the part name
     */
    boolean isExtensionPartCached(URL ref, String version, String part);

    /**
     * Tells whether all the given parts of an extension are in the cache.
     * @param ref the extension
     * @param version the version string, may be null
     * @param parts the part names
     */
    boolean isExtensionPartCached(URL ref, String version, String[] parts);

    /**
     * Downloads a resource into the cache.
     * @param ref the resource
     * @param version the version string, may be null
     * @param progress receives the progress, may be null
     */
    void loadResource(URL ref, String version, DownloadServiceListener progress) throws IOException;

    /**
     * Downloads a part of the application into the cache.
     * @param part the part name
     * @param progress receives the progress, may be null
     */
    void loadPart(String part, DownloadServiceListener progress) throws IOException;

    /**
     * Downloads parts of the application into the cache.
     * @param parts the part names
     * @param progress receives the progress, may be null
     */
    void loadPart(String[] parts, DownloadServiceListener progress) throws IOException;

    /**
     * Downloads a part of an extension into the cache.
     * @param ref the extension
     * @param version the version string, may be null
     * @param part the part name
     * @param progress receives the progress, may be null
     */
    void loadExtensionPart(URL ref, String version, String part, DownloadServiceListener progress) throws IOException;

    /**
     * Downloads parts of an extension into the cache.
     * @param ref the extension
     * @param version the version string, may be null
     * @param parts the part names
     * @param progress receives the progress, may be null
     */
    void loadExtensionPart(URL ref, String version, String[] parts, DownloadServiceListener progress) throws IOException;

    /**
     * Removes a resource from the cache.
     * @param ref the resource
     * @param version the version string, may be null
     */
    void removeResource(URL ref, String version) throws IOException;

    /**
     * Removes a part of the application from the cache.
     * @param part the part name
     */
    void removePart(String part) throws IOException;

    /**
     * Removes parts of the application from the cache.
     * @param parts the part names
     */
    void removePart(String[] parts) throws IOException;

    /**
     * Removes a part of an extension from the cache.
     * @param ref the extension
     * @param version the version string, may be null
     * @param part the part name
     */
    void removeExtensionPart(URL ref, String version, String part) throws IOException;

    /**
     * Removes parts of an extension from the cache.
     * @param ref the extension
     * @param version the version string, may be null
     * @param parts the part names
     */
    void removeExtensionPart(URL ref, String version, String[] parts) throws IOException;

    /**
     * Returns the listener that shows the progress in the default progress window.
     */
    DownloadServiceListener getDefaultProgressWindow();
}
