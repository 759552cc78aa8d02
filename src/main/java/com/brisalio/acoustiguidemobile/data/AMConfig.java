/*
 * Reads the app's feature switches and admin passcode from resources through the application
 * instance each time they are asked for. Two of the readers are static, and the instance reader
 * goes through CONFIG.
 */
package com.brisalio.acoustiguidemobile.data;

import android.text.TextUtils;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AutourApplication;

/**
 * The app's settings, from res/values/config.xml.
 */
public class AMConfig {
    /**
     * Shared instance, which AutourActivityBase.getConfig returns.
     */
    public static final AMConfig CONFIG = new AMConfig();

    public boolean orpheoTouchCompatibility() {
        return AutourApplication.getInstance().getResources().getBoolean(R.bool.orpheo_touch_compatibility);
    }

    public static boolean adminOptionsLinkAntiTheftAndSingleAppModeToggles() {
        return AutourApplication.getInstance().getResources().getBoolean(R.bool.admin_options_link_anti_theft_and_single_app_mode_toggles);
    }

    /**
     * @return The admin passcode, or null when none is set.
     */
    public static String adminOptionsPasscode() {
        String passcode = AutourApplication.getInstance().getString(R.string.admin_options_passcode);
        // An empty resource string counts as no passcode, so callers only need to test for null.
        return TextUtils.isEmpty(passcode) ? null : passcode;
    }
}
