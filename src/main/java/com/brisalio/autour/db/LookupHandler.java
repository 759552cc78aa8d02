/*
 * Maintains a value index for model fields. Extractors are registered per type and field. start
 * creates the tables and rebuilds each field whose extractor version changed by rescanning the
 * version table. put_model and delete_model keep the index current, and lookup_field and
 * fetch_field turn a value back into ids or models. The database handle is static and set by
 * start, so every other call needs start to have run and stop not yet. Fields registered after
 * start are not checked until the next start.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brisalio.util.TristanLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The field lookup index: for each registered (type, field), the values that its extractor reads
 * from each stored model, in the field_lookup table of the main database.
 */
public class LookupHandler {
    /**
     * Turns a model's JSON into the index values for one field. A null result or a JSONException
     * puts no rows for that model.
     */
    public interface IFieldExtractor {
        List<String> getValuesForField(JSONObject json, String field) throws JSONException;

        /** A new version makes start() index the field again from every stored model. */
        int getFieldVersion(String field);
    }

    /** type, then field, to its extractor. */
    private static final Map<String, Map<String, IFieldExtractor>> extractors = new LinkedHashMap<>();
    /**
     * Shared by all instances and static calls, and null before start and after stop.
     */
    private static SQLiteDatabase db;

    /**
     * Compiled when put_model first needs it and closed by finish, so one handler can index many
     * models with a single statement.
     */
    private SQLiteStatement insert;

    /**
     * A second registration for the same type and field replaces the first. Registration order is
     * the order start checks the fields.
     */
    public static synchronized void registerExtractor(String type, String field, IFieldExtractor extractor) {
        Map<String, IFieldExtractor> fields = extractors.get(type);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            extractors.put(type, fields);
        }
        fields.put(field, extractor);
    }

    /**
     * Creates the tables, then indexes again each field whose extractor's version differs from the
     * one recorded when it was last indexed.
     */
    public static synchronized void start(SQLiteDatabase database) {
        db = database;
        db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup (id INTEGER, version_id INTEGER, type TEXT, field TEXT, value TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_field_lookup ON field_lookup(type, field, value)");
        db.execSQL("CREATE TABLE IF NOT EXISTS field_lookup_version (type TEXT, field TEXT, version INTEGER, PRIMARY KEY (type, field))");
        for (Map.Entry<String, Map<String, IFieldExtractor>> type : extractors.entrySet()) {
            for (Map.Entry<String, IFieldExtractor> field : type.getValue().entrySet()) {
                int version = field.getValue().getFieldVersion(field.getKey());
                String[] key = {type.getKey(), field.getKey()};
                // A missing version row, or a stored version that differs from the extractor's,
                // sends the field to reindex. For example, stored 2 and extractor 3 rebuilds it,
                // while stored 3 skips it.
                try (Cursor c = db.rawQuery("SELECT version FROM field_lookup_version WHERE type = ? AND field = ?", key)) {
                    if (c.moveToFirst() && c.getInt(0) == version) {
                        continue;
                    }
                }
                reindex(type.getKey(), field.getKey(), field.getValue(), version);
            }
        }
    }

    private static void reindex(String type, String field, IFieldExtractor extractor, int version) {
        // The delete, the refill and the version record share one transaction, so a failure keeps
        // the old rows and the old version, and the next start tries again.
        db.beginTransaction();
        try {
            db.delete("field_lookup", "type = ? AND field = ?", new String[] {type, field});
            try (SQLiteStatement insert = compileInsert();
                 Cursor c = db.rawQuery("SELECT id, version_id, content FROM version WHERE type = ?", new String[] {type})) {
                while (c.moveToNext()) {
                    try {
                        // A model whose stored content is not valid JSON is logged and skipped,
                        // and the rebuild goes on.
                        insertValues(insert, c.getLong(0), c.getLong(1), type, field, extractor, new JSONObject(c.getString(2)));
                    } catch (JSONException e) {
                        TristanLogger.error(e);
                    }
                }
            }
            db.execSQL("INSERT OR REPLACE INTO field_lookup_version (type, field, version) VALUES (?, ?, ?)", new Object[] {type, field, version});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static SQLiteStatement compileInsert() {
        return db.compileStatement("INSERT INTO field_lookup (id, version_id, type, field, value) VALUES (?, ?, ?, ?, ?)");
    }

    private static void insertValues(SQLiteStatement insert, long id, long version_id, String type, String field, IFieldExtractor extractor, JSONObject json) {
        List<String> values;
        try {
            values = extractor.getValuesForField(json, field);
        } catch (JSONException e) {
            return;
        }
        if (values == null) {
            return;
        }
        // Each value gets its own row, so a field with three values gives three rows for the same
        // id and version.
        for (String value : values) {
            insert.bindLong(1, id);
            insert.bindLong(2, version_id);
            insert.bindString(3, type);
            insert.bindString(4, field);
            insert.bindString(5, value);
            insert.executeInsert();
        }
    }

    public static synchronized void stop() {
        db = null;
    }

    /**
     * Indexes one model: a row for each value that each extractor of its type returns.
     */
    public void put_model(long id, long version_id, String type, JSONObject json) {
        Map<String, IFieldExtractor> fields = extractors.get(type);
        if (fields == null) {
            return;
        }
        // compileInsert uses the static handle, so this needs start to have run.
        if (insert == null) {
            insert = compileInsert();
        }
        for (Map.Entry<String, IFieldExtractor> field : fields.entrySet()) {
            insertValues(insert, id, version_id, type, field.getKey(), field.getValue(), json);
        }
    }

    /**
     * Releases the statement that put_model compiled.
     */
    public void finish() {
        // A second call does nothing, and the next put_model compiles a new statement.
        if (insert != null) {
            insert.close();
            insert = null;
        }
    }

    public static void delete_model(long id, long version_id) {
        // Removes the rows of every field for that exact version only, and other versions of the
        // same id stay.
        db.delete("field_lookup", "id = ? AND version_id = ?", new String[] {Long.toString(id), Long.toString(version_id)});
    }

    /**
     * @return A new list of the ids whose field holds value, in id order.
     */
    public static List<Long> lookup_field(String type, String field, String value) {
        List<Long> ids = new ArrayList<>();
        // DISTINCT turns several matching values or versions of one id into a single id.
        try (Cursor c = db.rawQuery("SELECT DISTINCT id FROM field_lookup WHERE type = ? AND field = ? AND value = ? ORDER BY id", new String[] {type, field, value})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * @return The models of klass whose field holds value, leaving out those with no live version.
     */
    public static <T extends VersionedModel> List<T> fetch_field(String field, String value, Class<T> klass) {
        List<T> models = new ArrayList<>();
        for (long id : lookup_field(Datastore.typeNameFromType(klass), field, value)) {
            // Ids for which getVersionById returns null are dropped, so the list can be shorter
            // than the ids found.
            T model = Datastore.getVersionById(id, klass);
            if (model != null) {
                models.add(model);
            }
        }
        return models;
    }

    public static <T extends VersionedModel> T fetch_first(String field, String value, Class<T> klass) {
        List<T> models = fetch_field(field, value, klass);
        // Returns the match with the lowest id, since lookup_field sorts in ascending order, or
        // null when nothing matches.
        return models.isEmpty() ? null : models.get(0);
    }
}
