/*
 * Tests the start task and the bootstrap downloader against a loopback HTTP server that serves
 * three in-memory files and answers 404 for any other path. The server, its codebase URL and a
 * server configuration whose cache folder is the shared temp folder are set up once for the class.
 * Each start test writes a small stepwrb, reads it, and runs the task with a process builder that
 * records the class path and progress it receives instead of launching the bootstrap.
 */
package com.obriro.workbench.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obriro.openjdk.extractor.api.bootstrap.Bootstrap;
import com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegateProcessBuilder;
import com.obriro.workbench.launcher.app.config.WorkbenchConfiguration;
import com.obriro.workbench.launcher.app.config.WorkbenchConfigurationReader;
import com.obriro.workbench.launcher.app.config.server.WorkbenchServerConfiguration;
import com.obriro.workbench.launcher.app.download.WorkbenchBootstrapDownloader;
import com.obriro.workbench.launcher.app.download.listener.WorkbenchBootstrapDownloadListener;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchLauncherStartTaskTest {

    /**
     * Being static, the folder is shared by every test in the class, so files downloaded by one
     * test may already be cached in the next.
     */
    @TempDir
    static Path folder;

    private static HttpServer server;
    private static String codebase;
    private static WorkbenchServerConfiguration serverConfiguration;

    /**
     * Filled by the overridden command method during run and checked afterwards.
     */
    private List<File> bootstrapClassPath;
    private Integer initialDownloadProgress;

    @BeforeAll
    static void startServer() throws Exception {
        Map<String, byte[]> files = Map.of(
                "/lib/plain.jar", jar(new Manifest()),
                "/lib/bootstrap.jar", jar(bootstrapManifest()),
                "/jdk/test-jdk.zip", zip("bin/java"));
        // Port 0 lets the system choose a free port, which is read back when the codebase is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] content = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server that a 404 has no body, so the empty write below
            // sends nothing.
            exchange.sendResponseHeaders(content != null ? 200 : 404, content != null ? content.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content != null ? content : new byte[0]);
            }
        });
        server.start();
        // The trailing slash lets hrefs such as "lib/plain.jar" resolve to "/lib/plain.jar", the
        // keys of the files map.
        codebase = "http://localhost:" + server.getAddress().getPort() + "/";
        Properties properties = new Properties();
        // Points the cache at the temp folder; the tests expect the downloads under
        // ".stepcache/workbenchlauncher" beneath it.
        properties.setProperty("stiboconfig.Webstart.CacheDir.Fixed", folder.toString());
        serverConfiguration = new WorkbenchServerConfiguration(properties);
        // Set for the whole class and cleared again in stopServer so it does not reach other test
        // classes.
        System.setProperty("obriro.step.workbench.launcher.stale", "true");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        System.clearProperty("obriro.step.workbench.launcher.stale");
    }

    @Test
    void bootstrapIsDownloadedAndStartedWithTheVerifierFirst() throws Exception {
        run("lib/plain.jar", "jdk/test-jdk.zip");

        Path cacheDir = folder.resolve(".stepcache/workbenchlauncher");
        // The archive "jdk/test-jdk.zip" is expected unpacked into a folder named after it without
        // ".zip", with its one entry made executable.
        assertTrue(Files.isExecutable(cacheDir.resolve("jdk/test-jdk/bin/java")));
        // The verifier from the cache comes first on the class path, before the configured jar.
        assertEquals(List.of(cacheDir.resolve(WorkbenchLauncherStartTask.WORKBENCH_VERIFIER).toFile(),
                cacheDir.resolve("lib/plain.jar").toFile()), bootstrapClassPath);
        assertTrue(Files.size(bootstrapClassPath.get(0).toPath()) > 0);
        // The progress handed to the process builder is expected to be 30.
        assertEquals(30, initialDownloadProgress);
    }

    @Test
    void verifierIsLeftOutWhenTheBootstrapBundleBringsItsOwn() throws Exception {
        run("lib/bootstrap.jar", "jdk/test-jdk.zip");

        // The bootstrap jar's manifest carries the verifier marker, so only that jar is expected
        // on the class path.
        assertEquals(List.of(folder.resolve(".stepcache/workbenchlauncher/lib/bootstrap.jar").toFile()), bootstrapClassPath);
    }

    @Test
    void missingJdkArchiveFailsTheDownload() throws Exception {
        // The archive path is not in the server's map, so its download gets a 404.
        WorkbenchConfiguration configuration = configuration("lib/plain.jar", "jdk/missing.zip");

        WorkbenchLauncherException exception = assertThrows(WorkbenchLauncherException.class, () -> new WorkbenchBootstrapDownloader()
                .download(configuration, serverConfiguration, new WorkbenchBootstrapDownloadListener()));
        assertEquals(WorkbenchLauncherError.COULD_NOT_DOWNLOAD_BOOTSTRAP_ENVIRONMENT, exception.getLauncherError());
        // The error arguments are expected to carry just the codebase the download failed against.
        assertEquals(List.of(codebase), exception.getExceptionArguments());
    }

    /**
     * Runs the start task as the executor does, with a process builder that records the class path
     * and starts "java -version" instead of the bootstrap.
     */
    private void run(String jar, String jdkArchive) throws Exception {
        File stepwrb = folder.resolve("test.stepwrb").toFile();
        // An anonymous subclass replaces the factory for the process builder; run is called on the
        // test thread, so the fields are set when it returns.
        new WorkbenchLauncherStartTask(stepwrb, configuration(jar, jdkArchive), serverConfiguration) {
            @Override
            WorkbenchBootstrapDelegateProcessBuilder createWorkbenchBootstrapDelegateProcessBuilder() {
                return new WorkbenchBootstrapDelegateProcessBuilder() {
                    @Override
                    public WorkbenchBootstrapDelegateProcessBuilder command(Bootstrap bootstrap, WorkbenchConfiguration configuration,
                                                                            Integer progress, List<File> classPath) {
                        bootstrapClassPath = classPath;
                        initialDownloadProgress = progress;
                        return this;
                    }

                    @Override
                    public Process start() throws IOException {
                        // Starts the running JVM with "-version" so the task gets a real process
                        // that ends quickly.
                        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-version").start();
                    }
                };
            }
        }.run();
    }

    private static WorkbenchConfiguration configuration(String jar, String jdkArchive) throws IOException {
        // Each call overwrites the same stepwrb with one jar and one JDK entry, for os "linux" and
        // arch "x64".
        Path stepwrb = Files.writeString(folder.resolve("test.stepwrb"), "<stibolaunch codebase=\"" + codebase + "\">"
                + "<resources><jar href=\"" + jar + "\"/></resources>"
                + "<application-desc main-class=\"com.example.Main\"><argument>jnlptoken=t</argument></application-desc>"
                + "<jdkmap><jdk os=\"linux\" arch=\"x64\" href=\"" + jdkArchive + "\"/></jdkmap></stibolaunch>");
        return new WorkbenchConfigurationReader().readConfiguration(stepwrb.toFile());
    }

    private static Manifest bootstrapManifest() {
        Manifest manifest = new Manifest();
        // These two attributes are what the second test relies on to make the launcher leave the
        // verifier out.
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.obriro.workbench.bootstrap;singleton:=true");
        manifest.getMainAttributes().putValue("ObriroJarVerifier", "TRUE");
        return manifest;
    }

    private static byte[] jar(Manifest manifest) throws IOException {
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing writes the manifest, so the jar holds the manifest and no other entry.
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    private static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            // The single entry holds a shell script header, giving the unpacked file content whose
            // size and executable flag can be checked.
            zip.write("#!/bin/sh\n".getBytes());
        }
        return bytes.toByteArray();
    }
}
