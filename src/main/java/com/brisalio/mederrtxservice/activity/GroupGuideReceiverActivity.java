/*
 * Gives callers one static way to open the receiver screen from any activity with an explicit
 * intent.
 */
package com.brisalio.mederrtxservice.activity;

import android.app.Activity;
import android.content.Intent;

import com.brisalio.autour.AutourActivityBase;

public class GroupGuideReceiverActivity extends AutourActivityBase {
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GroupGuideReceiverActivity.class));
    }
}
