package com.brisalio.autour.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the datastore's connection between start and stop.
 */
public class CollectionHandler {
    private static SQLiteDatabase db;

    public static void start(SQLiteDatabase database) {
        db = database;
    }

    public static void stop() {
        db = null;
    }
}
