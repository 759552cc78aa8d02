/*
 * Wraps the device policy and activity managers for device-owner checks and single app (lock task)
 * mode. enableSingleAppMode and disableSingleAppMode act on the activity that AutourActivityBase
 * holds as the one in front, so they only have an effect while one of the app's activities is
 * resumed. Before locking, the package is put on the lock task list under this receiver's
 * component.
 */
package com.brisalio.acoustiguidemobile.receivers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.brisalio.autour.AutourActivityBase;

/**
 * The app's device admin: device ownership and single app (lock task) mode.
 */
public class AdminReceiver extends DeviceAdminReceiver {
    private static DevicePolicyManager policyManager(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isDeviceOwner(Context context) {
        return policyManager(context).isDeviceOwnerApp(context.getPackageName());
    }

    public static void clearDeviceOwner(Context context) {
        policyManager(context).clearDeviceOwnerApp(context.getPackageName());
    }

    public static boolean isSingleAppModeEnabled(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Any state other than none, whether pinned or fully locked, counts as single app mode.
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Lets this package lock the screen, then locks the activity in front.
     *
     * @return false when no activity is in front.
     */
    public static boolean enableSingleAppMode() {
        // The mode needs an activity to lock, so it fails when the app has nothing in front.
        Activity activity = AutourActivityBase.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        // Putting this package on the list under the admin component lets startLockTask lock fully
        // instead of asking the user to pin. Only a device or profile owner may make this call.
        policyManager(activity).setLockTaskPackages(new ComponentName(activity, AdminReceiver.class), new String[] {activity.getPackageName()});
        activity.startLockTask();
        return true;
    }

    public static void disableSingleAppMode(Context context) {
        Activity activity = AutourActivityBase.getCurrentActivity();
        // When no activity is in front there is nothing to stop, and the call returns without
        // doing anything.
        if (activity != null) {
            activity.stopLockTask();
        }
    }
}
