/*
 * The launcher activity adds one admin entry to its options menu, and selecting an item always
 * starts the passcode prompt of AdminOptionsActivity.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.AutourActivityBase;

/**
 * The launcher. Its menu opens the admin options behind the passcode.
 */
public class MainActivity extends AutourActivityBase {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.MENU_ADMIN_OPTIONS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds only one item, so the selected item is not checked.
        AdminOptionsActivity.promptForPasscode(this);
        return true;
    }
}
