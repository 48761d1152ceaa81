package com.garvovia.shared.utilities;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /**
     * Sleeps, returning early if interrupted. The interrupt is swallowed and not restored, so
     * the caller's following file work is not aborted by it.
     */
    public static void safeThreadSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // ignored on purpose
        }
    }
}
