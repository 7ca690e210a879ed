package com.obriro.workbench.launcher.app.java;

import aQute.bnd.annotation.ProviderType;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the VM arguments of a configuration into single arguments.
 */
@ProviderType
public class WorkbenchVmArgumentsParser {

    /**
     * @param vmArguments the arguments as one string, may be null
     * @return the single arguments in their order, in a list the caller may add to
     */
    public List<String> mapArgumentsToList(String vmArguments) {
        List<String> arguments = new ArrayList<>();
        // Appends every argument the iterator yields, in order, to a new ArrayList, so the caller
        // owns the returned list and may change it.
        new WorkbenchVmArgumentsIterator(vmArguments).forEachRemaining(arguments::add);
        return arguments;
    }
}
