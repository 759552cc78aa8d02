package com.brisalio.autour;

import android.app.Application;

import com.brisalio.autour.db.Datastore;

/**
 * The app's Application: it keeps its instance and starts the datastore.
 */
public class AutourApplication extends Application {
    private static AutourApplication instance;

    public static AutourApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Datastore.start();
    }
}
