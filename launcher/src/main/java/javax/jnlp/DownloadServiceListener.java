package javax.jnlp;

import aQute.bnd.annotation.ProviderType;

import java.net.URL;

/**
 * Callback interface used to get status of what is being downloaded
 * using the DownloadService.
 *
 */
@ProviderType 
public interface DownloadServiceListener {

    /**
     * Updates status during downloading.
     * <p>
     * The <code>overall</code> parameter is the number of resource
     * which has been downloaded. This parameter can be used to
     * progress bar.
     * <p>
     * Note: the <code>overall</code> can go down; if a download
     * is canceled or restarted the counter is reset.
     * <p>
     * @param url the url to resource
     * @param version the version string
     * @param readSoFar the amount of bytes read so far
     * @param total the total amount of bytes. -1 if total is unknown.
     * @param overall the total percent of all resource
     */
    void progress(URL url, String version, long readSoFar, long total, int overall);

    /**
     * Updates status during validation of download.
     * <p>
     * The <code>overall</code> parameter is the number of resource
     * which has been downloaded. This parameter can be used to
     * progress bar.
     * <p>
     * Note: the <code>overall</code> can go down; if a download
     * is canceled or restarted the counter is reset.
     * <p>
     * @param url the url to resource
     * @param version the version string
     * @param readSoFar the amount of bytes read so far
     * @param total the total amount of bytes. -1 if total is unknown.
     * @param overall the total percent of all resource
     */
    void validating(URL url, String version, long readSoFar, long total, int overall);

    /**
     * Updates to status during upgrading an archive.
     * <p>
     * The <code>overall</code> parameter is the number of resource
     * which has been downloaded. This parameter can be used to
     * progress bar.
     * <p>
     * Note: the <code>overall</code> can go down; if a download
     * is canceled or restarted the counter is reset.
     * <p>
     * @param url the url to resource
     * @param version the version string
     * @param patchPercent the amount of current archive
     * @param overall the total percent of all resource
     */
    void upgradingArchive(URL url, String version, int patchPercent, int overall);

    /**
     * Updates to status during failure to download.
     * <p>
     * @param url the url to resource
     * @param version the version string
     */
    void downloadFailed(URL url, String version);

}
