package com.obriro.workbench.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obriro.workbench.launcher.app.config.WorkbenchConfigurationReader;
import com.obriro.workbench.launcher.app.update.WorkbenchLauncherUpdaterTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the update task against the server stand-in, whose update descriptor offers version 2.0.
 */
class WorkbenchLauncherUpdaterTaskTest {

    private static WorkbenchServer server;

    @TempDir
    Path installation;

    @BeforeAll
    static void startServer() throws IOException {
        server = WorkbenchServer.start(Paths.get("target/served").toAbsolutePath(), 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void installUpdater() throws IOException {
        Path updater = Files.writeString(installation.resolve("updater"), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/arguments\"\n");
        updater.toFile().setExecutable(true);
        System.setProperty("sys.installationDir", installation.toString());
        System.setProperty("sys.contentDir", installation.toString());
        System.setProperty("obriro.step.workbench.launcher.stale", "true");
    }

    @AfterEach
    void clearVariables() {
        System.clearProperty("sys.installationDir");
        System.clearProperty("sys.contentDir");
        System.clearProperty("sys.version");
        System.clearProperty("obriro.step.workbench.launcher.stale");
    }

    @Test
    void newerVersionOnTheServerLaunchesTheUpdater() throws IOException {
        System.setProperty("sys.version", "1.0");

        runUpdaterTask();

        assertEquals("-VstepUpdateUrl=" + server.getAddress() + "workbenchlauncher/installerUpdates\n",
                Files.readString(installation.resolve("arguments")));
    }

    @Test
    void sameVersionOnTheServerLaunchesNothing() throws IOException {
        System.setProperty("sys.version", "2.0");

        runUpdaterTask();

        assertFalse(Files.exists(installation.resolve("arguments")));
    }

    private void runUpdaterTask() throws IOException {
        String sample = Files.readString(Paths.get("served/sample.stepwrb")).replace("http://localhost:8765/", server.getAddress());
        Path stepwrb = Files.writeString(installation.resolve("sample.stepwrb"), sample);
        new WorkbenchLauncherUpdaterTask(new WorkbenchConfigurationReader().readConfiguration(stepwrb.toFile())).run();
    }
}
