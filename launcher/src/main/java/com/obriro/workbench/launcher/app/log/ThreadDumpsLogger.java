/*
 * Logs a snapshot of every live JVM thread at FINEST level, using the platform ThreadMXBean;
 * nothing is collected when FINEST is off.
 */
package com.obriro.workbench.launcher.app.log;

import aQute.bnd.annotation.ProviderType;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

@ProviderType
public class ThreadDumpsLogger {

    private static final Logger logger = Logger.getLogger(ThreadDumpsLogger.class.getName());

    public void dump() {

        if (!logger.isLoggable(Level.FINEST)) {
            return;
        }
        
        logger.log(Level.FINEST, () -> "Dumping threads");
        getThreads().forEach(thread -> logger.log(Level.FINEST, thread::toString));
        logger.log(Level.FINEST, () -> "Finished dump operation");
    }

    /**
     * Package-private and non-final, so a subclass in this package can supply a different bean.
     */
    ThreadMXBean getThreadBean() {
        return ManagementFactory.getThreadMXBean();
    }

    private Stream<ThreadInfo> getThreads() {
        try {
            // The false flags leave out locked monitors and ownable synchronizers.
            // ThreadInfo.toString prints only the first frames of each stack.
            final ThreadInfo[] threads = getThreadBean().dumpAllThreads(false, false);
            if (threads != null) {
                return Arrays.stream(threads);
            }
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Could not dump threads due to exception", e);
        }
        return Stream.empty();
    }
}
