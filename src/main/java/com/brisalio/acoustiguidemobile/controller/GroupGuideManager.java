/*
 * Reads from a boolean resource whether the group guide feature is available in this build, and
 * keeps no state.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AutourApplication;

public class GroupGuideManager {
    public static boolean canRun() {
        return AutourApplication.getInstance().getResources().getBoolean(R.bool.group_guide_available);
    }
}
