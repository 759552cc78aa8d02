package com.brisalio.util;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.brisalio.autour.AutourApplication;

public class Debug {
    /**
     * Logs the message when always is true or when the app is debuggable.
     */
    public static void print(String message, boolean always) {
        AutourApplication app = AutourApplication.getInstance();
        if (always || (app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
            Log.d("Debug", message);
        }
    }
}
