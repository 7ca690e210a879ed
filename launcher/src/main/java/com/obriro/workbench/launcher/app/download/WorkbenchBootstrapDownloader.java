/*
 * Downloads the workbench bootstrap libraries for the running Java environment from the configured
 * base URL into the server cache directory. The download method builds token headers and opens an
 * HTTP client that lives only for that call. It then creates a BootstrapDownloader over the client
 * and hands it the JDK map, the combined library and native-library resource set, and the listener
 * that receives the callbacks. I/O failures are logged and rethrown as a launcher exception that
 * carries the base URL.
 */
package com.obriro.workbench.launcher.app.download;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.bootstrap.Bootstrap;
import com.obriro.openjdk.extractor.api.bootstrap.BootstrapDownloader;
import com.obriro.workbench.launcher.app.config.WorkbenchConfiguration;
import com.obriro.workbench.launcher.app.config.server.WorkbenchServerConfiguration;
import com.obriro.workbench.launcher.app.download.listener.WorkbenchBootstrapDownloadListener;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.http.HttpClientFactory;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaEnvironment;
import com.obriro.workbench.launcher.app.jnlptoken.JnlpTokenHeaderBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * WorkbenchBootstrapDownloader downloads the bootstrap libraries of the workbench.
 */
@ProviderType
public class WorkbenchBootstrapDownloader {

    private static final Logger logger = Logger.getLogger(WorkbenchBootstrapDownloader.class.getName());

    /**
     * Built once per downloader and reused on every download call to turn the configuration's JNLP
     * token into request headers.
     */
    private JnlpTokenHeaderBuilder jnlpTokenHeaderBuilder;

    public WorkbenchBootstrapDownloader() {
        jnlpTokenHeaderBuilder = new JnlpTokenHeaderBuilder();
    }

    /**
     * Method downloads libraries from bootstrap server which are based on
     * {@code configuration}. Downloading resources is represented through listener
     * callbacks.
     *
     * @param configuration         workbench configuration
     * @param serverConfiguration   workbench server configuration
     * @param downloadListener      download listener
     *
     * @return Bootstrap resource
     */
    public Bootstrap download(final WorkbenchConfiguration configuration,
                              final WorkbenchServerConfiguration serverConfiguration,
                              WorkbenchBootstrapDownloadListener downloadListener
    ) {
        Map<String, String> headers = jnlpTokenHeaderBuilder.prepareHeaders(configuration.getJnlpToken());

        // Try-with-resources closes the client when download returns or throws, so all work that
        // uses the client has to finish inside this block.
        try (CloseableHttpClient client = createHttpClient(headers)) {
            URI bootstrapperUri = getBootstrapUri(configuration);
            File cacheDir = serverConfiguration.getCacheDir();
            // Supplier-based logging defers building these messages until INFO is enabled.
            logger.log(Level.INFO, () -> String.format("Downloading bootstrap from '%s'", bootstrapperUri.toString()));
            logger.log(Level.INFO, () -> String.format("Downloading bootstrap to '%s'", cacheDir.getAbsolutePath()));
            BootstrapDownloader downloader = createBootstrapDownloader(client, cacheDir, bootstrapperUri);

            Set<String> resourcesToDownload = getResourcesToDownload(configuration);
            logger.log(Level.INFO, () -> String.format("Downloading bootstrap for resources '%s'",
                    resourcesToDownload.stream().collect(Collectors.joining(" "))));

            // The listener is passed through unchanged, so any progress reporting comes from the
            // BootstrapDownloader's callbacks and not from this class.
            return downloader.download(configuration.getJdkMap(), resourcesToDownload, downloadListener);
        } catch (IOException e) {
            // Covers IOException from anywhere in the try block, including closing the client. The
            // result is a WorkbenchLauncherException with error
            // COULD_NOT_DOWNLOAD_BOOTSTRAP_ENVIRONMENT and the base URL as its argument.
            logger.log(Level.SEVERE, "Could not download bootstrap", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Error occurred while downloading workbench bootstrap environment")
                    .setCause(e)
                    .setError(WorkbenchLauncherError.COULD_NOT_DOWNLOAD_BOOTSTRAP_ENVIRONMENT)
                    .addExceptionArgument(configuration.getBaseUrl())
                    .build();
        }
    }

    /**
     * A package-visible factory, so the downloader's construction can be replaced by overriding it
     * within the package.
     */
    BootstrapDownloader createBootstrapDownloader(CloseableHttpClient client, File cacheDir, URI bootstrapperUri) {
        return new BootstrapDownloader(client, cacheDir, bootstrapperUri);
    }

    /**
     * A package-visible factory for the client that carries the headers, replaceable by overriding
     * in the same way.
     */
    CloseableHttpClient createHttpClient(Map<String, String> headers) {
        return new HttpClientFactory().create(headers);
    }

    private URI getBootstrapUri(WorkbenchConfiguration configuration) {
        // URI.create rejects a malformed base URL with an IllegalArgumentException, which the
        // IOException handler in download does not catch.
        return URI.create(configuration.getBaseUrl());
    }

    private Set<String> getResourcesToDownload(WorkbenchConfiguration configuration) {
        Set<String> librariesUrls = configuration.getLibrariesUrls();
        WorkbenchJavaEnvironment currentEnvironment = WorkbenchJavaEnvironment.getEnvironment();
        Set<String> nativeLibrariesUrl = configuration.getNativeLibrariesUrls(currentEnvironment);
        // Merges both sets into one new set, so a URL listed both as a library and as a native
        // library for the current environment appears only once in the request.
        return Stream.of(librariesUrls, nativeLibrariesUrl)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
}
