package com.obriro.workbench.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.obriro.workbench.launcher.app.config.WorkbenchConfigurationReader;
import com.obriro.workbench.launcher.app.update.WorkbenchLauncherUpdaterTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the launcher jar as a user does, on a fresh user home, against the server stand-in, and
 * runs its update task against the stand-in's update descriptor, which offers version 2.0.
 */
class LauncherEndToEndTest {

    private static final String STALE = "-Dobriro.step.workbench.launcher.stale=true";
    private static final String LOADED = "Workbench loaded bundles: bundles/stubs-workbench.jar";

    private static WorkbenchServer server;

    @TempDir
    Path home;

    @BeforeAll
    static void startServer() throws IOException {
        server = WorkbenchServer.start(Paths.get("target/served").toAbsolutePath(), 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void launchRefreshesDownloadsAndStartsTheWorkbench() throws Exception {
        Process launcher = launch(List.of("-jar", System.getProperty("launcher.jar"), stepwrb(server.getAddress()).toString()));

        assertEquals(0, exit(launcher));
        awaitLine(home.resolve(".step/workbenchlauncher/logs/workbench0.log"), LOADED);
        Path cacheDir = home.resolve(".stepcache/workbenchlauncher");
        assertTrue(Files.isRegularFile(cacheDir.resolve("com.obriro.workbench.bootstrap.verify-17.jar")));
        assertTrue(Files.isRegularFile(cacheDir.resolve("bundles/stubs-workbench.jar")));
        assertTrue(Files.isExecutable(cacheDir.resolve("jdk/linux-x64/bin/java")));
        assertTrue(Files.isExecutable(cacheDir.resolve("jdk/linux-x64/lib/jspawnhelper")));
        assertTrue(Files.isRegularFile(home.resolve(".stepcache/workbench/bundles--stubs-workbench.jar")));
        assertTrue(server.getRequests().contains("/sample.stepwrb"));
        String launcherLog = Files.readString(home.resolve(".step/workbenchlauncher/logs/launcher0.log"));
        assertTrue(launcherLog.contains("Merged vm arguments '-Xss2m|-Dfile.encoding=UTF-8|-Xms64m|-Xmx512m|-Duser.home=" + home + "'"));
    }

    @Test
    void staleModeUsesTheLocalFileWithoutRefreshing() throws Exception {
        List<String> requestsBefore = server.getRequests();
        Process launcher = launch(List.of(STALE, "-jar", System.getProperty("launcher.jar"), stepwrb(server.getAddress()).toString()));

        assertEquals(0, exit(launcher));
        awaitLine(home.resolve(".step/workbenchlauncher/logs/workbench0.log"), LOADED);
        List<String> requests = server.getRequests().subList(requestsBefore.size(), server.getRequests().size());
        assertTrue(requests.contains("/config"), requests.toString());
        assertFalse(requests.contains("/sample.stepwrb"), requests.toString());
    }

    @Test
    void serverThatIsDownEndsInTheErrorWindow() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process launcher = launch(List.of("-jar", System.getProperty("launcher.jar"), stepwrb("http://localhost:" + port + "/").toString()));
        try {
            awaitLine(home.resolve(".step/workbenchlauncher/logs/launcher0.log"),
                    "Error occurred while starting workbench 'INVALID_WORKBENCH_CONFIGURATION_URL'");
            assertTrue(launcher.isAlive(), "the error window keeps the launcher open");
        } finally {
            launcher.destroyForcibly().waitFor();
        }
    }

    @Test
    void macIconFailureInTheBootstrapEndsInTheErrorWindow() throws Exception {
        Process bootstrap = launch(List.of("-Dos.name=Mac OS X", "-Djavax.net.ssl.trustStore=" + Paths.get(System.getProperty("java.home"), "lib/security/cacerts"),
                "-cp", System.getProperty("launcher.jar"), "com.obriro.workbench.launcher.app.bootstrap.WorkbenchBootstrapDelegate",
                "basicServiceUrl=" + server.getAddress()));
        try {
            awaitLine(home.resolve(".step/workbenchlauncher/logs/workbench0.log"),
                    "Error occurred while starting workbench 'ADDITIONAL_MAC_CONFIGURATION_FAILURE'");
        } finally {
            bootstrap.destroyForcibly().waitFor();
        }
    }

    @Test
    void fileOpenEventLaunchesEachExistingFileOnce() throws Exception {
        long configReadsBefore = Collections.frequency(server.getRequests(), "/config");
        Path valid = stepwrb(server.getAddress());
        Path folder = Files.createDirectory(home.resolve("folder"));
        Process launcher = launch(List.of(STALE, "-cp", System.getProperty("launcher.jar"),
                "com.install4j.api.launcher.StartupNotification", valid.toString(), home.resolve("missing.stepwrb").toString(), folder.toString()));

        assertEquals(0, exit(launcher));
        awaitLine(home.resolve(".step/workbenchlauncher/logs/workbench0.log"), LOADED);
        assertEquals(configReadsBefore + 1, Collections.frequency(server.getRequests(), "/config"));
    }

    @Test
    void newerVersionOnTheServerLaunchesTheUpdater() throws IOException {
        runUpdaterTask("1.0");

        assertEquals("-VstepUpdateUrl=" + server.getAddress() + "workbenchlauncher/installerUpdates\n",
                Files.readString(home.resolve("arguments")));
    }

    @Test
    void sameVersionOnTheServerLaunchesNothing() throws IOException {
        List<String> requestsBefore = server.getRequests();
        runUpdaterTask("2.0");

        assertTrue(server.getRequests().subList(requestsBefore.size(), server.getRequests().size()).contains("/workbenchlauncher/installerUpdates"));
        assertFalse(Files.exists(home.resolve("arguments")));
    }

    /**
     * Runs the update task with a writable installation folder whose updater writes down its
     * arguments.
     */
    private void runUpdaterTask(String installedVersion) throws IOException {
        Path updater = Files.writeString(home.resolve("updater"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/arguments\"\n");
        updater.toFile().setExecutable(true);
        Map<String, String> variables = Map.of("sys.version", installedVersion, "sys.installationDir", home.toString(),
                "sys.contentDir", home.toString(), "obriro.step.workbench.launcher.stale", "true");
        variables.forEach(System::setProperty);
        try {
            new WorkbenchLauncherUpdaterTask(new WorkbenchConfigurationReader().readConfiguration(stepwrb(server.getAddress()).toFile())).run();
        } finally {
            variables.keySet().forEach(System::clearProperty);
        }
    }

    /**
     * Writes the sample configuration for the given server, and a vmoptions file that hands the
     * fresh user home on to the bootstrap.
     */
    private Path stepwrb(String codebase) throws IOException {
        Path vmOptions = home.resolve(".step/workbenchlauncher/workbenchlauncher.vmoptions");
        Files.createDirectories(vmOptions.getParent());
        Files.writeString(vmOptions, "-Duser.home=" + home + "\n");
        String sample = Files.readString(Paths.get("served/sample.stepwrb"));
        return Files.writeString(home.resolve("sample.stepwrb"), sample.replace("http://localhost:8765/", codebase));
    }

    private Process launch(List<String> arguments) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dos.arch=amd64", "-Duser.home=" + home));
        command.addAll(arguments);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("launcher.out").toFile()).start();
    }

    private int exit(Process process) throws Exception {
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            fail("The launcher did not end: " + Files.readString(home.resolve("launcher.out")));
        }
        return process.exitValue();
    }

    private static void awaitLine(Path log, String line) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (Files.exists(log) && Files.readString(log).contains(line)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("No '" + line + "' in " + log + (Files.exists(log) ? ":\n" + Files.readString(log) : ""));
    }
}
