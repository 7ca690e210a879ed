/*
 * Working replacement for the maker's OpenJDK extractor library (not served by any registry): only
 * the members the workbench launcher calls.
 */
package com.obriro.openjdk.extractor.api.bootstrap;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.install.OpenJDKPlatform;
import com.obriro.openjdk.extractor.api.jdkmap.JDKMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Downloads the bootstrap resources and this platform's JDK archive into a cache folder.
 */
@ProviderType
public class BootstrapDownloader {

    private static final Logger logger = Logger.getLogger(BootstrapDownloader.class.getName());
    private static final String ARCHIVE_EXTENSION = ".zip";

    private final CloseableHttpClient client;
    private final File cacheDir;
    private final URI baseUri;

    /**
     * @param client   the client every request goes through
     * @param cacheDir the folder the downloads are written to
     * @param baseUri  the url the relative urls are resolved against
     */
    public BootstrapDownloader(CloseableHttpClient client, File cacheDir, URI baseUri) {
        this.client = client;
        this.cacheDir = cacheDir;
        this.baseUri = baseUri;
    }

    /**
     * Fetches each resource, then the JDK archive for this platform, which is extracted once into
     * a folder named after it; progress is reported after each item as (done, total).
     *
     * @param jdkMap       the JDK archives per platform
     * @param relativeUrls the resources, relative to the base url
     * @param progress     receives the number of items done and the number of items
     * @return the Java home of the extracted JDK and the downloaded jars
     * @throws IOException on an HTTP error, or when the map has no JDK for this platform
     */
    public Bootstrap download(JDKMap jdkMap, Set<String> relativeUrls, BiConsumer<Long, Long> progress) throws IOException {
        String os = OpenJDKPlatform.currentOS();
        String architecture = OpenJDKPlatform.currentArchitecture();
        String archive = (jdkMap != null ? jdkMap.getArchive(os, architecture) : Optional.<String>empty())
                .orElseThrow(() -> new IOException(String.format("No JDK archive for '%s' '%s'", os, architecture)));
        long total = relativeUrls.size() + 1L;
        long done = 0;

        Set<File> jars = new LinkedHashSet<>();
        for (String relativeUrl : relativeUrls) {
            jars.add(fetch(relativeUrl));
            progress.accept(++done, total);
        }

        File javaHome = new File(cacheDir, archive.substring(0, archive.length() - ARCHIVE_EXTENSION.length()));
        if (!javaHome.isDirectory()) {
            extract(fetch(archive), javaHome);
        }
        progress.accept(++done, total);
        return new Bootstrap(javaHome, jars);
    }

    private File fetch(String relativeUrl) throws IOException {
        URI uri = baseUri.resolve(relativeUrl);
        File target = new File(cacheDir, relativeUrl);
        logger.log(Level.INFO, () -> String.format("Downloading '%s' to '%s'", uri, target));
        try (CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(String.format("Could not download '%s': %s", uri, response.getStatusLine()));
            }
            Files.createDirectories(target.getParentFile().toPath());
            try (InputStream content = response.getEntity().getContent()) {
                Files.copy(content, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
    }

    /**
     * Extracts into a temporary folder first, so an interrupted extraction leaves no Java home.
     */
    private void extract(File archive, File javaHome) throws IOException {
        logger.log(Level.INFO, () -> String.format("Extracting '%s' to '%s'", archive, javaHome));
        Path extracted = Files.createTempDirectory(cacheDir.toPath(), "jdk");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path path = extracted.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                    continue;
                }
                Files.createDirectories(path.getParent());
                Files.copy(zip, path);
                if ("bin".equals(path.getParent().getFileName().toString()) || "jspawnhelper".equals(path.getFileName().toString())) {
                    path.toFile().setExecutable(true);
                }
            }
        }
        Files.move(extracted, javaHome.toPath());
    }
}
