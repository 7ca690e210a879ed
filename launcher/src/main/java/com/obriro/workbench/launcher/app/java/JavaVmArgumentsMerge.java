/*
 * Merges two lists of JVM arguments into a new list. The base list is copied as is, then arguments
 * from the second list are appended unless they repeat a heap or stack size flag already present
 * in the base, and blank entries are dropped last. Size flags are found by prefix against a fixed
 * set, and the base list's flags are collected once before the additions are filtered against
 * them.
 */
package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class used for merging vm arguments.
 * This class parses and merges all vm arguments.
 *
 */
@ProviderType
public class JavaVmArgumentsMerge {

    private static final Logger logger = Logger.getLogger(JavaVmArgumentsMerge.class.getName());

    /**
     * vm arguments which do not allow for duplicates
     */
    private static final Set<String> NON_DUPLICATE_COMMANDS = new HashSet<String>() {{
        // Keys are matched as prefixes, so -Xmx512m and -Xmx1g share the key -Xmx; the three
        // prefixes cannot overlap, so at most one matches any argument.
        add("-Xmx");
        add("-Xms");
        add("-Xss");
    }};

    /**
     * Merges the provided vm arguments. Requirements: <br><br>
     * - Vm arguments which does not allow for duplicates has to be handled.<br>
     * - Vm arguments has to appear in proper order.<br>
     * - Blank vm arguments are dropped.<br>
     *
     * @param vmArgumentsToMergeTo - vm arguments list which will the other one will be merged to.
     * @param vmArgumentsToAdd     - new vm arguments to merge.
     * @return the merged vm arguments list.
     */
    public List<String> mergeVmArguments(final List<String> vmArgumentsToMergeTo, final List<String> vmArgumentsToAdd) {
        logger.log(Level.INFO, () -> "Merging vm arguments");
        // A new list is returned even when both inputs are null, in which case it is empty.
        final List<String> vmArguments = new ArrayList<>();

        if (vmArgumentsToMergeTo != null) {
            logger.log(Level.INFO, () -> "Adding vm arguments to merge to");
            vmArguments.addAll(vmArgumentsToMergeTo);
        }

        // Keys come only from the base list, so two size flags that both appear in the added list,
        // such as -Xss1m and -Xss2m, are both kept.
        final Set<String> nonDuplicateVmArgumentKeys = getNonDuplicateVmArgumentsKeys(vmArgumentsToMergeTo);

        if (vmArgumentsToAdd != null) {
            logger.log(Level.INFO, () -> "Adding new vm arguments");
            final List<String> nonDuplicateVmArgumentsToAdd = getNonDuplicateVmArguments(vmArgumentsToAdd, nonDuplicateVmArgumentKeys);

            vmArguments.addAll(nonDuplicateVmArgumentsToAdd);
        }

        // Example: base [-Xmx512m, -Dfoo=1] and added [-Xmx1g, -Xss2m, blank] give keys {-Xmx};
        // -Xmx1g is dropped, -Xss2m and the blank pass the duplicate filter, and this filter
        // removes the blank, leaving [-Xmx512m, -Dfoo=1, -Xss2m]. Blanks in the base list are
        // removed here too.
        return vmArguments.stream()
                .filter(argument -> !StringUtils.isBlank(argument))
                .collect(Collectors.toList());
    }

    private List<String> getNonDuplicateVmArguments(final List<String> vmArgumentsToAdd, final Set<String> nonDuplicateVmArgumentKeys) {
        final List<String> nonDuplicateVmArgumentsToAdd = vmArgumentsToAdd.stream()
                .filter(vmArgument -> !isDuplicate(vmArgument, nonDuplicateVmArgumentKeys))
                .collect(Collectors.toList());

        logger.log(Level.INFO, () -> String.format("Found non duplicate vm arguments '%s'",
                nonDuplicateVmArgumentsToAdd.stream()
                .map(LogAnonimizer::anonimizeLogEntry)
                .collect(Collectors.joining("|"))));

        return nonDuplicateVmArgumentsToAdd;
    }

    private Set<String> getNonDuplicateVmArgumentsKeys(final List<String> vmArguments) {
        if (vmArguments == null) {
            return Collections.emptySet();
        }

        final Set<String> nonDuplicateVmArgumentKeys = vmArguments.stream()
                .peek(vmArgument -> logger.log(Level.FINEST, () -> String.format("Checking if vm argument allows for duplicates '%s'", LogAnonimizer.anonimizeLogEntry(vmArgument))))
                .map(this::retrieveNonDuplicateVmArgumentKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        logger.log(Level.INFO, () -> String.format("Defined non duplicate vm arguments '%s'", nonDuplicateVmArgumentKeys.stream().collect(Collectors.joining("|"))));

        return nonDuplicateVmArgumentKeys;
    }

    /**
     * Returns the matching prefix from the fixed set, or null for blank input or an argument with
     * no size-flag prefix; null means the argument may repeat.
     */
    private String retrieveNonDuplicateVmArgumentKey(final String vmArgument) {
        if (StringUtils.isBlank(vmArgument)) {
            return null;
        }

        return NON_DUPLICATE_COMMANDS.stream()
                .filter(vmArgument::startsWith)
                .findFirst()
                .orElse(null);
    }

    private boolean isDuplicate(final String vmArgument, final Set<String> nonDuplicateVmArgumentKeys) {
        final String vmArgumentKey = retrieveNonDuplicateVmArgumentKey(vmArgument);

        // An argument counts as a duplicate only when it has a key and that key was found in the
        // base list; the comparison is exact and case-sensitive.
        final boolean isDuplicate = vmArgumentKey != null && nonDuplicateVmArgumentKeys.stream()
                .anyMatch(vmArgumentKey::equals);

        logger.log(Level.FINEST, () -> String.format("Checking if vm arguments '%s' is duplicate ['%b']", LogAnonimizer.anonimizeLogEntry(vmArgument), isDuplicate));

        return isDuplicate;
    }
}
