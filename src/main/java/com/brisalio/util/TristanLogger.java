package com.brisalio.util;

import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * The app's logger: each line goes to android.util.Log and to every sink that is still enabled.
 */
public class TristanLogger {
    private static final String TAG = "Tristan";

    public enum Target { Mixpanel }

    private static final Set<Target> enabledSinks = EnumSet.allOf(Target.class);

    public static void log(String message) {
        Log.i(TAG, message);
        send(message);
    }

    public static void error(Throwable e) {
        error(e, String.valueOf(e));
    }

    public static void error(Throwable e, String message) {
        Log.e(TAG, message, e);
        send("error: " + message);
    }

    private static synchronized void send(String message) {
        if (enabledSinks.contains(Target.Mixpanel)) {
            MixpanelSink.track(message);
        }
    }

    /**
     * @return true when the sink was enabled and is now off for the rest of this launch.
     */
    public static synchronized boolean disableSink(Target target) {
        return enabledSinks.remove(target);
    }
}
