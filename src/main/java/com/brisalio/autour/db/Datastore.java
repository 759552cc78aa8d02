/*
 * Keeps the app's content store: a SQLite database for configuration, key/value pairs, tag states
 * and versioned model JSON, plus a file-backed SnapshotEntryTable that records which model
 * versions belong to each snapshot bundle. start() seeds and opens the database, rebuilding it
 * when the stored schema version differs, then starts the collection and lookup handlers, caches
 * the active snapshot and applies pending patches; stop() undoes this. Reads fetch version rows,
 * keep those the snapshot entry table accepts, and decode them through a registry of type names.
 * Registered field extractors let LookupHandler find stops, tours, files and annotations by
 * derived values.
 */
package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Debug;
import com.brisalio.util.JSON;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection, helper and snapshot entry table are static and shared by every caller, so each
 * static method assumes start() has run and stop() has not. An instance adds only a lazily
 * compiled insert statement and its own LookupHandler, both used by put_version and handed back
 * through finish(). Its transaction methods act on the shared connection.
 */
public class Datastore {
    private static final boolean DEBUG_DATASTORE = false;



    /**
     * Assigned in open() and cleared in close(); start() and newConnection treat a null db as "not
     * started".
     */
    private static DatastoreOpenHelper dbhelper;
    private static SQLiteDatabase db;

    //---------------------------------------------------------------------------- Version 17 Tables
    //
    private static SnapshotEntryTable snapshot_entry_table;
    /**
     * Per-instance handler that put_version feeds with each inserted row; finish() forwards to its
     * finish().
     */
    private LookupHandler lookupHandler = new LookupHandler();

    private static final String DATABASE_NAME = "autourDB";
    /**
     * Passed to SQLiteOpenHelper, written into state.version when the database is created, and
     * compared with state.version in open(). A mismatch there makes open() delete the database
     * file and build a new one.
     */
    private static final int DB_VERSION = 17;
    /**
     * Name given to SnapshotEntryTable the first time open() runs; the table object then lives for
     * the whole process and is only opened and closed after that.
     */
    private static final String SNAPSHOT_ENTRY_FILENAME = ".snapshot_entry_table";


    /**
     * Runs on create and again on every open, so each statement must stay idempotent (IF NOT
     * EXISTS / IF EXISTS). Only the create path seeds the state row; later opens leave it alone,
     * which keeps the active snapshot id and schema version across restarts.
     */
    static void prime(SQLiteDatabase db, boolean is_create) {
        createDbTables17(db);
        // device and application_configuration are read by the 16 to 17 migration in onUpgrade;
        // application_configuration is also read and written by the configuration methods further
        // down.
        db.execSQL("CREATE TABLE IF NOT EXISTS device (device_id, tags)");
        db.execSQL("CREATE TABLE IF NOT EXISTS application_configuration (id INTEGER, version_id INTEGER, tags TEXT, languages TEXT, home_link TEXT, home_link_tablet TEXT)");
        // Legacy snapshot rows, read by get_legacy_snapshot, written by put_snapshot and pruned by
        // clean_non_active; get_snapshot resolves snapshots through SnapshotEntryTable instead.
        db.execSQL("CREATE TABLE IF NOT EXISTS  snapshot (bundle_id INTEGER, configuration_id INTEGER, configuration_version_id INTEGER, language TEXT, state INTEGER, num_items INTEGER, PRIMARY KEY (bundle_id))");
        db.execSQL("CREATE TABLE IF NOT EXISTS  store (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)");
        if (is_create) {
            // The state table is meant to hold this single row: get_active_snapshot and open()
            // read its first row, and set_active_snapshot updates without a WHERE clause.
            db.execSQL(String.format(Locale.US, "INSERT INTO state (site_id, snapshot_id, version) VALUES (0, 0, %d)", DB_VERSION));
        }

        // The primary key (id, version_id) allows one content row per model version, and
        // put_version's plain INSERT relies on it; a second insert of the same pair is rejected by
        // the constraint instead of overwriting.
        db.execSQL("CREATE TABLE IF NOT EXISTS version (id INTEGER, version_id INTEGER, type TEXT, name TEXT, tags TEXT, content TEXT, PRIMARY KEY(id, version_id));");

        // These indexes serve the lookups below: by id with or without version, by type for
        // listing and iteration, and by name for file and map lookups.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_version ON version(id, version_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_version_type ON version(type);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_version_name ON version(name)");


        // Holds TagState ordinals keyed by tag; set_tag_state replaces a tag's row and
        // get_tag_state maps the ordinal back to the enum.
        db.execSQL("CREATE TABLE IF NOT EXISTS purchased_tags (tag TEXT PRIMARY KEY, state INTEGER)");




        // remove obsolete tables
        db.execSQL("DROP TABLE IF EXISTS file");
        db.execSQL("DROP TABLE IF EXISTS map");
        db.execSQL("DROP TABLE IF EXISTS map_i18n");
        db.execSQL("DROP TABLE IF EXISTS annotation");
        db.execSQL("DROP TABLE IF EXISTS annotation_i18n");

    }

    /**
     * Version 17 schema. Called from prime on every open and again inside onUpgrade, because the
     * migration writes into pack, bundle and bundle_entry before onOpen would have created them.
     */
    private static void createDbTables17(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS application (raw_json TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS pack (pack_id INTEGER PRIMARY KEY, name TEXT, hash TEXT, raw_json TEXT, active INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bundle (bundle_id INTEGER PRIMARY KEY, bundle_hash TEXT, name TEXT, raw_json TEXT, pack_id INTEGER, required INTEGER, bundle_url TEXT, complete INTEGER, fetched INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bundle_entry (bundle_id INTEGER, id INTEGER, version_id INTEGER)");
    }

    /**
     * Open helper whose create and open hooks both run prime, so the schema is ensured on every
     * connection. onUpgrade additionally converts a version 16 database into the pack and bundle
     * tables. The Context is kept so delete() can remove the database file by name.
     */
    private static class DatastoreOpenHelper extends SQLiteOpenHelper {
        private final Context context;
        DatastoreOpenHelper(Context c) {
            super(c, DATABASE_NAME, null, DB_VERSION);
            this.context = c;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // On a fresh database prime seeds the state row with DB_VERSION, so the check in
            // open() passes and the new file is kept.
            prime(db, true);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs after onCreate or onUpgrade on every open; recreating the tables here means the
            // schema exists even when onUpgrade returned early.
            prime(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the single step 16 to 17 is migrated. Every early return in this method skips
            // the final UPDATE, so state.version keeps its old value; open() then sees the
            // mismatch and deletes and recreates the database. Example: a version 15 file returns
            // here, open() reads 15, not 17, and rebuilds.
            if (oldVersion != 16 || newVersion != 17) {
                return;
            }

            long active_snapshot_id;
            // The legacy active snapshot id doubles as the new pack id and as the key for reading
            // that snapshot's items.
            Cursor c = db.rawQuery("SELECT snapshot_id FROM state", null);
            try {
                if (!c.moveToFirst()) {
                    // This is an error state. How did you finish <17 without ever loading a bundle?
                    return;
                } else {
                    active_snapshot_id = c.getLong(0);
                }
            } finally {
                c.close();
            }

            Snapshot snapshot = get_legacy_snapshot(db, active_snapshot_id);

            // Only a snapshot row with state 2 is converted; a missing row or any other state
            // takes the rebuild path described above.
            if (snapshot == null || snapshot.state != 2) {
                return;
            }

            // Migration for 16 -> 17
            // Collect information about the active snapshot and convert it to a Pack, like the new system. It will be marked as active.

            // Shoehorn the fields into a fake pack

            String languages;
            // The configuration's languages column is a comma-separated list, split below into the
            // pack and bundle language arrays.
            c = db.rawQuery("SELECT languages FROM application_configuration WHERE id = ? AND version_id = ?", new String[] {"" + snapshot.configuration_id, "" + snapshot.configuration_version_id});
            try {
                if (!c.moveToFirst()) {
                    return; // unexpected state, active snapshot does not refer to a valid configuration.
                }

                languages = c.getString(0);
            } finally {
                c.close();
            }

            String tags;
            c = db.rawQuery("SELECT tags FROM device", null);
            if (c.moveToFirst()) {
                tags = c.getString(0);
            } else {
                // With no device row the tag string is empty, so every TagParser call below falls
                // back to its default.
                tags = "";
            }
            c.close();

            // Create tables
            createDbTables17(db);

            // All writes of the migration sit in one transaction; if any step throws,
            // endTransaction runs without setTransactionSuccessful and the writes are rolled back,
            // leaving the version unchanged.
            db.beginTransaction();
            try {

                TagParser tp = new TagParser();

                // Rebuilds the application JSON from the legacy device tags, one property per tag,
                // using each TagParser call's fallback when a tag is absent.
                ObjectNode app = new ObjectNode(new JsonNodeFactory(false));
                app.put("backup", tp.boolValueForTag(tags, "backup"));
                app.put("cache_all", tp.boolValueForTag(tags, "cache_all"));
                app.put("disabled", tp.boolValueForTag(tags, "disabled"));
                app.put("rental", tp.boolValueForTag(tags, "rental"));
                app.put("force_language_selection", tp.boolValueForTag(tags, "force_language_selection"));
                app.put("auto_update", tp.boolValueForTag(tags, "auto_update"));
                app.put("posts_headers", tp.boolValueForTag(tags, "posts_headers"));
                app.put("notifications", tp.valueForTag(tags, "notifications", ""));
                app.put("receive_push_notifications", tp.boolValueForTag(tags, "receive_push_notifications", true, true));
                app.put("receive_app_alerts", tp.boolValueForTag(tags, "receive_app_alerts", true, true));
                app.put("free_iap", tp.boolValueForTag(tags, "free_iap"));
                app.put("links", tp.boolValueForTag(tags, "links", true, true));
                app.put("zoom", tp.boolValueForTag(tags, "zoom", true, true));
                app.put("sharing", tp.boolValueForTag(tags, "sharing", true, true));
                app.put("show_alerts_on_unplug", tp.boolValueForTag(tags, "show_alerts_on_unplug"));
                app.put("update_on_startup", tp.boolValueForTag(tags, "update_on_startup", true, true));
                app.put("update_on_resume", tp.boolValueForTag(tags, "update_on_resume"));
                app.put("update_on_start_charge", tp.boolValueForTag(tags, "update_on_start_charge", true, true));
                app.put("update_on_stop_charge", tp.boolValueForTag(tags, "update_on_stop_charge"));
                // Both update periods fall back to "60" when their tag is absent.
                app.put("update_period_when_charging", tp.valueForTag(tags, "update_period_when_charging", "60"));
                app.put("update_period_when_not_charging", tp.valueForTag(tags, "update_period_when_not_charging", "60"));
                app.put("dev_flag", tp.valueForTag(tags, "dev_flag", ""));

                // A single pack holding one required bundle reproduces, in the new pack and bundle
                // model, the snapshot that was active.
                ObjectNode pack = app.putArray("packs").addObject();
                pack.put("hash", "fake pack migration hash");
                pack.putObject("i18n").putObject("en").put("admin_title", "Migration");
                ArrayNode pack_languages = pack.putArray("languages");
                // Example: languages "en,fr" gives the array ["en", "fr"]; the bundle copies the
                // same array below.
                for (String language : languages.split(",")) {
                    pack_languages.add(language);
                }
                pack.put("name", "db16-db17-migration");

                ObjectNode bundle = pack.putArray("required_bundles").addObject();
                bundle.put("name", "db16-db17-migrated-snapshot");
                bundle.put("hash", "fake bundle migration hash");
                bundle.put("files", "mixed");
                bundle.putArray("languages").addAll(pack_languages);


                // The application JSON is stored through Application.setCurrent on this same
                // connection, inside the migration transaction.
                Application.setCurrent(db, app);

                // add pack to db
                db.execSQL("INSERT INTO pack (pack_id, name, hash, raw_json, active) VALUES (?, ?, ?, ?, 1)", new Object[] {
                        active_snapshot_id,
                        pack.get("name").textValue(),
                        pack.get("hash").textValue(),
                        pack.toString()
                });

                // Add bundle to db

                SQLiteStatement insertBundle = db.compileStatement("INSERT INTO bundle (bundle_hash, name, raw_json, pack_id, required, bundle_url, complete, fetched) VALUES (?, ?, ?, ?, 1, \"\", 1, 1)");
                // The bundle's pack_id is bound to active_snapshot_id, the value used as pack_id
                // above, which links the bundle to the migrated pack.
                insertBundle.bindString(1, bundle.get("hash").textValue());
                insertBundle.bindString(2, bundle.get("name").textValue());
                insertBundle.bindString(3, bundle.toString());
                insertBundle.bindLong(4, active_snapshot_id);
                // bundle_id is an INTEGER PRIMARY KEY, so the rowid returned here is the new
                // bundle's id and is used for its entries.
                long bundle_id = insertBundle.executeInsert();

                // Add entries to bundle to db
                for (SnapshotItem item : snapshot_entry_table.getSnapshotItems(active_snapshot_id, 0, snapshot.item_count)) {
                    // Each item of the legacy snapshot becomes a bundle_entry row. The items come
                    // from snapshot_entry_table, which open() opens before getWritableDatabase
                    // triggers this upgrade.
                    db.execSQL("INSERT INTO bundle_entry (id, version_id, bundle_id) VALUES (?, ?, ?)", new Object[] {
                            item.uid,
                            item.version_id,
                            bundle_id,
                    });
                }

                // bump version number
                db.execSQL("UPDATE state SET version = 17");

                // Only this makes the inserts and the version bump to 17 persist when
                // endTransaction runs.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Closes the helper's connection before deleting the file; open() calls this when the
         * stored schema version does not match.
         */
        public void delete() {
            close();
            context.deleteDatabase(getDatabaseName());
        }
    }

    /**
     * Order matters: the snapshot entry table is opened first because getWritableDatabase may run
     * onUpgrade, which reads it; then the stored version is checked and the database is rebuilt on
     * mismatch.
     */
    private static void open() {
        if (snapshot_entry_table == null) {
            snapshot_entry_table = new SnapshotEntryTable(SNAPSHOT_ENTRY_FILENAME);
        }
        snapshot_entry_table.open();

        dbhelper = new DatastoreOpenHelper(AutourApplication.getInstance());
        // getWritableDatabase runs onCreate or onUpgrade as needed, then onOpen, so prime has run
        // by the time it returns.
        db = dbhelper.getWritableDatabase();

        // Recreate the database if its stored schema version is not the current one
        int version = -1;
        // A SQLiteException while reading leaves version at -1, which forces the rebuild below.
        try (Cursor c = db.rawQuery("SELECT version FROM state", null)) {
            c.moveToFirst();
            version = c.getInt(0);
        } catch (SQLiteException e) {
            // state table missing or unreadable
        }
        // Example: a migration that returned early leaves version 16, which differs from 17, so
        // the connection is closed, the file deleted and a new helper's onCreate seeds version 17.
        if (version != DB_VERSION) {
            db.close();
            db = null;
            dbhelper.delete();
            dbhelper = new DatastoreOpenHelper(AutourApplication.getInstance());
            db = dbhelper.getWritableDatabase();
        }
    }

    /**
     * @return A new connection to the datastore DB. Can only be created after Datastore.start().
     */
    public static SQLiteDatabase newConnection() {
        // Refuses before start(). Each call builds its own helper, so its onOpen runs prime again
        // on the new connection, and the caller owns and must close it.
        if (db == null) {
            throw new RuntimeException("Cannot create new datastore DB connection before Datastore.start()");
        }

        return new DatastoreOpenHelper(Autour.getAndroidApplication()).getWritableDatabase();
    }

    /**
     * @return The shared connection to the datastore DB.
     */
    public static SQLiteDatabase sharedConnection() {
        // Null before start() and after stop().
        return db;
    }

    /**
     * Does nothing when already started. Otherwise the order is seed, open, collection handler,
     * active snapshot, patches, lookup handler.
     */
    public static void start() {
        if (db != null) {
            return;
        }

        // Runs before open() so the helper opens whatever database file the seeder has placed
        // under DATABASE_NAME.
        DatastoreSeeder.run(Autour.getAndroidApplication(), DATABASE_NAME);

        open();
        CollectionHandler.start(db);

        // prime the active snapshot
        get_active_snapshot();

        // Applied patches are recorded in preferences under each patch class's simple name, so
        // each patch runs at most once per install.
        DatastorePatch.Prefs prefs = Preferences.create(DatastorePatch.Prefs.class, AutourApplication.getInstance());
        for (DatastorePatch patch : DatastorePatch.PATCHES) {
            if (prefs.applied(false, patch.getClass().getSimpleName())) {
                // Patch has already been applied
                continue;
            }
            // A patch that reports false is not recorded, so it is tried again on the next
            // start().
            if (!patch.apply()) {
                // Patch determined not to be applicable
                continue;
            }
            prefs.setApplied(true, patch.getClass().getSimpleName());
        }

        // The lookup handler starts last, after all patches have run.
        LookupHandler.start(db);
    }

    /* closes and finalizes the database. */
    public static void stop() {
        // Must follow start(): close() dereferences db and dbhelper without null checks.
        close();
    }

    /**
     * When false, the three transaction methods below do nothing and every write commits on its
     * own.
     */
    private static final boolean TRANSACTIONS_ENABLED = true;

    /**
     * Compiled on the first put_version call and reused for later ones; finish() closes it.
     */
    private SQLiteStatement put_version_stmt;
    public void finish() {
        if (put_version_stmt != null) {
            put_version_stmt.close();
        }
        lookupHandler.finish();
    }

    /**
     * begin and commit or rollback must be paired one-to-one, since they act on the shared
     * connection's transaction.
     */
    public void beginTransaction() {
        if (TRANSACTIONS_ENABLED) {
            db.beginTransaction();
        }
    }

    /**
     * Marks the transaction successful before ending it, so its writes persist.
     */
    public void commitTransaction() {
        if (TRANSACTIONS_ENABLED) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Ends the transaction without marking it successful, so SQLite discards its writes.
     */
    public void rollbackTransaction() {
        if (TRANSACTIONS_ENABLED) {
            db.endTransaction();
        }
    }

    /**
     * Clears db so a later start() reopens everything. The snapshot entry table object is kept and
     * only closed; open() reopens it.
     */
    private static void close() {
        db.close();
        db = null;
        dbhelper.close();
        dbhelper = null;
        CollectionHandler.stop();
        LookupHandler.stop();
        snapshot_entry_table.close();
    }

    /**
     * Reads the legacy snapshot table, where a snapshot's id is stored as bundle_id; returns null
     * when no row matches.
     */
    public static Snapshot get_legacy_snapshot(SQLiteDatabase database, long snapshot_id) {
        Cursor c = database.query(
                "snapshot",
                new String[] {
                        "configuration_id",
                        "configuration_version_id",
                        "num_items",
                        "language",
                        "state",
                },
                "bundle_id = ?",
                new String[] {
                        Long.toString(snapshot_id)
                },
                null,
                null,
                null);
        try {
            if (c.moveToFirst()) {
                Snapshot snapshot = new Snapshot();
                snapshot.uid = snapshot_id;
                snapshot.configuration_id = c.getLong(0);
                snapshot.configuration_version_id = c.getLong(1);
                snapshot.item_count = (int)c.getLong(2);
                snapshot.language = c.getString(3);
                snapshot.state = (int)c.getLong(4);
                return snapshot;
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    @Nullable
    public static ApplicationConfiguration get_active_application_configuration() {
        // Null when there is no active snapshot or no application_configuration row matches its
        // configuration id and version.
        Snapshot snap = get_active_snapshot();
        if (snap == null) {
            return null;
        }
        return get_application_configuration(snap.configuration_id, snap.configuration_version_id);
    }

    /**
     * -1 means not loaded yet; get_active_snapshot fills it from the state row and resets it when
     * the id no longer resolves.
     */
    private static long active_snapshot = -1;
    @Nullable
    public static Snapshot get_active_snapshot() {
        // Example: a fresh database seeds snapshot_id 0, so the cache becomes 0; if
        // get_snapshot(0) returns null, it is reset to -1 and the state row is read again on the
        // next call.
        if (Datastore.active_snapshot == -1) {
            Cursor c = db.rawQuery("SELECT snapshot_id FROM state", null);
            try {
                // Relies on the single state row that prime seeds on create.
                c.moveToFirst();
                Datastore.active_snapshot = c.getLong(0);
                Debug.print("get_active_snapshot: " + Datastore.active_snapshot, false);
            } finally {
                c.close();
            }
        }

        Snapshot snap = Datastore.get_snapshot(Datastore.active_snapshot);
        if (snap == null) {
            // unable to find a previously active snapshot
            Debug.print("get_active_snapshot missing: " + Datastore.active_snapshot, false);
            Datastore.active_snapshot = -1;
        }
        return snap;
    }

    @Nonnull
    public static Device get_active_device() {
        // Builds a new Device from the current application on every call; nothing is cached.
        return new Device(Application.getCurrent());
    }

    /**
     * Held only in memory, empty until set_language runs; the synchronized accessors make the
     * value visible across threads.
     */
    private static String language = "";
    @Nonnull
    public synchronized static String get_language() {
        return Datastore.language;
    }
    public synchronized static void set_language(@Nonnull String language) {
        Datastore.language = language;
    }

    /**
     * Null is ignored. Otherwise the id is written to the state row and the cache, so it survives
     * restarts and later reads need no query.
     */
    public static void set_active_snapshot(@Nullable Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        ContentValues cv = new ContentValues(1);
        cv.put("snapshot_id", snapshot.uid);
        db.update("state", cv, null, null);
        Datastore.active_snapshot = snapshot.uid;
    }

    /**
     * Returns false without changes when no snapshot is active. Otherwise it drops legacy snapshot
     * rows and entry-table rows of other bundles, deletes version rows the active snapshot does
     * not accept, and, unless told to keep them, deletes files whose content language differs from
     * the current one. The result is false if any version delete failed.
     */
    public boolean clean_non_active(boolean keep_language_files) {
        if (Datastore.active_snapshot < 0) {
            return false;
        }

        // Clean up snapshots
        db.delete("snapshot", "bundle_id != ?", new String[] {
                Long.toString(Datastore.active_snapshot),
        });

        // Clean up snapshot entries
        snapshot_entry_table.deleteAllNotInBundle(Datastore.active_snapshot);

        // Clean up versions
        boolean success = true;
        // The active bundle's parcel tags are passed where other callers pass the purchased tags.
        Collection<String> tags = snapshot_entry_table.parcelTagsForBundle(Datastore.active_snapshot);

        beginTransaction();
        Cursor c = db.rawQuery("SELECT id, version_id FROM version", null);
        try {
            int i = 0;
            if (c.moveToFirst()) {
                while (true) {
                    long id = c.getLong(0);
                    long version_id = c.getLong(1);
                    if (!Datastore.snapshotItemExists(id, version_id, Datastore.active_snapshot, tags)) {
                        // A failed delete makes the overall result false, but the scan goes on.
                        success &= Datastore.delete_model(id, version_id);
                    }
                    if (!c.moveToNext()) {
                        break;
                    }
                    // Every 500 rows, commit, sleep a bit and restart the transaction
                    i++;
                    // i counts rows already processed, so the transaction is committed after rows
                    // 500, 1000 and so on, with a 500 ms pause between batches.
                    if (i % 500 == 0) {
                        commitTransaction();
                        Autour.sleepIfAppStarted(500);
                        beginTransaction();
                    }
                }
            }
        } finally {
            c.close();
        }
        // Commits the last partial batch once the cursor is closed.
        commitTransaction();

        // Only files on disk are deleted here; their version and lookup rows stay.
        if (!keep_language_files) {
            // Clean up unused language files
            String query = String.format(
                    Locale.US,
                    "SELECT id, version_id FROM field_lookup WHERE type='file' AND field='%s' AND value NOT IN ('', ?)",
                    K_LOOKUP_FILE_LANGUAGE
            );

            // Example: with language "fr", files tagged "en" are deleted while "fr" and untagged
            // ones are kept; with language "" every file that has a language is deleted.
            c = db.rawQuery(query, new String[] {get_language()});
            try {
                if (c.moveToFirst()) {
                    int i = 0;
                    while (true) {
                        long id = c.getLong(0);
                        long version_id = c.getLong(1);
                        try {
                            // get_file with an explicit version passes snapshot -1, so only that
                            // exact version row is used.
                            FileVersion file = get_file(id, version_id);
                            if (file != null) {
                                Platform.deleteFile(file.get_path());
                            }
                        } catch (IllegalStateException e) {
                            // no file cached for that id -- not cached right now
                        } catch (Exception e) {
                            TristanLogger.error(e);
                        }

                        if (!c.moveToNext()) {
                            break;
                        }

                        i++;
                        // No transaction is open in this loop, so every 500 rows it only pauses.
                        if (i % 500 == 0) {
                            Autour.sleepIfAppStarted(500);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        return success;
    }

    //---------------------------------------------------------------------------- Application Configuration Methods
    //
    @Nullable
    public static ApplicationConfiguration get_application_configuration(long id, long version_id) {
        // Example: a stored languages value of "en, fr" becomes ["en", "fr"] after trimming. The
        // new object's languages list must already exist, or checkNotNull throws.
        final String[] COLUMNS = {"id", "version_id", "tags", "languages", "home_link", "home_link_tablet"};
        Cursor c = db.query("application_configuration", COLUMNS, "id = ? AND version_id = ?", new String[] {Long.toString(id), Long.toString(version_id)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                ApplicationConfiguration result = new ApplicationConfiguration();
                result.uid = c.getLong(0);
                result.version_id = c.getLong(1);
                result.tags = c.getString(2);
                for (String s : c.getString(3).split(",")) {
                    Preconditions.checkNotNull(result.languages).add(s.trim());
                }
                result.home_link = c.getString(4);
                result.home_link_tablet = c.getString(5);
                return result;
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Null is rejected with false. The languages list is joined with commas, for example ["en",
     * "fr"] becomes "en,fr" and an empty list becomes "", and the write reports false when replace
     * returns -1.
     */
    public static boolean put_application_configuration(@Nullable ApplicationConfiguration object) {
        if (object == null) {
            return false;
        }
        String languages = "";
        for (int i = 0; i < Preconditions.checkNotNull(object.languages).size(); i++) {
            languages += object.languages.get(i);
            if (i+1 < object.languages.size()) {
                languages += ",";
            }
        }
        ContentValues cv = new ContentValues(5);
        cv.put("id", object.uid);
        cv.put("version_id", object.version_id);
        cv.put("tags", object.tags);
        cv.put("languages", languages);
        cv.put("home_link", object.home_link);
        cv.put("home_link_tablet", object.home_link_tablet);
        return db.replace("application_configuration", null, cv) != -1;
    }

    //---------------------------------------------------------------------------- Snapshot Methods
    //
    @Nullable
    public static Snapshot get_snapshot(long bundle_id) {
        // Built from the entry table alone: only uid and item_count are set, and a negative count
        // means the bundle is unknown.
        int item_count = Datastore.snapshot_entry_table.getSnapshotItemCount(bundle_id);
        if (item_count < 0) {
            return null;
        } else {
            Snapshot snap = new Snapshot();
            snap.uid = bundle_id;
            snap.item_count = item_count;
            return snap;
        }
    }

    /**
     * Writes the legacy snapshot table keyed by bundle_id, replacing any row with the same id.
     */
    @Deprecated
    public static boolean put_snapshot(@Nullable Snapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        ContentValues cv = new ContentValues(9);
        cv.put("bundle_id", snapshot.uid);
        cv.put("configuration_id", snapshot.configuration_id);
        cv.put("configuration_version_id", snapshot.configuration_version_id);
        cv.put("num_items", snapshot.item_count);
        cv.put("language", snapshot.language);
        cv.put("state", snapshot.state);
        return db.replace("snapshot", null, cv) != -1;
    }

    @Nullable
    public static SnapshotItem get_snapshot_item(long snapshot_id, long id) {
        return get_snapshot_item(db, snapshot_id, id);
    }

    @Nullable
    public static SnapshotItem get_snapshot_item(SQLiteDatabase database, long snapshot_id, long id) {
        // The item comes from the entry table; cached becomes true only if a version row exists
        // for exactly that id and version.
        SnapshotItem item = snapshot_entry_table.getSnapshotItem(snapshot_id, id);

        if (item != null) {
            // Check for a version entry in the db for this ID/version combination
            Cursor cursor = database.query("version", new String[]{"type"}, "id = ? AND version_id = ?", new String[]{item.uid + "", item.version_id + ""}, null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        item.cached = true;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return item;
    }

    @Nonnull
    public static List<SnapshotItem> get_tagged_snapshot_items(long snapshot_id, @Nonnull String tag, boolean required) {
        // The current language is passed only when required is true; otherwise null is passed.
        List<Long> ids = snapshot_entry_table.idsForTaggedItems(snapshot_id, tag, required ? get_language() : null);

        List<SnapshotItem> items = Lists.newArrayListWithCapacity(ids.size());
        // One entry-table read and one version query per id.
        for (Long id : ids) {
            // TODO: O(n) == bad
            items.add(get_snapshot_item(snapshot_id, id));
        }

        return items;
    }

    /**
     * Pages through the entry table, then marks cached on each item by rebinding one compiled
     * statement per item instead of compiling a query per row.
     */
    public static List<SnapshotItem> get_snapshot_items(long snapshot_id, int offset, int limit) {
        Debug.print("getting snapshot items at " + offset + " length " + limit, false);
        List<SnapshotItem> items = snapshot_entry_table.getSnapshotItems(snapshot_id, offset, limit);

        SQLiteStatement stmt = db.compileStatement("SELECT type FROM version WHERE id = ? AND version_id = ?;");
        for (SnapshotItem item : items) {
            // check for a version entry in the db for this id/version combination
            stmt.bindLong(1, item.uid);
            stmt.bindLong(2, item.version_id);
            try {
                // simpleQueryForString throws SQLiteDoneException, a SQLiteException, when no row
                // matches, so such items are left uncached by the catch below.
                if (stmt.simpleQueryForString() != null) {
                    item.cached = true;
                }
            } catch (SQLiteException e) {
                // no version row for this item
            }
        }
        stmt.close();

        return items;
    }

    public static boolean load_snapshot_entries(@Nonnull Snapshot snapshot, @Nonnull byte[] output_stream) {
        return snapshot_entry_table.addSnapshot(snapshot, output_stream);
    }

    /**
     * Wraps the id in a bare Snapshot so the same addSnapshot path is used.
     */
    public static boolean load_snapshot_entries(long snapshot_id, byte[] output_stream) {
        Snapshot snapshot = new Snapshot();
        snapshot.uid = snapshot_id;
        return snapshot_entry_table.addSnapshot(snapshot, output_stream);
    }

    public static boolean load_snapshot_entries(long snapshot_id, List<SnapshotItem> items) {
        return snapshot_entry_table.addSnapshotEntries(snapshot_id, items);
    }

    /**
     * Uses the active snapshot; while none is active (-1) every check returns false.
     */
    public static boolean snapshotItemExists(long id, long version_id) {
        return snapshotItemExists(id, version_id, Datastore.active_snapshot);
    }

    /**
     * Negative snapshot ids return false before the purchased tags are loaded.
     */
    public static boolean snapshotItemExists(long id, long version_id, long snapshot_id) {
        if (snapshot_id < 0) {
            return false;
        }
        return snapshotItemExists(id, version_id, snapshot_id, get_purchased_tags());
    }

    /**
     * Every snapshot check above ends here; the snapshot entry table decides using the given
     * parcel tags.
     */
    private static boolean snapshotItemExists(long id, long version_id, long snapshot_id, @Nullable Collection<String> purchased_tags) {
        if (snapshot_id < 0) {
            return false;
        }

        return snapshot_entry_table.snapshotItemExists(id, version_id, snapshot_id, purchased_tags);
    }

    //---------------------------------------------------------------------------- Simple Store Methods
    @Nullable
    public static String get_value(@Nullable String key) {
        // A null key, a missing key and a stored null value all return null, so callers cannot
        // tell them apart.
        if (key == null) {
            return null;
        }

        Cursor c = db.rawQuery("SELECT value FROM store WHERE key = ?", new String[] { key });
        try {
            if (c.moveToFirst()) {
                return c.getString(0);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * INSERT OR REPLACE on the primary key overwrites any existing value; always returns true, and
     * failures surface as exceptions.
     */
    public static boolean put_value(@Nonnull String key, @Nullable String value) {
        db.execSQL("INSERT OR REPLACE INTO store (key, value) VALUES (?, ?)", 
            new String[] {key, value});
        return true;
    }

    public static boolean delete_value(@Nonnull String key) {
        db.execSQL("DELETE FROM store WHERE key = ?", new String[] { key });
        return true;
    }

    /**
     * Filters the collection in place. It is cleared and refilled, in query order, with ids that
     * have a version row the active snapshot accepts; an id with several accepted versions is
     * added once for each. Example: input [5, 9] with only 5/2 accepted leaves [5].
     */
    public static void filter_available_uids(@Nonnull Collection<Long> uids) {
        // build query
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT v.id, v.version_id FROM version AS v");
        sb.append(" WHERE v.id IN (");
        boolean first = true;
        for (Long uid : uids) {
            // The ids are numbers written straight into the IN list, separated by commas.
            if (!first) {
                sb.append(',');
                sb.append(uid);
            } else {
                sb.append(uid.toString());
                first = false;
            }
        }
        sb.append(')');

        uids.clear();
        Cursor c = db.rawQuery(sb.toString(), null);
        try {
            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(0);
                    long version_id = c.getLong(1);

                    if (Datastore.snapshotItemExists(id, version_id)) {
                        uids.add(id);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Stored by ordinal, so reordering these constants would change the meaning of rows already in
     * purchased_tags.
     */
    public static enum TagState { DISABLED, PURCHASED, FULLY_DOWNLOADED }
    /**
     * Cache of fully downloaded tags; null means it must be reloaded from the table.
     */
    private static ArrayList<String> purchasedTags = null;

    public synchronized static boolean set_tag_state(@Nonnull String tag, @Nonnull TagState state) {
        // The cache is cleared before the write, so it is rebuilt on the next read even when the
        // write fails.
        Datastore.purchasedTags = null;

        try {
            db.execSQL("INSERT OR REPLACE INTO purchased_tags VALUES (?, ?)",
                    new Object[] {tag, state.ordinal()});
            return true;
        } catch (Exception e) {
            TristanLogger.error(e);
            return false;
        }
    }

    @Nonnull
    public synchronized static Collection<String> get_purchased_tags() {
        if (purchasedTags == null) {
            purchasedTags = new ArrayList<String>();

            // Only FULLY_DOWNLOADED tags count; PURCHASED rows are left out.
            String query = "SELECT tag FROM purchased_tags WHERE state = " + TagState.FULLY_DOWNLOADED.ordinal();
            Cursor c = db.rawQuery(query, new String[0]);
            try {
                while (c.moveToNext()) {
                    purchasedTags.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        // The cached list itself is returned and shared by all callers until set_tag_state clears
        // it.
        return purchasedTags;
    }

    @Nonnull
    public static TagState get_tag_state(@Nonnull String tag) {
        // DISABLED is returned when the tag has no row or its stored ordinal is beyond the known
        // constants.
        TagState state = TagState.DISABLED;
        Cursor c = db.rawQuery("SELECT state FROM purchased_tags WHERE tag = ?", new String[]{tag});
        try {
            if (c.moveToFirst()) {
                TagState[] values = TagState.values();
                int st = c.getInt(0);
                if (st < values.length) {
                  state = values[st];
                }
            }
        } finally {
            c.close();
        }

        return state;
    }

    public static void autopurchase() {
        for (Parcel parcel : iterateByTag(new TypeReference<Parcel>(){}, "autopurchase_android")){
            // Parcels whose tags contain the text autopurchase_android are visited; the tag's
            // value is the minimum app version. Example: value "2.3" with app version "2.4"
            // compares >= 0, so the parcel's product tag becomes FULLY_DOWNLOADED. An empty value
            // is skipped.
            String autopurchaseStr = new TagParser().valueForTag(parcel.tags, "autopurchase_android", "", "", null);
            if (!TextUtils.isEmpty(autopurchaseStr) && Platform.compareVersions(Platform.getApplicationVersion(), autopurchaseStr)>= 0) {
                set_tag_state(parcel.product_tag, TagState.FULLY_DOWNLOADED);
            }
        }
    }

    /**
     * True when any version row exists for the pair, whichever snapshot it belongs to.
     */
    public static boolean exists_model(long id, long version_id) {
        Cursor c = db.rawQuery("SELECT 1 FROM version WHERE id = ? AND version_id = ?", new String[] {Long.toString(id), Long.toString(version_id)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Moves the cursor onto the wanted row so the caller can read its content. A row whose version
     * equals version_id wins at once; with a negative version_id, the first row the snapshot
     * accepts wins. col_id 0 means use the given id; otherwise each row's id is read. Example:
     * rows for id 7 with versions 3 and 4, snapshot accepting 7/4: version -1 stops on 4, version
     * 3 stops on 3.
     */
    private static boolean advance_cursor_to_version_id(@Nonnull Cursor cursor, int col_version_id, long id, int col_id, long version_id, long snapshot_id) {
        if (cursor.moveToFirst()) {
            do {
                if (col_id != 0) {
                    id = cursor.getLong(col_id);
                }
                long cursor_version_id = cursor.getLong(col_version_id);
                if (cursor_version_id == version_id) {
                    return true;
                } else if (version_id < 0 && Datastore.snapshotItemExists(id, cursor_version_id, snapshot_id)) {
                    return true;
                }
            } while (cursor.moveToNext());

            return false;
        } else {
            return false;
        }
    }

    /**
     * Reads the type string of the id's first version row and returns the registered class with
     * that name; null when there is no row or no registration.
     */
    @Nullable
    public static Class<? extends VersionedModel> typeFor(long id) {
        String type = model_lookup_type(id);
        for (Map.Entry<Class<? extends VersionedModel>, String> entry : typeNames().entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Nullable
    public static Class<? extends VersionedModel> typeForNamed(@Nullable String name) {
        if (name == null) {
            return null;
        }
        String type = model_lookup_type_by_name(name);
        for (Map.Entry<Class<? extends VersionedModel>, String> entry : typeNames().entrySet()) {
            if (entry.getValue().equals(type)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the type of the first version row for the id, or null when none exists.
     */
    @Nullable
    public static String model_lookup_type(long id) {
        String[] cols = {"type"};
        String[] args = {Long.toString(id)};

        Cursor cursor = db.query("version", cols, "id = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public static String model_lookup_name(long id) {
        String[] cols = {"name"};
        String[] args = {Long.toString(id)};

        Cursor cursor = db.query("version", cols, "id = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    @Nullable
    private static String model_lookup_type_by_name(@Nonnull String name) {
        String[] cols = {"type"};
        String[] args = {name};

        Cursor cursor = db.query("version", cols, "name = ?", args, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns false when the id has no version row or the given version is not deleted. The name
     * is read before the delete because afterwards the row may be gone; a named model also loses
     * its content file, and its lookup rows are removed last.
     */
    private static boolean delete_model(long id, long version_id) {
        if (model_lookup_type(id) == null) {
            return false;
        }
        String name = model_lookup_name(id);
        String[] args = {Long.toString(id), Long.toString(version_id)};
        boolean delete_succeeded = db.delete("version", "id = ? AND version_id = ?", args) > 0;
        if (!delete_succeeded) {
            return false;
        }

        // Delete the content file, if any, that is associated with this model
        if (name != null) {
            String path = FileVersion.get_path(name, id, version_id);
            Platform.deleteFile(path);
        }

        // Remove from the field lookup table
        LookupHandler.delete_model(id, version_id);

        return true;
    }

    //---------------------------------------------------------------------------- Map Methods
    @Nullable
    public static SiteMap get_map(long id) {
        // get the map from the snapshot in the datastore
        return getVersionById(id, SiteMap.class);
    }

    @Nullable
    public static SiteMap get_map(String pdfUrl) {
        // get the map from the snapshot in the datastore
        return getVersionByName(pdfUrl, SiteMap.class);
    }

    //----------------------------------------------------------------------------  File Methods
    @Nullable
    public static FileVersion get_file(long id) {
        return getVersionById(id, FileVersion.class);
    }

    /**
     * Passes snapshot -1, so only the exact version is loaded, whichever snapshot it is in.
     */
    @Nullable
    public static FileVersion get_file(long id, long version) {
        return getVersionByVersionId(id, version, -1, FileVersion.class);
    }

    /**
     * Builds "files/<id>_<version>" plus StringUtils' extension string for the stored name, for
     * example "files/12_3" for id 12, version 3. Returns "" when the version row does not exist.
     */
    @Nonnull
    public static String get_file_path(long file_id, long file_version) {
        String[] args = {Long.toString(file_id), Long.toString(file_version)};
        Cursor c = db.rawQuery("SELECT name FROM version AS f WHERE id = ? AND version_id = ?", args);
        if (c.moveToFirst()) {
            String name = c.getString(0);
            c.close();
            return "files/" + file_id + "_" + file_version + StringUtils.getExtensionString(name);
        } else {
            c.close();
            return "";
        }
    }

    /**
     * Uses the first version row with this name, whichever snapshot it is in, and builds the same
     * "files/<id>_<version>" form as get_file_path; null for a null or unknown name.
     */
    @Nullable
    public static String get_file_name(@Nullable String name) {
        if (name == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT f.id, f.version_id");
        builder.append(" FROM version AS f WHERE name = ?");

        String[] args = {name};
        Cursor c = db.rawQuery(builder.toString(), args);
        if (c.moveToFirst()) {
            long uid = c.getLong(0);
            long version = c.getLong(1);
            String ext = StringUtils.getExtensionString(name);
            String read_name = String.format(Locale.US, "files/%d_%d%s", uid, version, ext);
            c.close();
            return read_name;
        } else {
            c.close();
            return null;
        }
    }

    @Nullable
    public static FileVersion get_file(@Nullable String name) {
        return getVersionByName(name, FileVersion.class);
    }

    private static boolean delete_file(long file_id, long version_id) {
        try {
            FileVersion file = get_file(file_id, version_id);
            if (file == null) {
                return false;
            }

            boolean success = true;
            String[] args = {Long.toString(file_id), Long.toString(version_id)};
            success &= db.delete("file", "id = ? AND version_id = ?", args) > 0;
            String path = file.get_path();
            if (Platform.fileExists(path)) {
                Platform.deleteFile(path);
            }

            return success;
        } catch (IllegalStateException e) {
            // get_file or get_path may throw IllegalStateException; that counts as not deleted.
            return false;
        }
    }

    @Nullable
    public static Annotation get_annotation(long id) {
        return getVersionById(id, Annotation.class);
    }

    /**
     * The lookup field name shared with the annotation extractor registered in the static block
     * below.
     */
    public static final String K_LOOKUP_ANNOTATION_MAP = "map";
    public static void get_annotations_by_map(@Nonnull List<Annotation> annotations, long map_id) {
        // Offset 0 and limit 0 mean no paging: every annotation on the map is returned.
        get_annotations_by_map(annotations, map_id, (short) 0, (short) 0);
    }
    /**
     * Clears the list, then walks the map's annotation ids in lookup order. Example: ids a..g with
     * offset 2 and limit 3 give c, d, e. A limit of 0 or less means no limit, and ids that fail to
     * load are added as null.
     */
    public static void get_annotations_by_map(@Nonnull List<Annotation> annotations, long map_id, short offset, short limit) {
        annotations.clear();

        int count = 0;
        for (long id : LookupHandler.lookup_field("annotation", K_LOOKUP_ANNOTATION_MAP, map_id + "")) {
            if (offset <= 0) {
                annotations.add(getVersionById(id, Annotation.class));
                count++;
            } else {
                offset--;
            }
            if (limit > 0 && count >= limit) break;
        }
    }

    //---------------------------------------------------------------------------- Versioned Model Methods
    @Nullable
    public static String get_version(long id) {
        // Version -1 selects whichever stored version the active snapshot accepts.
        return get_version(id, -1, Datastore.active_snapshot);
    }

    @Nullable
    public static String get_version(long id, long version_id) {
        return get_version(id, version_id, Datastore.active_snapshot);
    }

    @Nullable
    public static String get_version(long id, long version_id, long snapshot_id) {
        try (Cursor cursor = db.rawQuery("SELECT v.version_id, v.content FROM version AS v WHERE v.id = ?", new String[]{Long.toString(id)})) {
           // Column 0 is the version and the id comes from the argument; the content in column 1
           // is read while the cursor is still open.
           return advance_cursor_to_version_id(cursor, 0, id, 0, version_id, snapshot_id) ? cursor.getString(1) : null;
        }
    }

    @Nullable
    public static String get_version_by_name(@Nullable String name) {
        return get_version_by_name(name, -1, Datastore.active_snapshot);
    }

    @Nullable
    public static String get_version_by_name(@Nullable String name, long version_id) {
        return get_version_by_name(name, version_id, Datastore.active_snapshot);
    }

    @Nullable
    public static String get_version_by_name(@Nullable String name, long version_id, long snapshot_id) {
        try (Cursor cursor = db.rawQuery("SELECT v.version_id, v.content, v.id FROM version AS v WHERE v.name = ?", new String[]{name})) {
            // Here the id comes from column 2 of each row, since rows with the same name may
            // belong to different ids.
            return advance_cursor_to_version_id(cursor, 0, 0, 2, version_id, snapshot_id) ? cursor.getString(1) : null;
        }
    }

    /**
     * Uses the active snapshot.
     */
    public static void get_versions_by_type(@Nonnull ByteArrayOutputStream output_stream, @Nonnull String type, int offset, int limit) throws IOException {
        get_versions_by_type(output_stream, type, Datastore.active_snapshot, offset, limit);
    }

    /**
     * Writes a JSON array of raw content strings into the stream. LIMIT and OFFSET apply in SQL
     * before the snapshot check, so a page can hold fewer items than limit: 100 rows of which 40
     * are rejected give 60 elements.
     */
    public static void get_versions_by_type(@Nonnull ByteArrayOutputStream output_stream, @Nonnull String type, long snapshot_id, int offset, int limit) throws IOException {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT v.id, v.version_id, v.content");
        sql.append(" FROM version as v");
        sql.append(" WHERE v.type = ?");
        sql.append(" ORDER BY v.id ASC");
        sql.append(" LIMIT ?");
        sql.append(" OFFSET ?");

        String[] args = {type, Integer.toString(limit), Integer.toString(offset)};
        Cursor cursor = db.rawQuery(sql.toString(), args);
        try {
            output_stream.write('[');
            if (cursor.moveToFirst()) {
                int c = 0;
                do {
                    long id = cursor.getLong(0);
                    long version_id = cursor.getLong(1);
                    if (Datastore.snapshotItemExists(id, version_id, snapshot_id)) {
                        // A comma is written only before the second and later accepted items,
                        // keeping the array valid.
                        if (c++ > 0) {
                            output_stream.write(',');
                        }
                        output_stream.write(cursor.getString(2).getBytes());
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        output_stream.write(']');
    }

    /**
     * Returns a lazy collection: no query runs until it is iterated. Throws if the type is not
     * registered.
     */
    @Nonnull
    public static <T extends VersionedModel> Collection<T> iterateByTag(
            @Nonnull TypeReference<T> type,
            @Nonnull String tag) {

        Class<T> klass = (Class<T>)type.getType();
        String typeName = Preconditions.checkNotNull(
                Datastore.typeNames().get(klass),
                "Type not registered: {}", klass);

        String query = new StringBuilder()
                .append("SELECT v.id, v.version_id, v.content")
                .append(" FROM version AS v")
                .append(" WHERE v.type = ? AND v.tags LIKE ?")
                .append(" ORDER BY v.id ASC")
                .toString();

        // LIKE with %tag% matches any substring of the tags text, so "free" also matches
        // "freebie", and % or _ inside tag act as wildcards.
        String[] args = {typeName, "%"+tag+"%"};

        return new VersionedObjectCollection<T>(type, query, args);
    }

    /**
     * Returns the total number of matching items the active snapshot accepts, but adds only those
     * in [offset, offset + limit); a limit of 0 or less adds all. Example: 7 matches, offset 2,
     * limit 3 add the 3rd to 5th and return 7.
     */
    public static int get_versions_by_tag(@Nonnull List<String> output_list, @Nonnull String type, @Nonnull String tag, int offset, int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT v.id, v.version_id, v.content");
        sql.append(" FROM version AS v");
        sql.append(" WHERE v.type = ? AND v.tags LIKE ?");
        sql.append(" ORDER BY v.id ASC");

        String[] args = {type, "%"+tag+"%"};
        Cursor cursor = db.rawQuery(sql.toString(), args);
        int count = 0;
        try {
            output_list.clear();
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(0);
                    long version_id = cursor.getLong(1);
                    if (Datastore.snapshotItemExists(id, version_id)) {
                        if (limit <= 0 || (count >= offset && count < offset + limit)) {
                            output_list.add(cursor.getString(2));
                        }
                        count++;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * Returns false for null or a failed insert. Field values are registered with the lookup
     * handler only after the row is inserted, so lookups never point at missing rows.
     */
    public boolean put_version(@Nullable JSONObject object) {
        boolean success = false;
        if (object != null) {
            // Compiled once per instance and reused; finish() closes it.
            if (put_version_stmt == null) {
                put_version_stmt = db.compileStatement("INSERT INTO version (id, version_id, type, name, tags, content) VALUES (?, ?, ?, ?, ?, ?);");
            }

            long id = Model.int64_for_key(object, "id");
            long version_id = Model.int64_for_key(object, "version_id");
            String type = Model.string_for_key(object, "type");
            String name = Model.string_for_key(object, "name");
            String tags = Model.string_for_key(object, "tags");
            // The whole object is serialized as the stored content, and later reads decode this
            // text.
            String content = JSON.toJSON(object);

            // bindString throws on null, so type, name and tags must be present in the object.
            put_version_stmt.bindLong(1, id);
            put_version_stmt.bindLong(2, version_id);
            put_version_stmt.bindString(3, type);
            put_version_stmt.bindString(4, name);
            put_version_stmt.bindString(5, tags);
            put_version_stmt.bindString(6, content);

            success = put_version_stmt.executeInsert() != -1;

            if (success) {
                lookupHandler.put_model(id, version_id, type, object);
            }
        }
        return success;
    }

    //----------------------------------------------------------------------------  Model Methods
    @Nullable
    public static VersionedModel getVersionById(long id) {
        // The model class is taken from the stored type; unknown ids return null.
        return getVersionByVersionId(id, -1, Datastore.active_snapshot, Datastore.typeFor(id));
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionById(long id, @Nonnull Class<T> type) {
        return getVersionByVersionId(id, -1, Datastore.active_snapshot, type);
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionById(long id, long snapshot_id, @Nonnull Class<T> type) {
        return getVersionByVersionId(id, -1, snapshot_id, type);
    }

    /**
     * Returns null for id 0, a null type, an id with no type, or a class mismatch. The requested
     * class must be the stored class or one of its subclasses, otherwise the mismatch is logged.
     * Missing content and decoding errors are also logged and give null.
     */
    @Nullable
    public static <T extends VersionedModel> T getVersionByVersionId(long id, long versionId, long snapshot_id, @Nullable Class<T> type) {
        if (id == 0 || type == null) {
            return null;
        }

        Class<?> expected_type = typeFor(id);
        if (expected_type == null) {
            return null;
        } else if (!expected_type.isAssignableFrom(type)) {
            TristanLogger.error(new IllegalArgumentException("Model type: " + type + ", does not match data for model with uid: " + id));
            return null;
        }

        // With versionId -1 the version comes from snapshot_id; a non-negative versionId is loaded
        // even if the snapshot does not accept it.
        String content = get_version(id, versionId, snapshot_id);
        if (content == null) {
            TristanLogger.error(new IllegalStateException("Missing data for " + type.getSimpleName() + ": " + id + " in snapshot: " + snapshot_id));
            return null;
        }

        try {
            return Model.objectmapper.readValue(content, type);
        } catch (Exception e) {
            TristanLogger.error(e, "While decoding model data for " + type.getSimpleName() + ": " + id + " in snapshot: " + snapshot_id);
        }

        return null;
    }

    @Nullable
    public static VersionedModel getVersionByName(@Nullable String name) {
        return getVersionByName(name, Datastore.active_snapshot, Datastore.typeForNamed(name));
    }

    @Nullable
    public static <T extends VersionedModel> T getVersionByName(@Nullable String name, @Nonnull Class<T> type) {
        return getVersionByName(name, Datastore.active_snapshot, type);
    }

    /**
     * Same flow as the id variant, keyed by name; here the requested class must be the stored
     * class or one of its supertypes, otherwise the mismatch is logged and null returned.
     */
    @Nullable
    public static <T extends VersionedModel> T getVersionByName(@Nullable String name, long snapshot_id, @Nullable Class<T> type) {
        if (name == null || type == null) {
            return null;
        }

        Class<?> expected_type = typeForNamed(name);
        if (expected_type == null) {
            return null;
        } else if (!type.isAssignableFrom(expected_type)) {
            TristanLogger.error(new IllegalArgumentException("Model type: " + type + ", does not match data for model with name: " + name));
            return null;
        }

        // Always asks for version -1, so the version the snapshot accepts is used.
        String content = get_version_by_name(name, -1, snapshot_id);
        if (content == null) {
            TristanLogger.error(new IllegalStateException("Missing data for " + type.getSimpleName() + ": " + name + " in snapshot: " + snapshot_id));
            return null;
        }

        try {
            return Model.objectmapper.readValue(content, type);
        } catch (Exception e) {
            TristanLogger.error(e, "While decoding model data for " + type.getSimpleName() + ": " + name + " in snapshot: " + snapshot_id);
        }

        return null;
    }

    //---------------------------------------------------------------------------- I18N & Model Methods
    @Nullable
    public static Stop getStopById(long id) { return getVersionById(id, Stop.class); }
    @Nullable
    public static Artwork getArtworkById(long id) { return getVersionById(id, Artwork.class); }
    @Nullable
    public static Artist getArtistById(long id) { return getVersionById(id, Artist.class); }
    @Nullable
    public static Tour getTour(long id) { return getVersionById(id, Tour.class); }

    //-------------------------------------------------------------------------------- Begin Search Section
    //

    private static class Counter<T> {
        /**
         * data is a matched id, count how many query words matched it (1 when first seen), and
         * found whether the current word has already counted it.
         */
        public T data;
        public int count;
        public boolean found;
        public Counter(T data) {
            this.data = data;
            this.count = 1;
            this.found = true;
        }

    }

    /**
     * Counts, per result id, how many query words matched it. With require_all_words only ids
     * matched by every word are kept; otherwise all ids are listed by descending count. Example:
     * "red boat", red gives {4, 9} and boat gives {9, 11}; the counts are 4:1, 9:2, 11:1, so all
     * words yields [9] and ranking yields [9, 4, 11].
     */
    public static void getIdsByQuery(@Nonnull List<Long> result,
                                     @Nonnull String query,
                                     @Nonnull FullTextSearch search,
                                     boolean require_all_words) {
        result.clear();

        List<Counter<Long>> counterList = new ArrayList<Counter<Long>>();
        // Splitting on single spaces means a double space produces an empty word, which still
        // counts toward words.length.
        String[] words = query.split(" ");
        List<Integer> nodeIds = new ArrayList<Integer>();
        List<Long> results = new ArrayList<Long>();
        int maxCount = 0;

        for(int i = 0; i < words.length; i++) {
            // found is reset for every word so each id is counted at most once per word, even when
            // several nodes return it.
            for(int j = 0; j < counterList.size(); j++) {
                counterList.get(j).found = false;
            }
            try {
                search.getNodesForKeyword(nodeIds, words[i], false);
                for(int k = 0; k < nodeIds.size(); k++) {
                    search.getResultsForNode(results, nodeIds.get(k));
                    for(int l = 0; l < results.size(); l++) {
                        boolean found = false;
                        // Linear search over all counters, so cost grows with the number of
                        // distinct results times the results per word.
                        for(int m = 0; !found && m < counterList.size(); m++) {
                            if(counterList.get(m).data.equals(results.get(l))) {
                                if(!counterList.get(m).found) {
                                    counterList.get(m).count++;
                                    counterList.get(m).found = true;
                                }
                                if(maxCount <= counterList.get(m).count) {
                                    maxCount = counterList.get(m).count;
                                }
                                found = true;
                            }
                        }
                        if(!found) {
                            counterList.add(new Counter<Long>(results.get(l)));
                            if(maxCount <= 1) {
                                maxCount = 1;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                TristanLogger.error(e);
            }
        }

        // A word whose lookup threw adds no matches but still counts in words.length.
        if(require_all_words) {
            for(int k = 0; k < counterList.size(); k++) {
                if(counterList.get(k).count == words.length) {
                    result.add(counterList.get(k).data);
                }
            }
        } else {
            // From the highest count down to 1; ids with equal counts keep the order in which they
            // were first seen.
            for(int i = maxCount; i > 0; i--) {
                for(int j = 0; j < counterList.size(); j++) {
                    if(counterList.get(j).count == i) {
                        result.add(counterList.get(j).data);
                    }
                }
            }
        }
    }

    @Nonnull
    public static List<Long> lazyTextQuery(@Nonnull String query, @Nonnull FullTextSearch search) {
        List<Long> ret = new LinkedList<Long>();
        // Accents are removed and the text lowercased before searching, and every word is
        // required.
        query = Util.removeAccents(query);
        query = query.toLowerCase();
        getIdsByQuery(ret, query, search, true);
        return ret;
    }

    @Nonnull
    public static <T extends VersionedModel> List<T> eagerTextQuery(@Nonnull String query, @Nonnull FullTextSearch search, @Nonnull final Class<T> klass) {
        // Lists.transform returns a view: each access decodes the model again, nothing is cached,
        // and ids that fail to load read as null.
        return Lists.transform(lazyTextQuery(query, search), new Function<Long, T>() {
            @Override
            public T apply(Long id) {
                return Datastore.getVersionById(id, klass);
            }
        });
    }

    //-------------------------------------------------------------------------------- End Search Section

    @Nonnull
    public static List<Long> getTourIds () {
        List<Long> ids = new ArrayList<Long>();
        ByteArrayOutputStream tours = new ByteArrayOutputStream();
        try {
            // Only the first 100 tour rows by id are read, before snapshot filtering, so tours
            // beyond that row are not returned.
            get_versions_by_type(tours, "tour", 0, 100);
        } catch (IOException e) {
            TristanLogger.error(e);
            return ids;
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode entries = null;
        try {
            // The serialized array is parsed back; parse failure is logged and yields an empty
            // list.
            entries = mapper.readValue(tours.toString(), JsonNode.class);
        } catch (Exception e) {
            TristanLogger.error(e);
        }
        if(entries != null){
            for(int i = 0; i < entries.size(); i++){
                JsonNode node = entries.get(i);
                if(node != null){
                    JsonNode typeNode = node.get("type");
                    // Only entries whose type field equals "tour" and that carry an id contribute.
                    if(typeNode != null && typeNode.textValue().equals("tour")){
                        JsonNode idNode = node.get("id");
                        if(idNode != null){
                            ids.add(idNode.longValue());
                        }
                    }
                }
            }
        }
        return ids;
    }

    @Nonnull
    public static List<Long> getStopIds () {
        List<Long> ids = new ArrayList<Long>();
        ByteArrayOutputStream stops = new ByteArrayOutputStream();
        try {
            // Same approach as getTourIds, limited to the first 10000 stop rows.
            get_versions_by_type(stops, "stop", 0, 10000);
        } catch (IOException e) {
            TristanLogger.error(e);
            return ids;
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode entries = null;
        try {
            entries = mapper.readValue(stops.toString(), JsonNode.class);
        } catch (Exception e) {
            TristanLogger.error(e);
        }
        if(entries != null){
            for(int i = 0; i < entries.size(); i++){
                JsonNode node = entries.get(i);
                if(node != null){
                    JsonNode typeNode = node.get("type");
                    if(typeNode != null && typeNode.textValue().equals("stop")){
                        JsonNode idNode = node.get("id");
                        if(idNode != null){
                            ids.add(idNode.longValue());
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Filled by the static block below.
     */
    private static final Map<Class<? extends VersionedModel>, String> typeNameDefaults = Maps.newHashMap();
    /**
     * Entries here take precedence over the defaults with the same class.
     */
    private static final Map<Class<? extends VersionedModel>, String> typeNameOverrides = Maps.newHashMap();
    /**
     * Merged view, rebuilt lazily; set to null whenever either map changes.
     */
    private static ImmutableMap<Class<? extends VersionedModel>, String> typeNames;

    private static void registerTypeName(
            @Nonnull String type_name,
            @Nonnull TypeReference<? extends VersionedModel> type) {
        typeNameDefaults.put((Class<? extends VersionedModel>) type.getType(), type_name);
        // Clearing the cache makes the next typeNames() call include the new entry.
        typeNames = null;
    }

    public static void registerTypeNameOverride(
            @Nonnull String type_name,
            @Nonnull TypeReference<? extends VersionedModel> type) {
        typeNameOverrides.put((Class<? extends VersionedModel>) type.getType(), type_name);
        typeNames = null;
    }

    @Nonnull
    public static Map<Class<? extends VersionedModel>, String> typeNames() {
        if (typeNames == null) {
            Map<Class<? extends VersionedModel>, String> result = Maps.newHashMap();
            result.putAll(typeNameDefaults);
            // Overrides are put after defaults so they win: an override of Stop to another name
            // replaces "stop" for that class.
            result.putAll(typeNameOverrides);
            typeNames = ImmutableMap.copyOf(result);
        }
        return typeNames;
    }

    /**
     * Tries the exact class first, then the first registered supertype found while walking the
     * map; null when neither exists.
     */
    @Nonnull
    public static <T extends VersionedModel> String typeNameFromType(@Nonnull Class<T> klass) {
        String string = typeNames().get(klass);
        if (string == null) {
            // look for a superclass in the type map
            for (Map.Entry<Class<? extends VersionedModel>, String> entry : typeNames().entrySet()) {
                if (entry.getKey().isAssignableFrom(klass)) {
                    string = entry.getValue();
                    break;
                }
            }
        }
        return string;
    }

    static {
        // Binds each model class to the type string stored in the version table's type column.
        registerTypeName("tour", new TypeReference<Tour>() {
        });
        registerTypeName("stop", new TypeReference<Stop>() {
        });
        registerTypeName("artworkv2", new TypeReference<Artwork>() {
        });
        registerTypeName("artistv2", new TypeReference<Artist>() {
        });
        registerTypeName("videostop", new TypeReference<VideoStop>() {
        });
        registerTypeName("parcel", new TypeReference<Parcel>() {
        });
        registerTypeName("map", new TypeReference<SiteMap>() {
        });
        registerTypeName("stop_group", new TypeReference<StopGroup>() {
        });
        registerTypeName("file", new TypeReference<FileVersion>() {
        });
        registerTypeName("map", new TypeReference<SiteMap>() {
        });
        registerTypeName("annotation", new TypeReference<Annotation>() {
        });
        registerTypeName("beacon", new TypeReference<AutourBeacon>() {
        });
    }

    /**
     * Greedy 0* backtracks so .+ keeps at least one character: "0042" gives "42", "000" gives "0",
     * and an empty string does not match.
     */
    @Nonnull
    private static Pattern reLeadingZero = Pattern.compile("^0*(.+)");
    @Nonnull
    public static String stripCodeZeros(@Nonnull String raw) {
        // Trimming first lets " 007 " become "7".
        raw = raw.trim();

        Matcher m = reLeadingZero.matcher(raw);
        if (m.matches()) {
            return m.group(1);
        } else {
            return "";
        }
    }

    /**
     * The code is normalized the same way as the stop code extractor, so "0012" finds a stop
     * stored as "12". Returns the first fetched stop that has a language, or null.
     */
    @Nullable
    public static Stop lookupStopByCode(@Nonnull String code) {
        code = stripCodeZeros(code);

        List<Stop> stops = LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, code, Stop.class);
        for (Stop stop : stops) {
            if (stop.hasLanguage()) {
                return stop;
            }
        }

        return null;
    }

    // Returns all the stops which match the code.
    @Nonnull
    public static List<Stop> lookupStopsByCode(@Nonnull String code) {
        code = stripCodeZeros(code);

        // Same normalization and filtering as lookupStopByCode, but every stop that has a language
        // is kept.
        List<Stop> result = new ArrayList<>();
        List<Stop> stops = LookupHandler.fetch_field(K_LOOKUP_STOP_CODE, code, Stop.class);
        for (Stop stop : stops) {
            if (stop.hasLanguage()) {
                result.add(stop);
            }
        }

        return result;
    }

    // TODO: Make this private?
    public static final String K_LOOKUP_FILE_LANGUAGE = "content_language";
    /**
     * Lookup field for file rows pointing at their original file; associatedFileIDs reads it.
     */
    public static final String K_LOOKUP_FILE_ORIGINAL = "original_file_id";
    public static final String K_LOOKUP_STOP_CODE = "code";
    static {
        // TODO: schedule task to lookup all files in the DB to see if the language is mismatched and delete them
        LookupHandler.registerExtractor("file", K_LOOKUP_FILE_LANGUAGE, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(@Nonnull JSONObject json, @Nonnull String field) throws JSONException {
                // org.json's getString throws JSONException when the key is missing; that
                // exception is left to LookupHandler. Empty or blank values give null.
                String language = json.getString(K_LOOKUP_FILE_LANGUAGE);
                if (language != null && language.trim().length() > 0) {
                    return ImmutableList.of(language.trim());
                }
                return null;
            }

            @Override
            public int getFieldVersion(@Nonnull String field) {
                return 0;
            }
        });
        LookupHandler.registerExtractor("file", K_LOOKUP_FILE_ORIGINAL, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(@Nonnull JSONObject json, @Nonnull String field) throws JSONException {
                // optLong falls back to 0, so only positive original ids are recorded.
                long original = json.optLong(K_LOOKUP_FILE_ORIGINAL, 0);
                if (original > 0) {
                    return ImmutableList.of(original + "");
                }
                return null;
            }

            @Override
            public int getFieldVersion(String field) {
                return 0;
            }
        });
        LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_CODE, new LookupHandler.IFieldExtractor() {
            @Override
            @Nullable
            public List<String> getValuesForField(@Nonnull JSONObject json, @Nonnull String field) throws JSONException {
                // Stored codes are stripped exactly as lookupStopByCode strips its input, so both
                // sides compare equal.
                String code = json.getString(K_LOOKUP_STOP_CODE);
                if (code != null) {
                    code = stripCodeZeros(code);
                    if (code.length() > 0) {
                        return ImmutableList.of(code);
                    }
                }
                return null;
            }

            @Override
            public int getFieldVersion(@Nonnull String fieldName) {
                return 3; // Version 3 is stripping all the leading zeros from stop codes
            }
        });
        LookupHandler.registerExtractor("tour", "stops", new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(@Nonnull JSONObject json, @Nonnull String field) throws JSONException {
                // Non-numeric entries read as 0 through optLong and are skipped; the remaining
                // stop ids let tourFromStopId find tours containing a stop.
                JSONArray stops = json.getJSONArray("stops");
                List<String> ids = new ArrayList<>(stops.length());
                for (int i = 0; i < stops.length(); i++) {
                    long stopId = stops.optLong(i, 0);
                    if (stopId != 0) {
                        ids.add("" + stopId);
                    }
                }
                return ids;
            }

            @Override
            public int getFieldVersion(@Nonnull String field) {
                return 0;
            }
        });
        LookupHandler.registerExtractor("annotation", K_LOOKUP_ANNOTATION_MAP, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(@Nonnull JSONObject json, @Nonnull String field) throws JSONException {
                // The trimmed map reference is stored, so get_annotations_by_map can find
                // annotations by map id.
                String map = json.getString(K_LOOKUP_ANNOTATION_MAP);
                if (map != null && map.trim().length() > 0) {
                    return ImmutableList.of(map.trim());
                }
                return null;
            }

            @Override
            public int getFieldVersion(@Nonnull String field) {
                return 0;
            }
        });
    }

    // TODO: Make this private?
    public static final String K_LOOKUP_STOP_MAP = "map";
    // TODO: Should stop.map lookups return stops missing translation?
    @Nullable
    public static String mapNameFromStopLocation(@Nonnull String location) {
        // Example: "Gallery A: 3" gives "Gallery A", while "", ":x" and "::" give null. Splitting
        // "::" yields an empty array, which is why the length is checked.
        if (!TextUtils.isEmpty(location)) {
            String[] locationComponents = location.split(":");
            if (locationComponents.length > 0) {
                String mapName = locationComponents[0].trim();
                if (!TextUtils.isEmpty(mapName)) {
                    return mapName;
                }
            }
        }
        return null;
    }
    /**
     * Registered only when this is called, unlike the extractors in the static block; a stop
     * without a map name yields an empty list rather than null.
     */
    public static void registerStopMapLookup() {
        LookupHandler.registerExtractor("stop", K_LOOKUP_STOP_MAP, new LookupHandler.IFieldExtractor() {
            @Override
            public List<String> getValuesForField(@Nonnull JSONObject json, @Nonnull String field) throws JSONException {
                String map = mapNameFromStopLocation(json.getString("location"));
                if (map != null) {
                    return ImmutableList.of(map);
                } else {
                    return ImmutableList.of();
                }
            }

            @Override
            public int getFieldVersion(@Nonnull String field) {
                return 1;
            }
        });
    }

    // TODO: Make this private?
    public static final String K_LOOKUP_STOP_TOUR = "stops";
    /**
     * Uses the tour "stops" extractor, returning the first tour that lists the stop.
     */
    @Nullable
    public static Tour tourFromStopId(long stopId) {
        return LookupHandler.fetch_first(K_LOOKUP_STOP_TOUR, stopId + "", Tour.class);
    }
    @Nonnull
    public static List<Tour> toursFromStopId(long stopId) {
        return LookupHandler.fetch_field(K_LOOKUP_STOP_TOUR, stopId + "", Tour.class);
    }

    /**
     * Exact class match only, unlike typeNameFromType; checkNotNull throws when the class is not
     * registered.
     */
    @Nonnull
    public static String typeNameForType(@Nonnull TypeReference<? extends VersionedModel> typeRef) {
        Class<?> type = (Class<?>) typeRef.getType();
        return Preconditions.checkNotNull(typeNames().get(type), "Type not registered: {}", typeRef.getType());
    }

    @Nonnull
    public static <T extends VersionedModel> Collection<T> iterate(@Nonnull TypeReference<T> type) {
        return new VersionedObjectCollection<>(type);
    }

    @Nonnull
    public static <T extends VersionedModel> Collection<T> iterate(@Nonnull TypeReference<T> type, long snapshot_id) {
        return new VersionedObjectCollection<>(snapshot_id, type);
    }

    /**
     * Filters with the bundle's parcel tags instead of the purchased tags.
     */
    @Nonnull
    public static <T extends VersionedModel> Collection<T> iterateUnpurchased(@Nonnull TypeReference<T> type, long snapshot_id) {
        return new VersionedObjectCollection<>(snapshot_id, type, Preconditions.checkNotNull(snapshot_entry_table.parcelTagsForBundle(snapshot_id)));
    }

    /**
     * Aliasing id as _id gives the cursor the column Android cursor adapters expect. Rows are kept
     * only if the active snapshot, read when each row is checked, accepts them.
     */
    @Nonnull
    public static Cursor cursor(@Nonnull TypeReference<? extends VersionedModel> untyped_type) {
        String typeName = typeNameForType(untyped_type);
        return Cursors.filter(db.rawQuery("SELECT v.id AS _id, v.version_id, v.content FROM version as v WHERE v.type = ? ORDER BY v.id ASC", new String[]{typeName}), new Predicate<Cursor>() {
            @Override
            public boolean apply(Cursor c) {
                long id = c.getLong(0);
                long version_id = c.getLong(1);
                return Datastore.snapshotItemExists(id, version_id, Datastore.active_snapshot);
            }
        });
    }

    /**
     * Falls back to the "en" entry when lang has no entry; null when neither exists.
     */
    @Nullable
    public static <T> T byLanguage(@Nonnull Map<String, T> i18n, @Nullable String lang) {
        // TODO: support es-ES in addition to es
        T value = i18n.get(lang);
        if (value == null) {
            // default to english
            value = i18n.get("en");
        }
        return value;
    }

    /**
     * Column 2 is content, matching the column order of cursor().
     */
    @Nullable
    public static <T extends VersionedModel> T getObject(@Nonnull TypeReference<T> type, @Nonnull Cursor cursor) {
        try {
            return Model.objectmapper.readValue(cursor.getString(2), type);
        } catch (IOException e) {
            TristanLogger.error(e);
        }
        return null;
    }

    /* Uses a comparator and iterator to create a sorted list, sorted in-memory. */
    @Nonnull
    public static <T extends VersionedModel> List<T> sortedVersions(@Nonnull TypeReference<T> type, @Nonnull Comparator<T> comp) {
        List<T> list = new ArrayList<>(iterate(type));
        Collections.sort(list, comp);
        return list;
    }

    /**
     * Orders by the "ordinal" tag value, ascending, by subtracting the two ints.
     */
    public static class TaggedOrdinalComparator<T extends VersionedModel> implements Comparator<T> {
        public int compare(@Nonnull T t1, @Nonnull T t2) {
            return new TagParser().intValueForTag(t1.tags, "ordinal")
                    - new TagParser().intValueForTag(t2.tags, "ordinal");
        }
    }

    /**
     * Returns a lazy view that loads each model from the active snapshot on access; null ids and
     * ids that fail to load read as null. A null list gives an empty immutable list.
     */
    @Nonnull
    public static <T extends VersionedModel> List<T> lazyVersionList(@Nullable List<Long> ids, @Nonnull final Class<T> klass) {
        if (ids != null) {
            return Lists.transform(ids, new Function<Long, T>() {
                @Nullable
                @Override
                public T apply(@Nullable Long id) {
                    if (id != null) {
                        return Datastore.getVersionById(id, klass);
                    } else {
                        return null;
                    }
                }
            });
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * Collection whose query runs anew for every iterator. Rows are filtered by snapshot and
     * parcel tags while iterating, so the result reflects the database at iteration time. size()
     * reports the query's row count, which is taken before that filtering.
     */
    public static class VersionedObjectCollection<T extends VersionedModel> extends AbstractCollection<T> {
        private static final int SIZE_UNKNOWN = -1;
        private int size = SIZE_UNKNOWN;
        private final long snapshot_id;
        private final TypeReference<T> listType;
        private final String query;
        private final String[] args;
        private final Collection<String> included_parcels;

        /**
         * Every other constructor ends here; the parcel tags given decide which gated items count
         * as existing.
         */
        public VersionedObjectCollection(long snapshot_id, @Nonnull TypeReference<T> type, @Nonnull String query, @Nonnull String[] args, @Nonnull Collection<String> included_parcels) {
            this.snapshot_id = snapshot_id;
            this.listType = type;
            this.query = query;
            this.args = args;
            this.included_parcels = included_parcels;
        }

        public VersionedObjectCollection(@Nonnull TypeReference<T> type) {
            this(Datastore.active_snapshot, type);
        }

        public VersionedObjectCollection(long snapshot_id, @Nonnull TypeReference<T> type) {
            this(snapshot_id, type, Datastore.get_purchased_tags()); // get_purchased_tags returns a cached collection, which shouldn't change during one snapshot
        }

        public VersionedObjectCollection(long snapshot_id, @Nonnull TypeReference<T> type, @Nonnull Collection<String> included_parcels) {
            // Default query: every version row of the registered type, ordered by id.
            this(snapshot_id, type, "SELECT v.id, v.version_id, v.content, v.type FROM version as v WHERE v.type = ? ORDER BY v.id ASC", new String[]{typeNameForType(type)}, included_parcels);
        }

        public VersionedObjectCollection(@Nonnull TypeReference<T> type, @Nonnull String query, @Nonnull String[] args) {
            this(Datastore.active_snapshot, type, query, args);
        }

        public VersionedObjectCollection(long snapshot_id, @Nonnull TypeReference<T> type, @Nonnull String query, @Nonnull String[] args) {
            this(snapshot_id, type, query, args, Datastore.get_purchased_tags()); // get_purchased_tags returns a cached collection, which shouldn't change during one snapshot
        }

        @Nonnull
        @Override
        public Iterator<T> iterator() {
            // Each call opens its own cursor; its row count is stored as size.
            final Cursor cursor = db.rawQuery(query, args);
            size = cursor.getCount();

            // An empty result closes the cursor at once and returns an empty iterator.
            if (!cursor.moveToFirst()) {
                try {
                    return ImmutableList.<T>of().iterator(); // if cursor has 0 rows
                } finally {
                    cursor.close();
                }
            }

            return new AbstractIterator<T>() {
                @Nullable
                @Override
                protected T computeNext() {
                    // Skips rows with id 0, rows the snapshot rejects and rows without content,
                    // logging each; a row that fails to decode is logged and skipped too. The
                    // finally block advances the cursor even when a model is returned, so the next
                    // call starts on the following row.
                    while (!cursor.isClosed() && !cursor.isAfterLast()) {
                        long id = cursor.getLong(0);
                        long version_id = cursor.getLong(1);
                        try {
                            if (id != 0 && Datastore.snapshotItemExists(id, version_id, snapshot_id, included_parcels)) {
                                String content = cursor.getString(2);
                                if (content != null) {
                                    return Model.objectmapper.readValue(content, listType);
                                }
                            }
                            Log.d("Datastore", "Missing data for " + listType.getType() + ": " + id + "/" + version_id + " in snapshot: " + snapshot_id);
                        } catch (IOException e) {
                            TristanLogger.error(e, "While decoding model data for " + listType.getType() + ": " + id + "/" + version_id + " in snapshot: " + snapshot_id);
                        } finally {
                            cursor.moveToNext();
                        }
                    }
                    // The cursor is closed as soon as the rows run out.
                    cursor.close();
                    return endOfData();
                }

                // Closes the cursor if the iterator is dropped before reaching the end.
                @Override
                protected void finalize() throws Throwable {
                    cursor.close();
                    super.finalize();
                }
            };
        }

        @Override
        public int size() {
            // The count is cached, and the first iterator() call also sets it.
            if (size == SIZE_UNKNOWN) {
                // Only the row count is needed, so the cursor is closed at once.
                try (Cursor cursor = db.rawQuery(query, args)) {
                    size = cursor.getCount();
                }
            }
            return size;
        }
    }

    /**
     * Resolves the active file version, then asks Platform for the file at its path; null when the
     * version cannot be loaded.
     */
    @Nullable
    public static File getFile(long id) {
        FileVersion file = get_file(id);
        if (file != null) {
            return Platform.getFile(file.get_path());
        } else {
            return null;
        }
    }

    @Nullable
    public static File getFile(@Nullable String name) {
        FileVersion file = get_file(name);
        if (file != null) {
            return Platform.getFile(file.get_path());
        } else {
            return null;
        }
    }

    @Nullable
    public static File getFile(long id, String... tags) {
        // Falls back to the id itself when no associated file matches the tags.
        id = associatedFileID(id, id, SnapshotEntryTable.TagMatch.ALL, tags);
        return getFile(id);
    }

    @Nullable
    public static File getAssociatedFile(long id, String... tags) {
        // Falls back to 0, and id 0 never loads a version, so the result is null when nothing
        // matches.
        id = associatedFileID(id, 0, SnapshotEntryTable.TagMatch.ALL, tags);
        return getFile(id);
    }

    /**
     * Prefers a match other than source and falls back to the first match. Example: source 10 with
     * file 22 whose original is 10, both matching, returns 22; only [10] returns 10; no match
     * returns if_empty.
     */
    public static long associatedFileID(
            long source, long if_empty, @Nonnull SnapshotEntryTable.TagMatch match, String... tags) {
        List<Long> ids = associatedFileIDs(source, match, tags);
        if (ids.size() == 0) {
            return if_empty;
        }

        for (Long id : ids) {
            if (id != source) {
                return id;
            }
        }
        return ids.get(0);
    }
    public static List<Long> associatedFileIDs(long source, @Nonnull SnapshotEntryTable.TagMatch match, String... tags) {
        // Collects the files whose original_file_id equals source, then adds source itself as a
        // candidate; the list returned by the lookup must accept additions.
        List<Long> fromLookup = LookupHandler.lookup_field("file", K_LOOKUP_FILE_ORIGINAL, source + "");
        fromLookup.add(source);
        // The snapshot entry table keeps only candidates in the active snapshot whose tags satisfy
        // the match mode.
        List<Long> result = snapshot_entry_table.filterIdsByTag(fromLookup, Datastore.active_snapshot, match, tags);
        return result;
    }

    /**
     * The id is fixed now, but each get() resolves the file again, so it follows the current
     * active snapshot.
     */
    @Nonnull
    public static Supplier<File> getFileSupplier(final long id) {
        return new Supplier<File>() {
            @Nullable
            @Override
            public File get() {
                return getFile(id);
            }
        };
    }
}
