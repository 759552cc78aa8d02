/*
 * Turns an AGDialog into a platform AlertDialog on the front activity and reports the user's
 * actions back to the dialog's listeners. A prompt dialog gets an entry field; each edit is copied
 * into the prompt's text before listeners are told, so they always read the current text. The
 * digits variant also limits the keyboard to numbers. Dismissal reaches listeners through a single
 * dismiss listener, whatever closed the dialog.
 */
package com.brisalio.autour.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.brisalio.autour.AutourActivityBase;

public class AGDialogController {
    /**
     * Shows the dialog on the activity that is in front. Its listeners hear of each change to the
     * entry and, once, of the dismissal, however the dialog closes.
     */
    public static void presentDialog(final AGDialog dialog) {
        Activity activity = AutourActivityBase.getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dialog.title)
                .setMessage(dialog.message);
        if (dialog instanceof AGPromptDialog) {
            final AGPromptDialog prompt = (AGPromptDialog) dialog;
            EditText entry = new EditText(activity);
            entry.setHint(prompt.hintLabel);
            // Digits extends AGPromptDialog, so this check only makes sense inside the prompt
            // branch.
            if (dialog instanceof AGPromptDialog.Digits) {
                entry.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            entry.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Copied before notifying, so a listener calling getDigits or getValue sees
                    // this very edit.
                    prompt.text = s.toString();
                    for (AGDialog.Listener listener : dialog.listeners) {
                        listener.onDialogChanged(dialog);
                    }
                }
            });
            // The done button has no handler of its own; a positive button still closes the
            // dialog, and that reaches listeners only through the dismiss callback below.
            builder.setView(entry).setPositiveButton(prompt.doneLabel, null);
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                for (AGDialog.Listener listener : dialog.listeners) {
                    listener.onDialogDismissed(dialog);
                }
            }
        });
        // Nothing is returned, so callers follow the dialog only through its listeners.
        builder.show();
    }
}
