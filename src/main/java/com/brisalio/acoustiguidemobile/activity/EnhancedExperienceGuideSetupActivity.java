/*
 * Gives callers a static start helper that opens this activity from any activity with a plain
 * intent that carries no extras.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.autour.AutourActivityBase;

public class EnhancedExperienceGuideSetupActivity extends AutourActivityBase {
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, EnhancedExperienceGuideSetupActivity.class));
    }
}
