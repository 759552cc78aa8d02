/*
 * Builds one text view at creation that shows the app's label from the package manager and the
 * version that Platform reports on the line below it, with no layout resource.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.util.Platform;

/**
 * Shows the app's name and version.
 */
public class AppInfoActivity extends AutourActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + Platform.getApplicationVersion());
        setContentView(text);
    }
}
