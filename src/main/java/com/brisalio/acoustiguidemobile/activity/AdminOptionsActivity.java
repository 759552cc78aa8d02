/*
 * Builds an admin screen whose labels and toasts for resource strings are all read from US-English
 * resources, whatever the device language, and connects each row to a device-management or
 * feature-setup action. onCreate binds every view first, then sets up each option in turn, reading
 * each row's starting state once from AdminReceiver, AntiTheftManager, GroupGuideManager or
 * EnhancedExperienceManager. Rows whose feature is unavailable are dimmed and get no click
 * listener. A config flag can link the single-app-mode and anti-theft switches so that toggling
 * one toggles the other. promptForPasscode opens the screen through start only after a matching
 * digit passcode, or at once when no passcode is configured.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGPromptDialog;
import com.brisalio.mederrtxservice.activity.GroupGuideReceiverActivity;
import com.brisalio.mederrtxservice.activity.GroupGuideTransmitterActivity;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.widget.TristanTextView;

import java.util.Locale;

/**
 * Every field is a view bound in onCreate. Listeners registered there read and write these fields
 * later, so all of them must be bound before any listener can fire.
 */
public class AdminOptionsActivity extends AutourActivityBase {
    LinearLayout container;
    ThemedImageView headingBack;
    TristanTextView heading;
    /**
     * Resources fixed to Locale.US. Every string-resource label and toast on this screen comes
     * from here, so the screen stays in English on devices set to any other language.
     */
    Resources englishResources;
    Switch singleAppModeSwitch;
    Switch antiTheft;
    LinearLayout deviceOwnerContainer;
    TextView deviceOwnerText;
    Button deviceOwnerButton;
    LinearLayout groupGuideSetupContainer;
    TextView groupGuideSetupText;
    Button groupGuideSetupTransmitterButton;
    Button groupGuideSetupReceiverButton;
    LinearLayout eeSetupContainer;
    TextView eeSetupText;
    Button eeSetupGuideButton;
    Button eeSetupGuidedVisitorButton;
    LinearLayout analyticsContainer;
    TextView analyticsText;
    Button analyticsButton;
    TextView clearDataText;
    Button clearDataButton;
    LinearLayout appInformation;

    /**
     * Two-tap guard for wiping app data. The first tap sets it and relabels the button, and the
     * second performs the wipe. Nothing resets it, so once armed it stays armed while this
     * activity lives.
     */
    Boolean clearDataConfirmation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_admin_options);
        // Created before any setText below, because every heading, label and toast that uses a
        // string resource reads from it.
        englishResources = Util.getLocalizedResources(this, Locale.US);

        container = findViewById(R.id.admin_options_container);
        heading = findViewById(R.id.admin_options_heading);
        headingBack = findViewById(R.id.admin_options_heading_back);
        singleAppModeSwitch = findViewById(R.id.admin_options_single_app_mode);
        antiTheft = findViewById(R.id.admin_options_anti_theft);
        deviceOwnerContainer = findViewById(R.id.admin_options_clear_device_owner_container);
        deviceOwnerText = findViewById(R.id.admin_options_clear_device_owner_text);
        deviceOwnerButton = findViewById(R.id.admin_options_clear_device_owner_button);
        groupGuideSetupContainer = findViewById(R.id.admin_options_group_guide_setup_container);
        groupGuideSetupText = findViewById(R.id.admin_options_group_guide_setup_text);
        groupGuideSetupTransmitterButton = findViewById(R.id.admin_options_group_guide_setup_transmitter_button);
        groupGuideSetupReceiverButton = findViewById(R.id.admin_options_group_guide_setup_receiver_button);
        eeSetupContainer = findViewById(R.id.admin_options_ee_setup_container);
        eeSetupText = findViewById(R.id.admin_options_ee_setup_text);
        eeSetupGuideButton = findViewById(R.id.admin_options_ee_setup_guide_button);
        eeSetupGuidedVisitorButton = findViewById(R.id.admin_options_ee_setup_guided_visitor_button);
        analyticsContainer = findViewById(R.id.admin_options_disable_analytics);
        analyticsText = findViewById(R.id.admin_options_disable_analytics_text);
        analyticsButton = findViewById(R.id.admin_options_disable_analytics_button);
        clearDataText = findViewById(R.id.admin_options_clear_data_text);
        clearDataButton = findViewById(R.id.admin_options_clear_data_button);
        appInformation = findViewById(R.id.admin_options_app_info_container);

        headingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heading's back arrow behaves like the system back key.
                onBackPressed();
            }
        });
        heading.setText(englishResources.getString(R.string.MENU_ADMIN_OPTIONS));

        // First option : Single app mode
        singleAppModeSwitch.setText(englishResources.getString(R.string.ADMIN_OPTIONS_SINGLE_APP_MODE_SWITCH_TEXT));
        // The current mode is applied before the listener is attached, so showing the existing
        // state does not call enable or disable.
        singleAppModeSwitch.setChecked(AdminReceiver.isSingleAppModeEnabled(this));
        singleAppModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In Orpheo compatibility mode any change is undone. Turning the switch on runs
                // this branch twice: once for the tap, and once for the reset to off, which shows
                // the toast again.
                if (AutourActivityBase.getConfig().orpheoTouchCompatibility()) {
                    Toast.makeText(AdminOptionsActivity.this, englishResources.getString(R.string.APP_BUILT_WITH_ORPHEO_COMPATIBILITY_MODE), Toast.LENGTH_SHORT).show();
                    singleAppModeSwitch.setChecked(false);
                } else {
                    boolean isDeviceOwner;
                    try {
                        // Ownership is checked on every toggle rather than cached from onCreate,
                        // because the device-owner row on this screen can clear it.
                        isDeviceOwner = AdminReceiver.isDeviceOwner(AdminOptionsActivity.this);
                    } catch (Exception e) {
                        Toast.makeText(AdminOptionsActivity.this, englishResources.getString(R.string.ERROR_RETRIEVING_APP_DEVICE_OWNER), Toast.LENGTH_SHORT).show();
                        TristanLogger.log("Could not retrieve app device ownership: " + e.getMessage());
                        singleAppModeSwitch.setChecked(false);
                        return;
                    }
                    if (!isDeviceOwner) {
                        String deviceOwnerError = englishResources.getString(R.string.APP_NOT_DEVICE_OWNER);
                        Toast.makeText(AdminOptionsActivity.this, deviceOwnerError, Toast.LENGTH_SHORT).show();
                        singleAppModeSwitch.setChecked(false);
                        return;
                    }
                    try {
                        // Each branch acts only when the requested state differs from the current
                        // mode. The nested callback caused by setChecked(false) in the catch, or
                        // by the linked anti-theft switch, therefore does nothing once the mode
                        // already matches.
                        if (!isChecked && AdminReceiver.isSingleAppModeEnabled(AdminOptionsActivity.this)) {
                            AdminReceiver.disableSingleAppMode(AdminOptionsActivity.this);
                        } else if (isChecked && !AdminReceiver.isSingleAppModeEnabled(AdminOptionsActivity.this)) {
                            // A false return is turned into an exception, so both kinds of failure
                            // share the catch's toast, log entry and reset of the switch.
                            if (!AdminReceiver.enableSingleAppMode())
                                throw new Exception("Could not enable Single App mode");
                        }
                    } catch (Exception e) {
                        Toast.makeText(AdminOptionsActivity.this, englishResources.getString(R.string.ERROR_RETRIEVING_APP_DEVICE_OWNER), Toast.LENGTH_SHORT).show();
                        TristanLogger.log("Error getting or setting Single App mode: " + e.getMessage());
                        singleAppModeSwitch.setChecked(false);
                    } finally {
                        // This finally block also runs after the catch has unchecked this switch;
                        // the anti-theft switch then is left as it is. It does not run after the
                        // early returns above. When anti-theft cannot run, no listener is
                        // attached to it, so only its checked state moves. CompoundButton fires
                        // listeners only on a real state change, so the two linked listeners stop
                        // calling each other once both switches agree.
                        if (AMConfig.adminOptionsLinkAntiTheftAndSingleAppModeToggles() && singleAppModeSwitch.isChecked() == isChecked)
                            antiTheft.setChecked(isChecked);
                    }
                }
            }
        });

        // 2nd option: Anti Theft
        disableView(antiTheft);
        // The switch was dimmed just above and is enabled again only when anti-theft can run, so
        // the unavailable case needs no extra step.
        if (!AntiTheftManager.canRun()) {
            antiTheft.setText(englishResources.getString(R.string.ADMIN_OPTIONS_ANTI_THEFT_SWITCH_TEXT_NOT_AVAILABLE));
            antiTheft.setChecked(false);
        } else {
            enableView(antiTheft);
            antiTheft.setText(englishResources.getString(R.string.ADMIN_OPTIONS_ANTI_THEFT_SWITCH_TEXT));
            // The checked state mirrors the running manager and is set before the listener is
            // attached, so opening the screen neither restarts nor stops anti-theft.
            antiTheft.setChecked(AntiTheftManager.get().isStarted());
            antiTheft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AntiTheftManager.get().restart(null);
                    } else {
                        AntiTheftManager.get().stop();
                    }
                    // With linking on, this pushes the same state into the single-app-mode switch,
                    // whose listener may refuse. Example: anti-theft on while the app is not
                    // device owner, so single app mode resets to off through an early return, its
                    // finally block never runs, and anti-theft stays on.
                    if (AMConfig.adminOptionsLinkAntiTheftAndSingleAppModeToggles())
                        singleAppModeSwitch.setChecked(isChecked);
                }
            });
        }

        // Third option : Clear the app as device owner
        if (AutourActivityBase.getConfig().orpheoTouchCompatibility()) {
            // Device owner removal is not offered in Orpheo compatibility mode.
            disableView(deviceOwnerText);
            disableView(deviceOwnerButton);
            deviceOwnerText.setText(englishResources.getString(R.string.APP_BUILT_WITH_ORPHEO_COMPATIBILITY_MODE));
        } else if (!AdminReceiver.isDeviceOwner(this)) {
            disableView(deviceOwnerText);
            disableView(deviceOwnerButton);
            deviceOwnerText.setText(englishResources.getString(R.string.APP_NOT_DEVICE_OWNER));
        } else {
            deviceOwnerText.setText(englishResources.getString(R.string.REMOVE_DEVICE_OWNER));
            deviceOwnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single app mode is checked live on each click. While it is on, removal is
                    // refused with a toast and ownership is left untouched.
                    if (AdminReceiver.isSingleAppModeEnabled(AdminOptionsActivity.this)) {
                        Toast.makeText(AdminOptionsActivity.this, "Disable Single App Mode first.", Toast.LENGTH_SHORT).show();
                    } else {
                        AdminReceiver.clearDeviceOwner(AdminOptionsActivity.this);
                        Toast.makeText(AdminOptionsActivity.this, englishResources.getString(R.string.DEVICE_OWNER_CLEARED), Toast.LENGTH_SHORT).show();
                        // The success toast is shown before ownership is checked again. The row is
                        // dimmed only if that check confirms the app is no longer device owner;
                        // otherwise the button stays usable for another try.
                        if (!AdminReceiver.isDeviceOwner(AdminOptionsActivity.this)) {
                            disableView(deviceOwnerText);
                            disableView(deviceOwnerButton);
                            deviceOwnerText.setText(englishResources.getString(R.string.DEVICE_OWNER_CLEARED));
                        }
                    }
                }
            });
        }

        // 4th option: Group Guide
        disableView(groupGuideSetupText);
        // Group Guide controls start dimmed with the unavailable text. They are enabled and given
        // listeners only when GroupGuideManager.canRun() is true, so otherwise taps do nothing.
        disableView(groupGuideSetupReceiverButton);
        disableView(groupGuideSetupTransmitterButton);
        groupGuideSetupText.setText(englishResources.getString(R.string.GROUP_GUIDE_UNAVAILABLE));
        if (GroupGuideManager.canRun()) {
            enableView(groupGuideSetupText);
            enableView(groupGuideSetupReceiverButton);
            enableView(groupGuideSetupTransmitterButton);
            groupGuideSetupText.setText(englishResources.getString(R.string.GROUP_GUIDE));
            groupGuideSetupTransmitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Transmitter and receiver setup are separate screens, each started with this
                    // activity as its context.
                    GroupGuideTransmitterActivity.start(AdminOptionsActivity.this);
                }
            });
            groupGuideSetupReceiverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupGuideReceiverActivity.start(AdminOptionsActivity.this);
                }
            });
        }

        // 5th option: Enhanced Experience
        disableView(eeSetupText);
        // Same pattern as Group Guide: dimmed by default, then enabled with listeners only when
        // the manager reports Enhanced Experience as enabled.
        disableView(eeSetupGuideButton);
        disableView(eeSetupGuidedVisitorButton);
        eeSetupText.setText("Enhanced Experience not enabled");

        if (EnhancedExperienceManager.get().isEnabled()) {
            enableView(eeSetupText);
            enableView(eeSetupGuideButton);
            enableView(eeSetupGuidedVisitorButton);
            eeSetupText.setText("Enhanced Experience Setup");
            eeSetupGuideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnhancedExperienceGuideSetupActivity.start(AdminOptionsActivity.this);
                }
            });
            eeSetupGuidedVisitorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnhancedExperienceGuidedVisitorSetupActivity.start(AdminOptionsActivity.this, 1, false);
                }
            });
        }

        // 6th option: Disable Mixpanel
        analyticsText.setText("Disable Analytics \n(Current app launch only)");
        // Only the Mixpanel sink of TristanLogger is turned off here. Every other logging target
        // keeps running.
        analyticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TristanLogger.disableSink(TristanLogger.Target.Mixpanel)) {
                    // The button is dimmed only when disableSink reports success. After a failure
                    // it stays usable for another attempt.
                    disableView(analyticsButton);
                    Toast.makeText(AdminOptionsActivity.this, "Analytics disabled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AdminOptionsActivity.this, "Error disabling Analytics, please restart the app", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 7th option: Clear app data
        clearDataText.setText("Clear app data");
        clearDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wiping data is refused while the app is device owner. The required order is:
                // turn off single app mode, remove device ownership with the row above, then clear
                // data.
                if (AdminReceiver.isDeviceOwner(AdminOptionsActivity.this)) {
                    Toast.makeText(AdminOptionsActivity.this, "Remove app as device owner first.", Toast.LENGTH_SHORT).show();
                } else {
                    if (!clearDataConfirmation) {
                        clearDataConfirmation = true;
                        Toast.makeText(AdminOptionsActivity.this, "Tap again to confirm", Toast.LENGTH_SHORT).show();
                        clearDataButton.setText("Confirm!");
                    } else {
                        try {
                            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                            // clearApplicationUserData erases all of this app's data, like
                            // clearing data from the system settings, and the app is stopped as
                            // part of it. Nothing after this call is relied on.
                            am.clearApplicationUserData();
                        } catch (Exception e) {
                            Toast.makeText(AdminOptionsActivity.this, "Could not clear app data, please restart the app", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // 8th option: Link to AppInfoActivity
        appInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Explicit intent to the app information screen, launched from this activity so it
                // stacks on top of it.
                Intent intent = new Intent(AdminOptionsActivity.this, AppInfoActivity.class);
                startActivity(intent);
            }
        });

    }

    public static void start(Activity activity) {
        // The intent is built on the application context, but it is launched through the caller
        // activity, so it opens in the caller's task without a new-task flag.
        Intent newActivity = new Intent(activity.getApplicationContext(), AdminOptionsActivity.class);
        activity.startActivity(newActivity);
    }

    static void promptForPasscode(final Activity activity) {
        // Loaded separately because this static method has no instance and so cannot use the
        // activity's englishResources field.
        final Resources englishResources = Util.getLocalizedResources(activity, Locale.US);

        // A null passcode in AMConfig means the screen is unprotected and opens at once.
        if (AMConfig.adminOptionsPasscode() != null) {
            final AGPromptDialog.Digits dialog = new AGPromptDialog.Digits(
                    englishResources.getString(R.string.MENU_ADMIN_OPTIONS), "");
            dialog.setHintLabel(englishResources.getString(R.string.PASSCODE));
            dialog.setDoneLabel(englishResources.getString(R.string.PROCEED));
            AGDialogController.presentDialog(dialog);
            // The entry is checked only when the dialog is dismissed. onDialogChanged ignores
            // intermediate edits.
            dialog.addListener(new AGDialog.Listener() {
                public void onDialogChanged(AGDialog dialog) {
                }

                public void onDialogDismissed(AGDialog dialog) {
                    Number n = ((AGPromptDialog.Digits) dialog).getValue();
                    // When getValue returns null, the dismissal is ignored with no toast and no
                    // navigation.
                    if (n != null) {
                        // The entered digits, leading zeros included, are compared as text with
                        // the configured passcode.
                        if (((AGPromptDialog.Digits) dialog).getDigits().equals(AMConfig.adminOptionsPasscode())) {
                            start(activity);
                        } else {
                            // A wrong passcode only shows a toast. There is no retry limit, and
                            // the dialog must be opened again for another attempt.
                            Toast.makeText(activity, englishResources.getString(R.string.WRONG_PASSCODE), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            start(activity);
        }

    }

    private void disableView(View view) {
        // Dims the view to 30% opacity and makes it not clickable, but leaves it enabled. A later
        // setOnClickListener makes a view clickable again, which is why disabled rows are never
        // given click listeners.
        view.setAlpha(0.3f);
        view.setClickable(false);
    }

    private void enableView(View view) {
        // Exactly reverses disableView: full opacity and clickable again.
        view.setAlpha(1f);
        view.setClickable(true);
    }

}
