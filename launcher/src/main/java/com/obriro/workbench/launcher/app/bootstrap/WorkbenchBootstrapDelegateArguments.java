/*
 * Turns the key=value strings given to the bootstrap delegate into a map, splitting each at its
 * first '=' and logging and dropping strings that have none. It then rebuilds from that map the
 * argument array for the launched class, leaving out the three keys the delegate consumes itself.
 */
package com.obriro.workbench.launcher.app.bootstrap;

import static com.obriro.workbench.launcher.app.log.LogAnonimizer.anonimizeLogEntry;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.launcher.app.log.LogAnonimizer;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Parses arguments for {@link WorkbenchBootstrapDelegate} class
 */
@ProviderType
class WorkbenchBootstrapDelegateArguments {

    private static final Logger logger = Logger.getLogger(WorkbenchBootstrapDelegateArguments.class.getName());

    static final String BOOTSTRAP_CLASS_ARGUMENT = "bootstrapLaunchClass";
    static final String BASIC_SERVICE_URL_ARGUMENT = "basicServiceUrl";
    @SuppressWarnings("checkstyle:MultipleStringLiterals")
    static final String INITIAL_DOWNLOAD_PROGRESS_ARGUMENT = "initialDownloadProgress";

    /**
     * Keys consumed by the delegate; createArgumentsArray removes them so the launched main never
     * receives them.
     */
    private static final Set<String> LAUNCHER_WORKBENCH_ARGUMENTS = Collections.unmodifiableSet(new HashSet<String>() {{
        add(BOOTSTRAP_CLASS_ARGUMENT);
        add(BASIC_SERVICE_URL_ARGUMENT);
        add(INITIAL_DOWNLOAD_PROGRESS_ARGUMENT);
    }});

    /**
     * Duplicate keys, such as a=1 and a=2, make Collectors.toMap throw IllegalStateException; a
     * null array makes Arrays.stream throw NullPointerException.
     */
    Map<String, String> createArgumentsMap(String... arguments) {
        return Arrays.stream(arguments)
                .map(this::splitToKeyValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));
    }

    /**
     * Declared as Object although the value is a String[], which is empty for a null map. Order
     * follows the map's iteration order, not the original command line; for example {a=1,
     * basicServiceUrl=x} gives [a=1].
     */
    Object createArgumentsArray(Map<String, String> argumentsMap) {
        if (argumentsMap == null) {
            return new String[]{};
        }
        List<String> arguments = argumentsMap.entrySet().stream()
                .filter(entry -> !isSpecialWorkbenchLauncherArgument(entry.getKey()))
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.toList());
        logger.log(Level.FINEST, () -> String.format("Arguments to be passed to bootstrap '%s'", arguments.stream()
                .map(LogAnonimizer::anonimizeLogEntry)
                .collect(Collectors.joining(" "))));
        return arguments.toArray(new String[arguments.size()]);
    }

    /**
     * Splitting at the first '=' means url=p?q=r gives key url and value p?q=r; a trailing '='
     * gives an empty value and a leading one an empty key.
     */
    private Entry<String, String> splitToKeyValue(String argument) {
        int separatorIndex = argument.indexOf("=");
        if (separatorIndex == -1) {
            logger.log(Level.SEVERE, () -> String.format("Invalid argument: '%s'", anonimizeLogEntry(argument)));
            return null;
        }
        String key = argument.substring(0, separatorIndex);
        String value;
        if (separatorIndex + 1 >= argument.length()) {
            value = "";
        } else {
            value = argument.substring(separatorIndex + 1);
        }
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    private boolean isSpecialWorkbenchLauncherArgument(String argument) {
        return LAUNCHER_WORKBENCH_ARGUMENTS.contains(argument);
    }
}
