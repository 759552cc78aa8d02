/*
 * Opens this activity with a number and a flag stored as intent extras, and the two public keys
 * name them for whoever reads them back.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.autour.AutourActivityBase;

public class EnhancedExperienceGuidedVisitorSetupActivity extends AutourActivityBase {
    /**
     * The reading side must use these same strings, since the extras are looked up by key.
     */
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_FLAG = "flag";

    /**
     * The two values that the caller passes go in the intent as extras.
     */
    public static void start(Activity activity, int number, boolean flag) {
        Intent intent = new Intent(activity, EnhancedExperienceGuidedVisitorSetupActivity.class);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_FLAG, flag);
        activity.startActivity(intent);
    }
}
