/*
 * Stand-in for the workbench server (a host, not rebuilt here): it serves a folder over HTTP on
 * localhost, so that the launcher can refresh its configuration and download the bootstrap.
 */
package com.obriro.workbench.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves a folder on localhost. The files are written for the default address
 * http://localhost:8765/; text files are served with the server's own address in its place.
 * A missing JDK archive jdk/linux-x64.zip is made from this machine's JDK with jlink first.
 */
public final class WorkbenchServer {

    /** The port used unless the workbench.server.port system property names another. */
    public static final int DEFAULT_PORT = 8765;

    private static final String DEFAULT_ADDRESS = "http://localhost:" + DEFAULT_PORT + "/";
    private static final String JDK_ARCHIVE = "jdk/linux-x64.zip";

    private final Path folder;
    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private WorkbenchServer(Path folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts the server on the port of the workbench.server.port system property, serving the
     * folder "served" beside the server's classes.
     *
     * @param args not used
     * @throws Exception when the JDK archive cannot be made or the port is taken
     */
    public static void main(String... args) throws Exception {
        Path folder = Paths.get(WorkbenchServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("served");
        WorkbenchServer server = start(folder, Integer.getInteger("workbench.server.port", DEFAULT_PORT));
        System.out.println("Serving " + folder + " on " + server.getAddress());
    }

    /**
     * @param folder the folder to serve
     * @param port   the port, 0 for a free one
     * @return the running server
     * @throws IOException when the JDK archive cannot be made or the port is taken
     */
    public static WorkbenchServer start(Path folder, int port) throws IOException {
        makeJdkArchiveIfMissing(folder.resolve(JDK_ARCHIVE));
        return new WorkbenchServer(folder, port);
    }

    /**
     * @return the server's address, ending with a slash
     */
    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * @return the paths requested so far, in order
     */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * Stops the server.
     */
    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Path file = folder.resolve(path.substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] content = Files.readAllBytes(file);
        if (!path.endsWith(".jar") && !path.endsWith(".zip")) {
            content = new String(content, StandardCharsets.UTF_8).replace(DEFAULT_ADDRESS, getAddress()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(content);
        }
    }

    private static void makeJdkArchiveIfMissing(Path archive) throws IOException {
        if (Files.exists(archive)) {
            return;
        }
        System.out.println("Making " + archive + " with jlink");
        Path image = Files.createTempDirectory("workbench-jdk").resolve("image");
        Path jlink = Paths.get(System.getProperty("java.home"), "bin", "jlink");
        try {
            Process process = new ProcessBuilder(jlink.toString(), "--add-modules", "java.se,jdk.unsupported",
                    "--strip-debug", "--no-header-files", "--no-man-pages", "--output", image.toString())
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("jlink failed with exit code " + process.exitValue());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running jlink", e);
        }
        Files.createDirectories(archive.getParent());
        Path partial = Files.createTempFile(archive.getParent(), "jdk", ".part");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(partial)); Stream<Path> files = Files.walk(image)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(image.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        Files.move(partial, archive, StandardCopyOption.REPLACE_EXISTING);
    }
}
