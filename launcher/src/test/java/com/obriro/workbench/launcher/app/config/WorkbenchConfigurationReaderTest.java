/*
 * Tests the stepwrb reader with a shared sample file. One test has a loopback server serve a
 * refreshed copy and a server configuration, then checks the raw request paths and queries it
 * received. The other turns on stale mode, reads the file from disk alone, and checks the parsed
 * libraries, launch values and VM arguments.
 */
package com.obriro.workbench.launcher.app.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obriro.workbench.launcher.app.config.server.WorkbenchServerConfigurationReader;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaEnvironment;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaVersion;
import com.obriro.workbench.launcher.app.java.WorkbenchJavaVersionRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchConfigurationReaderTest {

    /**
     * The codebase uses port 1, where no server is meant to answer; the second resources block,
     * for Linux amd64, has no jars; the two j2se entries differ in version and VM arguments.
     */
    private static final String STEPWRB = "<stibolaunch codebase=\"http://localhost:1\" href=\"test.stepwrb\">\n"
            + "  <information><title>Test</title></information>\n"
            + "  <resources>\n"
            + "    <j2se version=\"1.8+\" java-vm-args=\"-Dold=true\"/>\n"
            + "    <j2se version=\"17\" initial-heap-size=\"128m\" max-heap-size=\"1g\""
            + " java-vm-args=\"-Da=1 -Dquoted=&quot;x -y&quot;  -XX:+UseG1GC\"/>\n"
            + "    <jar href=\"lib/a.jar\"/>\n"
            + "    <jar href=\"lib/b.jar\"/>\n"
            + "  </resources>\n"
            + "  <resources os=\"Linux\" arch=\"amd64\"/>\n"
            + "  <application-desc main-class=\"com.example.Main\">\n"
            + "    <argument>jnlptoken=secret</argument>\n"
            + "    <argument>userid=me</argument>\n"
            + "  </application-desc>\n"
            + "  <jdkmap><jdk os=\"linux\" arch=\"x64\" href=\"jdk/linux-x64.zip\"/></jdkmap>\n"
            + "</stibolaunch>\n";

    @AfterEach
    void clearStaleMode() {
        // Clears stale mode after each test so it does not leak into the refresh test or other
        // classes.
        System.clearProperty(WorkbenchConfigurationReader.STALE_READ_CONFIGURATION_OPTION);
    }

    @Test
    void refreshAndServerConfigurationKeepTheCodebasePathAndTheEncodedQuery(@TempDir Path folder) throws Exception {
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ctx/", exchange -> {
            requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] content = (exchange.getRequestURI().getPath().endsWith("config") ? "stiboconfig.Workbench.Launcher.AutoUpdate=true"
                    : STEPWRB.replace("http://localhost:1", "http://localhost:1/ctx/")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        });
        server.start();
        String codebase = "http://localhost:" + server.getAddress().getPort() + "/ctx/";
        // The local file points at the live server with an encoded query; "&amp;" is the XML
        // escape for the "&" between the two parameters.
        Path stepwrb = Files.writeString(folder.resolve("test.stepwrb"), STEPWRB.replace("http://localhost:1\" href=\"test.stepwrb",
                codebase + "\" href=\"test.stepwrb?user=a%26b&amp;name=x%3Dy%20z"));
        try {
            // The expected base URL is the one in the served copy, not the local file's, so the
            // reader is expected to have refetched the file.
            assertEquals("http://localhost:1/ctx/", new WorkbenchConfigurationReader().readConfiguration(stepwrb.toFile()).getBaseUrl());
            assertTrue(new WorkbenchServerConfigurationReader().readServerConfiguration(codebase, null).autoUpdateEnabled());
        } finally {
            server.stop(0);
        }
        // Encoded "%26" and "%3D" must reach the server unchanged while "%20" arrives as "+"; the
        // config request has no query, so getRawQuery gives null and the string reads "?null".
        assertEquals(Arrays.asList("/ctx/test.stepwrb?user=a%26b&name=x%3Dy+z", "/ctx/config?null"), requests);
    }

    @Test
    void staleReadGivesLibrariesLaunchParametersAndVmArgumentsOfTheBestJavaConfiguration(@TempDir Path folder) throws Exception {
        Path stepwrb = Files.writeString(folder.resolve("test.stepwrb"), STEPWRB);
        System.setProperty(WorkbenchConfigurationReader.STALE_READ_CONFIGURATION_OPTION, "true");

        WorkbenchConfiguration configuration = new WorkbenchConfigurationReader().readConfiguration(stepwrb.toFile());

        assertEquals("http://localhost:1/", configuration.getBaseUrl());
        assertEquals(Set.of("lib/a.jar", "lib/b.jar"), configuration.getLibrariesUrls());
        assertTrue(configuration.getNativeLibrariesUrls(WorkbenchJavaEnvironment.LINUX_X64).isEmpty());
        assertEquals("com.example.Main", configuration.getLaunchClassName());
        assertEquals(Arrays.asList("jnlptoken=secret", "userid=me"), configuration.getLaunchArguments());
        // The token is the value of the "jnlptoken=secret" launch argument.
        assertEquals("secret", configuration.getJnlpToken());

        // The running Java 17 matches both entries; the higher version wins.
        File javaHome = new File(System.getProperty("java.home"));
        WorkbenchJavaVersion javaVersion = new WorkbenchJavaVersionRetriever()
                .getJavaVersion(javaHome, new File(javaHome, "bin/java").getAbsolutePath());
        // Quotes inside the value are kept, the double space yields no empty argument, heap sizes
        // follow as -Xms and -Xmx, and "-Dold=true" of the other entry is absent.
        assertEquals(Arrays.asList("-Da=1", "-Dquoted=\"x -y\"", "-XX:+UseG1GC", "-Xms128m", "-Xmx1g"),
                configuration.getVmArguments(javaVersion));
    }
}
