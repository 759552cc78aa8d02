/*
 * Keeps the anti-theft state for the whole process as one started flag behind a shared instance.
 * canRun reads from a boolean resource whether the feature is available, and restart and stop
 * change the flag.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AutourApplication;

public class AntiTheftManager {
    /**
     * Built when the class loads, and get always returns this one instance.
     */
    private static final AntiTheftManager instance = new AntiTheftManager();
    private boolean started;

    public static boolean canRun() {
        return AutourApplication.getInstance().getResources().getBoolean(R.bool.anti_theft_available);
    }

    public static AntiTheftManager get() {
        return instance;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Stops anti-theft when it is started, starts it, then runs onStarted when it is not null.
     */
    public void restart(Runnable onStarted) {
        if (started) {
            stop();
        }
        // The flag is set before onStarted runs, so the callback already sees isStarted as true.
        started = true;
        if (onStarted != null) {
            onStarted.run();
        }
    }

    public void stop() {
        started = false;
    }
}
