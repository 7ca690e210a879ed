/*
 * Maps the operating system and architecture reported by the OpenJDK platform helper to one of
 * four supported environment constants, throwing a launcher exception for anything it cannot map.
 * getEnvironment first reads both values, wrapping each lookup failure into a launcher exception.
 * It then rejects any architecture other than x64 or x32 and chooses the constant by system name.
 * Each constant also carries system and architecture strings, which supports compares against
 * values the caller passes in.
 */
package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import com.obriro.openjdk.extractor.api.install.OpenJDKPlatform;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Supported environments by current workbench version.
 */
@ProviderType
public enum WorkbenchJavaEnvironment {
    /**
     * The stored strings, such as amd64 and Mac OS X, are in a different form from the lowercase
     * values getEnvironment switches on, and getEnvironment does not read them.
     */
    WINDOWS_X64("Windows", "amd64"), WINDOWS_X86("Windows", "x86"), MAC_X64("Mac OS X", "x86_64"), LINUX_X64("Linux", "amd64");

    private static final Logger logger = Logger.getLogger(WorkbenchJavaEnvironment.class.getName());

    private final String system;
    private final String architecture;

    WorkbenchJavaEnvironment(final String system, final String architecture) {
        this.system = system;
        this.architecture = architecture;
    }

    /**
     * Checks if provided {@link WorkbenchJavaEnvironment environment} supports provided system and architecture.
     *
     * @param system       - current system.
     * @param architecture - current architecture.
     * @return true if current {@link WorkbenchJavaEnvironment environment} support the provided system and architecture
     */
    public boolean supports(final String system, final String architecture) {
        // Both stored fields must be non-blank and both arguments must equal them exactly, case
        // included; a null or differently cased argument yields false.
        return !StringUtils.isBlank(this.system)
                && !StringUtils.isBlank(this.architecture)
                && Objects.equals(this.system, system)
                && Objects.equals(this.architecture, architecture);
    }

    /**
     * Determines correct Workbench platform based on the current execution environment.
     *
     * @return {@link WorkbenchJavaEnvironment}
     */
    public static WorkbenchJavaEnvironment getEnvironment() {
        final String currentOS = getCurrentOS();
        final String currentArchitecture = getCurrentArchitecture();

        logger.log(Level.INFO, () -> String.format("Current currentOs '%s'", currentOS));
        logger.log(Level.INFO, () -> String.format("Current architecture '%s'", currentArchitecture));

        // Only the literal values x64 and x32 pass; any other value, including null, raises
        // UNSUPPORTED_ARCHITECTURE with the value as argument.
        if (!"x64".equals(currentArchitecture) && !"x32".equals(currentArchitecture)) {
            logger.log(Level.SEVERE, () -> String.format("Workbench launcher does not support provided architecture %s", currentArchitecture));

            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage(String.format("Workbench launcher does not support provided architecture %s", currentArchitecture))
                    .setError(WorkbenchLauncherError.UNSUPPORTED_ARCHITECTURE)
                    .addExceptionArgument(currentArchitecture)
                    .build();
        }

        // Mac and Linux map to their X64 constants whatever the architecture, so x32 on these
        // systems still yields MAC_X64 or LINUX_X64.
        switch (currentOS) {
            case "windows":
                return getWindowsEnvironment(currentArchitecture);
            case "mac":
                return MAC_X64;
            case "linux":
                return LINUX_X64;
            default:
                logger.log(Level.SEVERE, () -> String.format("Workbench launcher does not support provided system %s", currentOS));

                throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                        .setMessage(String.format("Workbench launcher does not support provided system %s", currentOS))
                        .setError(WorkbenchLauncherError.UNSUPPORTED_OPERATION_SYSTEM)
                        .addExceptionArgument(currentOS)
                        .build();
        }
    }

    /**
     * Any exception from the helper is logged with its cause and replaced by a launcher exception
     * carrying UNSUPPORTED_OPERATION_SYSTEM and the argument N/A.
     */
    private static String getCurrentOS() {
        try {
            return OpenJDKPlatform.currentOS();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not determine current os", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not determine current os")
                    .setError(WorkbenchLauncherError.UNSUPPORTED_OPERATION_SYSTEM)
                    .addExceptionArgument("N/A")
                    .build();
        }
    }

    /**
     * Same wrapping as the system lookup, with UNSUPPORTED_ARCHITECTURE.
     */
    private static String getCurrentArchitecture() {
        try {
            return OpenJDKPlatform.currentArchitecture();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not determine current architecture", e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Could not determine current architecture")
                    .setError(WorkbenchLauncherError.UNSUPPORTED_ARCHITECTURE)
                    .addExceptionArgument("N/A")
                    .build();
        }
    }

    /**
     * Called only after the architecture check, so the fallback branch is reached for x32.
     */
    private static WorkbenchJavaEnvironment getWindowsEnvironment(final String currentArchitecture) {
        if ("x64".equals(currentArchitecture)) {
            return WINDOWS_X64;
        }

        return WINDOWS_X86;
    }
}
