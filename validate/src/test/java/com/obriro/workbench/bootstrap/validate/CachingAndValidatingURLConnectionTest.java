/*
 * Checks that CachingAndValidatingURLConnection answers a repeated read from a disk cache without
 * a second request, and that a signed jar passes while a tampered copy fails. A loopback HTTP
 * server, started once for all tests, serves a fixed map of paths to bytes and records each
 * request path together with its jnlptoken header. The token is placed in JnlpTokenHolder before
 * any test runs. The signed jar is built with the JDK's keytool and jarsigner, and the tampered
 * copy keeps its signature files but changes one entry.
 */
package com.obriro.workbench.bootstrap.validate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obriro.workbench.bootstrap.JnlpTokenHolder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachingAndValidatingURLConnectionTest {

    private static final byte[] BUNDLE = "bundle content".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path folder;

    private static final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the server handler adds to it on a server thread while tests read it;
     * it is shared by all tests, but each test requests different paths, so counts stay apart.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        files.put("/bundles/a.txt", BUNDLE);
        files.put("/bundles/signed.jar", signedJar());
        files.put("/bundles/tampered.jar", tamper(files.get("/bundles/signed.jar")));
        // Port 0 lets the system pick a free port, which the tests read back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " jnlptoken=" + exchange.getRequestHeaders().getFirst("jnlptoken"));
            // Only the three paths registered above are served.
            byte[] content = files.get(path);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        });
        server.start();
        // Set after the server starts but before any test, so every request should carry this
        // header value.
        JnlpTokenHolder.getInstance().setJnlpToken("token");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void secondConnectionIsAnsweredFromTheCacheWithoutARequest() throws Exception {
        // Each test uses its own subfolder of the shared temp folder, so cache files never mix.
        Path cacheDir = folder.resolve("cache");
        String url = "http://localhost:" + server.getAddress().getPort() + "/bundles/a.txt";

        assertArrayEquals(BUNDLE, read(cacheDir, url));
        assertArrayEquals(BUNDLE, read(cacheDir, url));
        // The test expects the cache name to drop the leading slash and turn the inner slash into
        // "--": "/bundles/a.txt" becomes "bundles--a.txt".
        assertArrayEquals(BUNDLE, Files.readAllBytes(cacheDir.resolve("bundles--a.txt")));
        assertTrue(Files.exists(cacheDir.resolve("bundles--a.txt.meta")));
        // Two reads but one recorded request proves that the second read came from the cache and
        // that the token header was sent.
        assertEquals(1, Collections.frequency(requests, "/bundles/a.txt jnlptoken=token"));
    }

    @Test
    void signedJarPassesAndATamperedCopyFails() throws Exception {
        Path cacheDir = folder.resolve("jars");
        String base = "http://localhost:" + server.getAddress().getPort() + "/bundles/";

        assertArrayEquals(files.get("/bundles/signed.jar"), read(cacheDir, base + "signed.jar"));
        IOException failure = assertThrows(IOException.class, () -> read(cacheDir, base + "tampered.jar"));
        // The failure message must name the resource that failed.
        assertTrue(failure.getMessage().contains("tampered.jar"), failure.getMessage());
    }

    private static byte[] read(Path cacheDir, String url) throws IOException {
        try (InputStream inputStream = new CachingAndValidatingURLConnection(cacheDir.toFile(), new URL(url)).getInputStream()) {
            return inputStream.readAllBytes();
        }
    }

    /**
     * Writes a jar with a manifest and one data.txt entry, creates a two-day RSA key pair in a
     * PKCS12 store, then signs the jar in place.
     */
    private static byte[] signedJar() throws Exception {
        Path jar = folder.resolve("signed.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), new Manifest())) {
            out.putNextEntry(new ZipEntry("data.txt"));
            out.write(BUNDLE);
        }
        Path keyStore = folder.resolve("keystore.p12");
        run("keytool", "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=Test", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "password");
        run("jarsigner", "-keystore", keyStore.toString(), "-storepass", "password", jar.toString(), "test");
        return Files.readAllBytes(jar);
    }

    private static void run(String tool, String... arguments) throws Exception {
        // Takes the tool from the running JDK's bin folder via java.home, so it does not depend on
        // PATH.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", tool).toString()));
        command.addAll(List.of(arguments));
        // Merging stderr into stdout lets one read drain all output before waitFor, and shows it
        // in the assertion message on a non-zero exit.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    /**
     * Copies the jar entry by entry, signature files included, with other content for data.txt.
     */
    private static byte[] tamper(byte[] jar) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // A fresh ZipEntry carries only the name, so sizes and CRC are recomputed for the
                // new bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                // The signature files are copied unchanged, so the recorded digest for data.txt no
                // longer matches "changed" and verification fails.
                out.write("data.txt".equals(entry.getName()) ? "changed".getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        return bytes.toByteArray();
    }
}
