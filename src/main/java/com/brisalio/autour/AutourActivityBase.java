package com.brisalio.autour;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.data.AMConfig;

/**
 * The base of the app's activities. It keeps the activity that is in front, for the code that
 * has no context of its own.
 */
public class AutourActivityBase extends Activity {
    private static Activity currentActivity;

    public static AMConfig getConfig() {
        return AMConfig.CONFIG;
    }

    /**
     * @return The activity that is in front, or null when none is.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onPause() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onPause();
    }
}
