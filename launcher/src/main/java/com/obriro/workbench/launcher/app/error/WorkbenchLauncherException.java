package com.obriro.workbench.launcher.app.error;

import aQute.bnd.annotation.ProviderType;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime exception of the workbench launcher, created through {@link WorkbenchExceptionBuilder} so that the
 * message, error, arguments, cause and logs location flag can be given as needed and in any order.
 */
@ProviderType
public class WorkbenchLauncherException extends RuntimeException {
    private final WorkbenchLauncherError launcherError;
    private final List<String> exceptionArguments;
    private final boolean includeLogsLocation;

    /**
     * The argument list is stored as given, not copied. It is the same list the builder keeps
     * adding to.
     */
    private WorkbenchLauncherException(String message, WorkbenchLauncherError launcherError, List<String> exceptionArguments, Throwable cause,
                                       boolean includeLogsLocation) {
        super(message, cause);
        this.launcherError = launcherError;
        this.exceptionArguments = exceptionArguments;
        this.includeLogsLocation = includeLogsLocation;
    }

    public WorkbenchLauncherError getLauncherError() {
        return launcherError;
    }

    /**
     * This is the live list passed in at build time. Adding arguments on the same builder after
     * build() also changes what this exception returns.
     */
    public List<String> getExceptionArguments() {
        return exceptionArguments;
    }

    /**
     * When true, the logs location is meant to be shown along with the error. It is true unless
     * the builder disabled it.
     */
    public boolean includeLogsLocation() {
        return includeLogsLocation;
    }

    @ProviderType
    public static class WorkbenchExceptionBuilder {
        private String message;
        private WorkbenchLauncherError launcherError;
        private List<String> exceptionArguments;
        private Throwable cause;
        private boolean includeLogsLocation;

        public WorkbenchExceptionBuilder() {
            reset();
        }

        /**
         * Exception message used when the exception should be logged.
         *
         * @param message exception message
         * @return builder
         */
        public WorkbenchExceptionBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * WorkbenchLauncherError used when the error should be displayed
         *
         * @param launcherError the error to display
         * @return builder
         */
        public WorkbenchExceptionBuilder setError(WorkbenchLauncherError launcherError) {
            this.launcherError = launcherError;
            return this;
        }

        /**
         * Add an exception argument
         *
         * @param exceptionArgument the argument to add
         * @return builder
         */
        public WorkbenchExceptionBuilder addExceptionArgument(String exceptionArgument) {
            // Arguments keep their insertion order, which is the order in which they are passed to
            // the localized details message. Duplicates and nulls are kept.
            exceptionArguments.add(exceptionArgument);
            return this;
        }

        /**
         * Link cause exception
         *
         * @param cause the initiating cause
         * @return builder
         */
        public WorkbenchExceptionBuilder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Sets include logs location to false, location is included by default
         *
         * @return builder
         */
        public WorkbenchExceptionBuilder disableLogsLocationInclusion() {
            // There is no way to turn inclusion back on other than using a new builder.
            this.includeLogsLocation = false;
            return this;
        }

        /**
         * Build the exception from the collected values.
         *
         * @return the built exception
         */
        public WorkbenchLauncherException build() {
            // The launcher error may still be null here. The error window substitutes UNKNOWN when
            // it is shown.
            return new WorkbenchLauncherException(message, launcherError, exceptionArguments, cause, includeLogsLocation);
        }

        /**
         * This sets the defaults. Note that includeLogsLocation starts as true, and the argument
         * list starts as a fresh empty list.
         */
        private void reset() {
            message = null;
            launcherError = null;
            exceptionArguments = new ArrayList<>();
            cause = null;
            includeLogsLocation = true;
        }
    }
}
