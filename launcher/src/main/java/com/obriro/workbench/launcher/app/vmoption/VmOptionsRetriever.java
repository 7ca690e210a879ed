package com.obriro.workbench.launcher.app.vmoption;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.error.WorkbenchLauncherError;
import com.obriro.workbench.launcher.app.error.WorkbenchLauncherException;
import com.obriro.workbench.launcher.app.io.ApplicationDataDirectory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Service responsible for parsing vm options file 'workbenchlauncher.vmoptions' located in Workbench data directory.
 */
@ProviderType
public class VmOptionsRetriever {

    private static final Logger logger = Logger.getLogger(VmOptionsRetriever.class.getName());

    private static final String VM_OPTIONS_FILE = "workbenchlauncher.vmoptions";
    private static final String INCLUDE_OPTION = "-include-options";

    private ApplicationDataDirectory applicationDataDirectory = new ApplicationDataDirectory();

    /**
     * Retrieve vm options from vm options file located in Workbench application data directory.
     *
     * @return all vm options, 'include-options' content and duplicates removed. If vm options file does not exists then empty list.
     */
    public List<String> getVmArguments() {
        // A missing data directory is a hard error. A missing options file is not: it yields an
        // empty list.
        File applicationDataDir = applicationDataDirectory.getApplicationDataDir();
        if (applicationDataDir == null) {
            logger.log(Level.SEVERE, () -> "Could not retrieve current application data directory");
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                                                .setMessage("Could not retrieve current application data directory")
                                                .setError(WorkbenchLauncherError.COULD_NOT_DETERMINE_APPLICATION_DATA_DIRECTORY).build();
        }
        File vmOptionsFile = getVmOptionsFile(applicationDataDir);
        // The set drops duplicate lines and keeps the file order, which the JVM honours.
        Set<String> allVmOptions = readArgumentsFromVmOptions(vmOptionsFile);
        logger.log(Level.INFO, () -> String.format("Retrieved all vm options '%s'", allVmOptions.stream().collect(Collectors.joining(" "))));
        // Any option starting with -include-options is dropped, including longer names that share
        // this prefix. The referenced file is never read.
        List<String> vmOptions = allVmOptions.stream()
                                             .filter(option -> !isIncludeOptionFile(option))
                                             .distinct()
                                             .collect(Collectors.toList());
        logger.log(Level.INFO, () -> String.format("Vm options '%s'", vmOptions.stream().collect(Collectors.joining(" "))));
        return vmOptions;
    }

    /**
     * Generate object that represents Workbench vm option file from parent directory {@code applicationDataDir}.
     *
     * @param applicationDataDir Application data directory.
     * @return Vm options file.
     */
    File getVmOptionsFile(File applicationDataDir) {
        // This only builds the path. Existence and read access are checked later by
        // readArgumentsFromVmOptions.
        return new File(applicationDataDir, VM_OPTIONS_FILE);
    }

    /**
     * Retrieve vm options from vm options file defined in {@code vmOptions}.
     * Vm options file needs to opened for reading otherwise no vm options will
     * be read.
     *
     * @param vmOptions The vm options file.
     * @return Vm arguments. Empty set if vm options file could not be opened for reading
     */
    private Set<String> readArgumentsFromVmOptions(File vmOptions) {
        // A missing or unreadable file is not an error and gives an empty set. Only a failure
        // while reading throws.
        if (!validVmOptionsFile(vmOptions)) {
            return Collections.emptySet();
        }
        logger.log(Level.INFO, () -> String.format("Received vm options from file '%s'", vmOptions.getAbsolutePath()));
        try {
            // Bytes that are not valid UTF-8 make readAllLines fail with an IOException, which is
            // reported below as COULD_NOT_READ_VM_OPTIONS.
            List<String> lines = Files.readAllLines(vmOptions.toPath(), Charset.forName("UTF-8"));
            // Per line: drop blanks, strip comments, keep only arguments starting with '-'.
            // nonNull must come before trim because removedIrrelevantData returns null for
            // rejected lines. Example: '  -Xmx2g  # heap' gives '-Xmx2g', while 'Xmx2g' and '#
            // -Xmx2g' give nothing.
            return lines.stream()
                        .filter(line -> !StringUtils.isBlank(line))
                        .map(this::removedIrrelevantData)
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(line -> !StringUtils.isBlank(line))
                        .collect(Collectors.toCollection(LinkedHashSet::new));
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("Could not read vm options file '%s'", vmOptions.getAbsolutePath()), e);
            throw new WorkbenchLauncherException.WorkbenchExceptionBuilder()
                                                .setMessage(String.format("Could not read vm options file '%s'", vmOptions.getAbsolutePath()))
                                                .setError(WorkbenchLauncherError.COULD_NOT_READ_VM_OPTIONS)
                                                .addExceptionArgument(vmOptions.getAbsolutePath())
                                                .build();
        }
    }

    /**
     * Perform basic checks on provided {@code vmOptions}. If vm option file exists and has read access then true is returned 
     * otherwise false.
     *
     * @param vmOptions The vm options.
     * @return Result of basic checks on provided vm options file.
     */
    private boolean validVmOptionsFile(File vmOptions) {
        if (vmOptions == null) {
            logger.log(Level.SEVERE, () -> "Provided vm options file is null");
            return false;
        }
        if (!vmOptions.exists()) {
            logger.log(Level.SEVERE, () -> String.format("Provided vm options file does not exist '%s'", vmOptions.getAbsolutePath()));
            return false;
        }
        if (!vmOptions.canRead()) {
            logger.log(Level.SEVERE, () -> String.format("Current process does not have access to read vm options file '%s'", vmOptions.getAbsolutePath()));
            return false;
        }
        return true;
    }


    /**
     * Removed comments, leading and trailing white spaces. If line is valid vm argument then it is returned else null.
     *
     * If line contains '#' in the beginning then all remaining characters are treat as comments.
     *
     * @param lineConfiguration Single line from vm options file.
     * @return Valid vm argument found in {@code lineConfiguration}. Null if {@code lineConfiguration} does not contain any valid
     * vm argument.
     */
    private String removedIrrelevantData(String lineConfiguration) {
        logger.log(Level.FINEST, () -> String.format("Removing irrelevant data from '%s'", lineConfiguration));

        String editedLineConfiguration = lineConfiguration.trim();
        // A '#' as the first non-space character discards the whole line.
        if (isComment(editedLineConfiguration)) {
            logger.log(Level.FINEST, () -> "Provided line is a comment. It will be skipped");
            return null;
        }

        // Index 0 cannot occur here because of the comment check above, and -1 means there is no
        // '#'. Any later '#' cuts off the rest, even inside a value: '-Dk=a#b' becomes '-Dk=a'.
        int commentIndex = editedLineConfiguration.indexOf("#");
        if (commentIndex > 0) {
            logger.log(Level.FINEST, () -> "Provided line configuration contains comment at the end. Algorithm will remove it.");
            editedLineConfiguration = editedLineConfiguration.substring(0, commentIndex);
        }
        // Removes the spaces that stood before a trailing comment.
        editedLineConfiguration = editedLineConfiguration.trim();

        // Only text starting with '-' counts as an option. Anything else on the line is silently
        // dropped.
        if (isValidVmArgument(editedLineConfiguration)) {
            logger.log(Level.FINEST, () -> "Provided line is a valid vm argument");
            return editedLineConfiguration;
        } else {
            logger.log(Level.FINEST, () -> "Provided line is an invalid vm argument");
            return null;
        }
    }

    /**
     * Simple check to see if line is a comment.
     *
     * @param line Line to check.
     * @return True is a comment otherwise false.
     */
    private boolean isComment(String line) {
        return line != null && line.startsWith("#");
    }

    /**
     * Simple check to determine whether provided line is a valid vm argument.
     *
     * @param line Line to check.
     * @return True if line is a valid vm argument.
     */
    private boolean isValidVmArgument(String line) {
        return line != null && line.startsWith("-");
    }

    /**
     * Simple check to determine whether vm argument is {@code INCLUDE_OPTION}.
     *
     * @param vmArgument Vm argument.
     * @return True if vm argument is {@code INCLUDE_OPTION}.
     */
    private boolean isIncludeOptionFile(String vmArgument) {
        // This is a prefix match, so whatever follows -include-options on the line does not change
        // the result.
        return vmArgument != null && vmArgument.startsWith(INCLUDE_OPTION);
    }
}
