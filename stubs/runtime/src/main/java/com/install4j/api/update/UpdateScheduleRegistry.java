/*
 * Stand-in for the install4j launcher runtime (not served by any registry): only the members the
 * workbench launcher calls.
 */
package com.install4j.api.update;

/**
 * Keeps the update schedule, in memory for this stand-in.
 */
public final class UpdateScheduleRegistry {

    private static UpdateSchedule updateSchedule;

    private UpdateScheduleRegistry() {
    }

    /**
     * @return the schedule set last, or null
     */
    public static synchronized UpdateSchedule getUpdateSchedule() {
        return updateSchedule;
    }

    /**
     * @param schedule the new schedule
     */
    public static synchronized void setUpdateSchedule(UpdateSchedule schedule) {
        updateSchedule = schedule;
    }

    /**
     * Tells whether an update check is due now; the schedule is left as it is.
     *
     * @return true while the schedule is {@link UpdateSchedule#ON_EVERY_START}
     */
    public static synchronized boolean checkAndReset() {
        return updateSchedule == UpdateSchedule.ON_EVERY_START;
    }
}
