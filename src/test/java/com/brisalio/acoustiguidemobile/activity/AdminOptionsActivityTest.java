/*
 * Drives the admin options screen in Robolectric the way a user reaches it: the launcher's first
 * menu item opens a passcode dialog, and the right passcode starts AdminOptionsActivity. Each test
 * builds the screen from that started intent, taps its switches and buttons, and checks lock-task
 * state, anti-theft, toasts, started activities and cleared data. Device ownership is granted
 * through the shadow DevicePolicyManager. Anti-theft, the logger's sinks and the Datastore are
 * static state that outlives one test, so tearDown restores them after each test.
 */
package com.brisalio.acoustiguidemobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.mederrtxservice.activity.GroupGuideReceiverActivity;
import com.brisalio.mederrtxservice.activity.GroupGuideTransmitterActivity;
import com.brisalio.util.MixpanelSink;
import com.brisalio.util.TristanLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdminOptionsActivityTest {
    /**
     * In the OrpheoBuild test this is an OrpheoBuild instance, so its resource overrides apply to
     * the screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by tapAdminOptions; enterPasscode reads the intent started from it.
     */
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Stops anti-theft that a test may have started, so the next test begins with it off.
        AntiTheftManager.get().stop();
        // disableSink removes Mixpanel from a private static set, and nothing public adds it back,
        // so reflection re-adds it. Without this, disableAnalyticsStopsTheMixpanelSink's first
        // check would fail in any test run after it.
        Field sinks = TristanLogger.class.getDeclaredField("enabledSinks");
        sinks.setAccessible(true);
        ((Set<TristanLogger.Target>) sinks.get(null)).add(TristanLogger.Target.Mixpanel);
        // Datastore is reached statically, so it is stopped to keep one test's store out of the
        // next.
        Datastore.stop();
    }

    /** Starts the launcher and taps its menu item; returns the passcode dialog. */
    private AlertDialog tapAdminOptions() {
        // setup runs the activity through create, start and resume, so the options menu exists
        // when read below.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = shadowOf(main).getOptionsMenu();
        // Item 0 is taken to be the admin options entry; passcodeDialogOpensAdminOptions checks
        // the title of the dialog it opens.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // The passcode dialog is the latest AlertDialog shown; its view is the EditText that
        // AGDialogController sets on prompts.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Enters the passcode in the launcher's dialog; returns the intent it started. */
    private Intent enterPasscode(String digits) {
        AlertDialog dialog = tapAdminOptions();
        ((EditText) shadowOf(dialog).getView()).setText(digits);
        // Clicking Proceed closes the dialog, and the dismiss callback runs through the main
        // looper; idling runs it before the started intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was started, which wrongOrEmptyPasscodeOpensNothing relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<AdminOptionsActivity> open() {
        // Every test opens the screen from the intent the passcode really produced, as a user
        // would reach it.
        return Robolectric.buildActivity(AdminOptionsActivity.class, enterPasscode("1234")).setup();
    }

    private void becomeDeviceOwner() {
        // Makes the shadow policy manager report AdminReceiver as device owner, which the screen
        // needs before it will lock the task.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, AdminReceiver.class));
    }

    private int lockTaskState() {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    private static String started(AdminOptionsActivity activity) {
        // getNextStartedActivity consumes the intent, so two calls in a row read two different
        // starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void passcodeDialogOpensAdminOptions() {
        AlertDialog dialog = tapAdminOptions();
        // Title, hint and button text are the prompt's title, hintLabel and doneLabel as
        // AGDialogController shows them.
        assertEquals("Admin options", shadowOf(dialog).getTitle());
        assertEquals("Passcode", ((EditText) shadowOf(dialog).getView()).getHint().toString());
        assertEquals("Proceed", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // This opens a second dialog: enterPasscode taps the menu on a new launcher rather than
        // reusing the dialog above.
        Intent intent = enterPasscode("1234");
        assertEquals(AdminOptionsActivity.class.getName(), intent.getComponent().getClassName());
        // Building the screen shows that the passcode leads to a working screen, not just a
        // started intent.
        AdminOptionsActivity activity = Robolectric.buildActivity(AdminOptionsActivity.class, intent).setup().get();
        assertEquals("Admin options", ((TextView) activity.findViewById(R.id.admin_options_heading)).getText().toString());
    }

    @Test
    public void wrongOrEmptyPasscodeOpensNothing() {
        // A wrong passcode starts nothing and says so in a toast.
        assertNull(enterPasscode("999"));
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());

        // Reset, so the next check sees only toasts caused by the empty entry.
        ShadowToast.reset();
        // An empty entry is not treated as a wrong passcode: nothing starts and no toast appears.
        assertNull(enterPasscode(""));
        assertNull(ShadowToast.getLatestToast());
    }

    /** The app as built with orpheo compatibility on and anti-theft unavailable. */
    public static class OrpheoBuild extends AutourApplication {
        /**
         * Each call wraps the real resources, so only the two flags below read inverted.
         */
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // The new Resources uses the same assets, metrics and configuration, so it behaves
            // like the original except for getBoolean.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // For the two flags, flip is true and true != value inverts them, so a flag
                    // set to false reads true. Every other id has flip false, and false != value
                    // returns the value unchanged.
                    boolean flip = id == R.bool.orpheo_touch_compatibility || id == R.bool.anti_theft_available;
                    return flip != super.getBoolean(id);
                }
            };
        }
    }

    @Test
    @Config(application = OrpheoBuild.class)
    public void orpheoModeRevertsSingleAppModeAndAntiTheftMayBeUnavailable() {
        // Ownership is granted so that the refusal below comes from orpheo mode, not from missing
        // ownership.
        becomeDeviceOwner();
        AdminOptionsActivity activity = open().get();
        Switch singleAppMode = activity.findViewById(R.id.admin_options_single_app_mode);
        singleAppMode.performClick();
        assertEquals("The app is built in Orpheo compatibility mode", ShadowToast.getTextOfLatestToast());
        // The tap checks the switch, the screen sets it back off, and no lock task starts.
        assertFalse(singleAppMode.isChecked());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        // The device-owner removal text is replaced with the same orpheo message.
        assertEquals("The app is built in Orpheo compatibility mode",
                ((TextView) activity.findViewById(R.id.admin_options_clear_device_owner_text)).getText().toString());

        Switch antiTheft = activity.findViewById(R.id.admin_options_anti_theft);
        assertEquals("Anti-theft is not available", antiTheft.getText().toString());
        // With anti-theft unavailable, a tap leaves the manager stopped.
        antiTheft.performClick();
        assertFalse(AntiTheftManager.get().isStarted());
    }

    @Test
    public void backImageFinishesTheScreen() {
        AdminOptionsActivity activity = open().get();
        // The back image finishes the screen; isFinishing shows that finish was called.
        activity.findViewById(R.id.admin_options_heading_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleAppModeSwitchLocksTheDeviceOwnerAndDrivesAntiTheft() {
        becomeDeviceOwner();
        AdminOptionsActivity activity = open().get();
        Switch singleAppMode = activity.findViewById(R.id.admin_options_single_app_mode);
        // As owner, one tap locks the task and also starts anti-theft, whose switch turns on to
        // match.
        singleAppMode.performClick();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
        assertTrue(AntiTheftManager.get().isStarted());
        assertTrue(((Switch) activity.findViewById(R.id.admin_options_anti_theft)).isChecked());

        // A second tap unlocks and stops anti-theft as well, so the two stay in step.
        singleAppMode.performClick();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertFalse(AntiTheftManager.get().isStarted());
    }

    @Test
    public void singleAppModeSwitchTurnsBackOffWhenNotOwnerOrOnError() {
        AdminOptionsActivity activity = open().get();
        Switch singleAppMode = activity.findViewById(R.id.admin_options_single_app_mode);
        // Without ownership the tap is refused with a toast and the switch goes back off.
        singleAppMode.performClick();
        assertEquals("The app is not device owner", ShadowToast.getTextOfLatestToast());
        assertFalse(singleAppMode.isChecked());
        assertFalse(AntiTheftManager.get().isStarted());

        // With no activity in front, single app mode can't be enabled.
        becomeDeviceOwner();
        ActivityController<AdminOptionsActivity> controller = open();
        // Pausing takes the screen out of the front while it stays alive for the changes below.
        controller.pause();
        singleAppMode = controller.get().findViewById(R.id.admin_options_single_app_mode);
        // setChecked rather than a click: the toast that follows shows the screen reacts to
        // checked changes, not only to clicks.
        singleAppMode.setChecked(true);
        assertEquals("Could not read or change the device owner state", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertFalse(singleAppMode.isChecked());
        Switch antiTheft = controller.get().findViewById(R.id.admin_options_anti_theft);
        assertFalse(antiTheft.isChecked());
        assertFalse(AntiTheftManager.get().isStarted());
        // Anti-theft can still start on its own while single app mode stays off.
        antiTheft.setChecked(true);
        assertFalse(singleAppMode.isChecked());
        assertTrue(antiTheft.isChecked() && AntiTheftManager.get().isStarted());
    }

    @Test
    public void antiTheftSwitchStartsAndStopsAntiTheftAndDrivesSingleAppMode() {
        becomeDeviceOwner();
        AdminOptionsActivity activity = open().get();
        Switch antiTheft = activity.findViewById(R.id.admin_options_anti_theft);
        assertEquals("Anti-theft", antiTheft.getText().toString());
        // The link works in the other direction too: starting anti-theft also locks the task.
        antiTheft.performClick();
        assertTrue(AntiTheftManager.get().isStarted());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());

        // Stopping anti-theft unlocks the task again.
        antiTheft.performClick();
        assertFalse(AntiTheftManager.get().isStarted());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
    }

    @Test
    public void removeDeviceOwnerClearsOwnership() {
        becomeDeviceOwner();
        AdminOptionsActivity activity = open().get();
        TextView text = activity.findViewById(R.id.admin_options_clear_device_owner_text);
        assertEquals("Remove the app as device owner", text.getText().toString());
        // Removal clears ownership, shows a toast and relabels the text, which is dimmed to 0.3
        // alpha like the other disabled controls here.
        activity.findViewById(R.id.admin_options_clear_device_owner_button).performClick();
        assertFalse(AdminReceiver.isDeviceOwner(activity));
        assertEquals("The app is no longer device owner", ShadowToast.getTextOfLatestToast());
        assertEquals("The app is no longer device owner", text.getText().toString());
        assertEquals(0.3f, text.getAlpha(), 0.001f);
    }

    @Test
    public void removeDeviceOwnerIsRefusedWhenNotOwnerOrLocked() {
        // Without ownership the removal text explains why and is dimmed from the start.
        TextView text = open().get().findViewById(R.id.admin_options_clear_device_owner_text);
        assertEquals("The app is not device owner", text.getText().toString());
        assertEquals(0.3f, text.getAlpha(), 0.001f);

        becomeDeviceOwner();
        AdminOptionsActivity activity = open().get();
        // Single app mode is turned on first (ownership was granted just above), so removal is
        // refused and ownership stays.
        activity.findViewById(R.id.admin_options_single_app_mode).performClick();
        activity.findViewById(R.id.admin_options_clear_device_owner_button).performClick();
        assertEquals("Disable Single App Mode first.", ShadowToast.getTextOfLatestToast());
        assertTrue(AdminReceiver.isDeviceOwner(activity));
    }

    @Test
    public void groupGuideButtonsOpenTransmitterAndReceiver() {
        AdminOptionsActivity activity = open().get();
        // started consumes each intent, so the second assertion sees only the receiver start.
        activity.findViewById(R.id.admin_options_group_guide_setup_transmitter_button).performClick();
        assertEquals(GroupGuideTransmitterActivity.class.getName(), started(activity));
        activity.findViewById(R.id.admin_options_group_guide_setup_receiver_button).performClick();
        assertEquals(GroupGuideReceiverActivity.class.getName(), started(activity));
    }

    @Test
    public void enhancedExperienceButtonsOpenTheirSetup() {
        AdminOptionsActivity activity = open().get();
        activity.findViewById(R.id.admin_options_ee_setup_guide_button).performClick();
        assertEquals(EnhancedExperienceGuideSetupActivity.class.getName(), started(activity));
        activity.findViewById(R.id.admin_options_ee_setup_guided_visitor_button).performClick();
        // The guided visitor intent carries extras: number 1 and flag false. The defaults passed,
        // 0 and true, make a missing extra fail each check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnhancedExperienceGuidedVisitorSetupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(EnhancedExperienceGuidedVisitorSetupActivity.EXTRA_NUMBER, 0));
        assertFalse(intent.getBooleanExtra(EnhancedExperienceGuidedVisitorSetupActivity.EXTRA_FLAG, true));
    }

    @Test
    public void disableAnalyticsStopsTheMixpanelSink() {
        AdminOptionsActivity activity = open().get();
        // Logging before the tap shows the sink works, so the later absence is caused by the
        // button.
        TristanLogger.log("before disabling");
        assertTrue(MixpanelSink.events.contains("before disabling"));
        Button button = activity.findViewById(R.id.admin_options_disable_analytics_button);
        button.performClick();
        assertEquals("Analytics disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(0.3f, button.getAlpha(), 0.001f);
        TristanLogger.log("after disabling");
        // From now on, lines no longer reach Mixpanel for the rest of the launch; tearDown re-adds
        // the sink.
        assertFalse(MixpanelSink.events.contains("after disabling"));
    }

    @Test
    public void clearAppDataAsksTwiceThenClears() {
        AdminOptionsActivity activity = open().get();
        Button button = activity.findViewById(R.id.admin_options_clear_data_button);
        // The first tap only arms the button and changes its text to Confirm!; data stays until
        // the second tap.
        button.performClick();
        assertEquals("Tap again to confirm", ShadowToast.getTextOfLatestToast());
        assertEquals("Confirm!", button.getText().toString());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        button.performClick();
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void clearAppDataIsRefusedWhileOwner() {
        becomeDeviceOwner();
        AdminOptionsActivity activity = open().get();
        Button button = activity.findViewById(R.id.admin_options_clear_data_button);
        button.performClick();
        // After both taps the last toast is the refusal, and no data is cleared while the app is
        // owner.
        button.performClick();
        assertEquals("Remove app as device owner first.", ShadowToast.getTextOfLatestToast());
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void appInformationShowsNameAndVersion() {
        AdminOptionsActivity activity = open().get();
        // Tapping the info container starts AppInfoActivity, which is then built from that intent.
        activity.findViewById(R.id.admin_options_app_info_container).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get();
        // The first child of the activity's content view is a TextView holding the name and
        // version on two lines.
        TextView shown = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("AcoustiGuide Mobile\nVersion 1.0", shown.getText().toString());
    }
}
