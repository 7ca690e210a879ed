/*
 * Writes a vmoptions file under a temporary home folder and checks that the retriever returns only
 * the real options, in file order, without comment lines, trailing comments, include directives,
 * non-option lines or repeats.
 */
package com.obriro.workbench.launcher.app.vmoption;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VmOptionsRetrieverTest {

    @Test
    void optionsKeepTheFileOrderWithoutCommentsIncludesAndDuplicates(@TempDir Path home) throws Exception {
        // The file must sit at this path under user.home for the retriever to find it.
        Path vmOptions = home.resolve(".step/workbenchlauncher/workbenchlauncher.vmoptions");
        Files.createDirectories(vmOptions.getParent());
        // Traced: the comment line, the include line and the non-option line disappear, the
        // indented option loses its spaces and trailing comment, and the second Unlock line is
        // dropped so the first keeps its place.
        Files.writeString(vmOptions, "# heap settings\n"
                + "-XX:+UnlockExperimentalVMOptions\n"
                + "-include-options other.vmoptions\n"
                + "  -XX:+UseEpsilonGC   # needs the unlock above\n"
                + "not an option\n"
                + "-Dz=1\n"
                + "-XX:+UnlockExperimentalVMOptions\n"
                + "-Da=2\n");
        String userHome = System.getProperty("user.home");
        // user.home is redirected to the temporary folder and put back in finally so other tests
        // see the real home.
        System.setProperty("user.home", home.toString());
        try {
            assertEquals(Arrays.asList("-XX:+UnlockExperimentalVMOptions", "-XX:+UseEpsilonGC", "-Dz=1", "-Da=2"),
                    new VmOptionsRetriever().getVmArguments());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
