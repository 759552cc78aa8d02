package com.brisalio.autour.db;

/**
 * A one-time change to the datastore, run by Datastore.start() until apply() returns true.
 */
public abstract class DatastorePatch {
    /** The patches, in the order they run. */
    public static final DatastorePatch[] PATCHES = {};

    public interface Prefs {
        boolean applied(boolean defaultValue, String key);

        void setApplied(boolean value, String key);
    }

    public abstract boolean apply();
}
