/*
 * Builds an incident report from a temporary logs folder and a .stepwrb file, then opens the
 * result as a zip and checks its entries: the log is included, the lock file is not, a
 * system.properties entry is added, and the configuration is stored as workbench.stepwrb with its
 * token and user id values replaced by placeholders.
 */
package com.obriro.workbench.launcher.app.error.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchLauncherIncidentReportGeneratorTest {

    @Test
    void reportHoldsTheLogsSystemInformationAndTheMaskedConfiguration(@TempDir Path folder) throws Exception {
        Path logs = Files.createDirectories(folder.resolve("logs"));
        Files.writeString(logs.resolve("launcher0.log"), "launcher started");
        // The lock file sits beside the log so that the exact entry-set check below shows it is
        // left out of the report.
        Files.writeString(logs.resolve("launcher0.log.lck"), "");
        Path stepwrb = Files.writeString(folder.resolve("app.stepwrb"),
                "<argument>jnlptoken=secret-token</argument><argument>userid=someone</argument>");

        File report = new WorkbenchLauncherIncidentReportGenerator(stepwrb.toFile(), logs.toFile())
                .saveIncidentReport(folder.resolve("out").toFile());

        // Thirty-six hex digits and dashes match the 8-4-4-4-12 form of a UUID string, so each
        // report gets its own name.
        assertTrue(report.getName().matches("workbench_launcher_incident_[0-9a-f-]{36}\\.sir"), report.getName());
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(report)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Set equality fails on any extra entry as well as on a missing one.
        assertEquals(Set.of("launcher0.log", "system.properties", "workbench.stepwrb"), entries.keySet());
        assertTrue(entries.get("system.properties").contains("Property 'java.version'"));
        assertEquals("<argument>jnlptoken=[TOKEN]</argument><argument>userid=[USER_ID]</argument>",
                entries.get("workbench.stepwrb"));
    }
}
