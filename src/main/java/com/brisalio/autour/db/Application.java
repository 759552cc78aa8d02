/*
 * Stores the app's configuration JSON as rows of the application table and reads back the newest
 * one. setCurrent adds a new row each time instead of updating, so older rows stay, and getCurrent
 * picks by timestamp, then by rowid when two rows share a millisecond.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.util.TristanLogger;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * The app's configuration JSON, kept in the application table; the newest row is current.
 */
public class Application {
    public final ObjectNode json;

    public Application(ObjectNode json) {
        this.json = json;
    }

    public static void setCurrent(SQLiteDatabase db, ObjectNode json) {
        ContentValues cv = new ContentValues(2);
        cv.put("raw_json", json.toString());
        cv.put("timestamp", System.currentTimeMillis());
        db.insertOrThrow("application", null, cv);
    }

    /**
     * @return The newest configuration, or null when there is none.
     */
    public static Application getCurrent() {
        try (Cursor c = Datastore.sharedConnection().rawQuery("SELECT raw_json FROM application ORDER BY timestamp DESC, rowid DESC LIMIT 1", null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // The cast throws ClassCastException, which is not caught here, if the stored JSON is
            // an array or a scalar rather than an object.
            return new Application((ObjectNode) Model.objectmapper.readTree(c.getString(0)));
        } catch (IOException e) {
            TristanLogger.error(e);
            return null;
        }
    }
}
