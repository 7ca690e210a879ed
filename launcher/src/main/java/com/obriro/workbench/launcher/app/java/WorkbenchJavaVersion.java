/*
 * Wraps a non-blank Java version string together with a numeric form, major times 1000 plus minor,
 * computed once in the constructor. compatible parses an expected version into the same numeric
 * form and compares the two numbers. A trailing plus sign makes the expected version a minimum;
 * without it the numbers must be equal. Only the first two dot-separated parts take part, so later
 * parts such as update numbers are ignored.
 */
package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Represents workbench supported java version
 */
@ProviderType
public class WorkbenchJavaVersion {

    private static final Logger logger = Logger.getLogger(WorkbenchJavaVersion.class.getName());

    private final String version;
    /**
     * Example: 1.8.0_202 gives 1000 * 1 + 8 = 1008, 11.0.2 gives 11000, and 11 gives 11000; -1
     * means no part could be parsed.
     */
    private final long numberVersion;

    /**
     * Package-private; a blank string raises INVALID_JAVA_VERSION before any parsing.
     */
    WorkbenchJavaVersion(final String version) {
        validateVersion(version);

        this.version = version;
        this.numberVersion = calculateNumberVersion(version);
    }

    /**
     * Checks if current version matchest with provided version.
     *
     * @param expectedVersion - version with which the current version has to be compatible with.
     * @return true if current {@link WorkbenchJavaVersion version} is compatible with provided {@code expectedVersion}
     */
    public boolean compatible(final String expectedVersion) {
        logger.log(Level.FINEST, () -> String.format("Expected version '%s'", expectedVersion));

        if (StringUtils.isBlank(expectedVersion)) {
            return false;
        }

        // Example: a stored 11.0.2 (11000) is compatible with 1.8+ (1008) but not with 17+
        // (17000).
        if (expectedVersion.endsWith("+")) {
            final String expectedVersionWithoutTrailingPlus = expectedVersion.substring(0, expectedVersion.length() - 1);
            logger.log(Level.FINEST, () -> String.format("Expected version without trailing plus '%s'", expectedVersionWithoutTrailingPlus));

            final long expectedNumberVersion = calculateNumberVersion(expectedVersionWithoutTrailingPlus);

            return this.numberVersion >= expectedNumberVersion;
        }

        // Without a plus the numbers must be equal, so 11 and 11.0.2 are compatible, both being
        // 11000; two unparsable versions are also equal, both being -1.
        final float expectedNumberVersion = calculateNumberVersion(expectedVersion);

        return this.numberVersion == expectedNumberVersion;
    }

    public String getVersion() {
        return version;
    }

    long getNumberVersion() {
        return numberVersion;
    }

    private void validateVersion(final String version) {
        if (StringUtils.isBlank(version)) {
            logger.log(Level.SEVERE, () -> "Provided version is blank");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                    .setMessage("Invalid java version provided")
                    .setError(WorkbenchLauncherError.INVALID_JAVA_VERSION)
                    .build();
        }
    }

    private long calculateNumberVersion(final String version) {
        logger.log(Level.FINEST, () -> String.format("Calculating number version for '%s'", version));

        final int defaultReturnValue = -1;

        if (version.contains(".")) {
            final String[] toParse = version.split("\\.");

            // Trailing empty parts are discarded by split, so 1. yields a single part and falls
            // back to -1.
            if (toParse.length >= 2) {
                final long integerPart = 1000 * NumberUtils.toLong(toParse[0], -1);
                final long significandPart = NumberUtils.toLong(toParse[1], -1);
                final long numberValue = normalizeValue(integerPart, significandPart, defaultReturnValue);

                logger.log(Level.FINEST, () -> String.format("Calculated number version '%d'", numberValue));

                return numberValue;
            } else {
                logger.log(Level.FINEST, () -> String.format("Could not calculate number version. Returning default one '%d'", defaultReturnValue));

                return defaultReturnValue;
            }
        } else {
            final long integerPart = 1000 * NumberUtils.toLong(version, -1);
            final long significandPart = defaultReturnValue;
            final long numberValue = normalizeValue(integerPart, significandPart, defaultReturnValue);

            logger.log(Level.FINEST, () -> String.format("Calculated number version '%d'", numberValue));

            return numberValue;
        }
    }

    /**
     * A part that failed to parse arrives negative: the integer part as -1000 and the minor as -1.
     * If both failed the result is -1; if only the major failed the minor alone is returned, so
     * abc.5 gives 5.
     */
    private long normalizeValue(final long integerPart, final long significandPart, final long defaultReturnValue) {
        if (integerPart < 0 && significandPart < 0) {
            return defaultReturnValue;
        } else if (integerPart < 0) {
            return significandPart;
        } else if (significandPart < 0) {
            return integerPart;
        } else {
            return integerPart + significandPart;
        }
    }
}
