package com.brisalio.autour.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.autour.AutourApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The entries of each bundle (snapshot): which version of which model it holds, with the entry's
 * tags, language and parcel tag. It lives in its own database file, so it survives a rebuild of
 * the main database.
 */
public class SnapshotEntryTable {
    public enum TagMatch { ALL }

    private static final String COLUMNS = "id, version_id, tags, language, parcel";

    private final String name;
    private SQLiteDatabase db;

    public SnapshotEntryTable(String name) {
        this.name = name;
    }

    public void open() {
        db = AutourApplication.getInstance().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS bundle (bundle_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE IF NOT EXISTS entry (bundle_id INTEGER, id INTEGER, version_id INTEGER, tags TEXT, language TEXT, parcel TEXT, PRIMARY KEY (bundle_id, id))");
    }

    public void close() {
        db.close();
        db = null;
    }

    /**
     * Records the bundle snapshot.uid with the entries in entries: UTF-8 JSON, an array of
     * {"id", "version_id", "tags", "language", "parcel"}.
     *
     * @return false when the bytes are not such an array.
     */
    public boolean addSnapshot(Snapshot snapshot, byte[] entries) {
        List<SnapshotItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(new String(entries, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                SnapshotItem item = new SnapshotItem();
                item.uid = entry.getLong("id");
                item.version_id = entry.getLong("version_id");
                item.tags = entry.optString("tags", "");
                item.language = entry.optString("language", "");
                item.parcel = entry.optString("parcel", "");
                items.add(item);
            }
        } catch (JSONException e) {
            return false;
        }
        return addSnapshotEntries(snapshot.uid, items);
    }

    /**
     * Records the bundle with these entries, in place of its earlier ones.
     *
     * @return false when items is null.
     */
    public boolean addSnapshotEntries(long bundle, List<SnapshotItem> items) {
        if (items == null) {
            return false;
        }
        db.beginTransaction();
        try {
            db.execSQL("INSERT OR REPLACE INTO bundle (bundle_id) VALUES (?)", new Object[] {bundle});
            db.delete("entry", "bundle_id = ?", new String[] {Long.toString(bundle)});
            for (SnapshotItem item : items) {
                ContentValues cv = new ContentValues(6);
                cv.put("bundle_id", bundle);
                cv.put("id", item.uid);
                cv.put("version_id", item.version_id);
                cv.put("tags", item.tags);
                cv.put("language", item.language);
                cv.put("parcel", item.parcel);
                db.replaceOrThrow("entry", null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * @return The bundle's number of entries, or -1 when it was never added.
     */
    public int getSnapshotItemCount(long bundle) {
        String[] args = {Long.toString(bundle)};
        try (Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM entry WHERE bundle_id = ?1) FROM bundle WHERE bundle_id = ?1", args)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    public SnapshotItem getSnapshotItem(long bundle, long id) {
        List<SnapshotItem> items = query("bundle_id = ? AND id = ?", Long.toString(bundle), Long.toString(id));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * @return The bundle's entries in id order, from offset, at most limit of them.
     */
    public List<SnapshotItem> getSnapshotItems(long bundle, int offset, int limit) {
        return query("bundle_id = ? ORDER BY id LIMIT ? OFFSET ?", Long.toString(bundle), Integer.toString(limit), Integer.toString(offset));
    }

    /**
     * @return true when that exact entry is in the bundle and its parcel tag is empty or among
     * purchased_tags.
     */
    public boolean snapshotItemExists(long id, long version_id, long bundle, Collection<String> purchased_tags) {
        List<SnapshotItem> items = query("bundle_id = ? AND id = ? AND version_id = ?", Long.toString(bundle), Long.toString(id), Long.toString(version_id));
        if (items.isEmpty()) {
            return false;
        }
        String parcel = items.get(0).parcel;
        return parcel == null || parcel.isEmpty() || (purchased_tags != null && purchased_tags.contains(parcel));
    }

    /**
     * @return The distinct non-empty parcel tags of the bundle's entries.
     */
    public Collection<String> parcelTagsForBundle(long bundle) {
        List<String> tags = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT DISTINCT parcel FROM entry WHERE bundle_id = ? AND parcel != ''", new String[] {Long.toString(bundle)})) {
            while (c.moveToNext()) {
                tags.add(c.getString(0));
            }
        }
        return tags;
    }

    /**
     * @return The ids of the bundle's entries that carry tag, in id order; when language is not
     * null, only those of that language or of none.
     */
    public List<Long> idsForTaggedItems(long bundle, String tag, String language) {
        List<Long> ids = new ArrayList<>();
        for (SnapshotItem item : query("bundle_id = ? ORDER BY id", Long.toString(bundle))) {
            boolean languageMatches = language == null || item.language == null || item.language.isEmpty() || item.language.equals(language);
            if (languageMatches && hasTag(item, tag)) {
                ids.add(item.uid);
            }
        }
        return ids;
    }

    /**
     * @return The ids, in their order, whose entry in the bundle carries every tag.
     */
    public List<Long> filterIdsByTag(List<Long> ids, long bundle, TagMatch match, String... tags) {
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            SnapshotItem item = getSnapshotItem(bundle, id);
            boolean all = item != null;
            for (int i = 0; all && i < tags.length; i++) {
                all = hasTag(item, tags[i]);
            }
            if (all) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Removes every other bundle and its entries.
     */
    public void deleteAllNotInBundle(long bundle) {
        String[] args = {Long.toString(bundle)};
        db.delete("entry", "bundle_id != ?", args);
        db.delete("bundle", "bundle_id != ?", args);
    }

    private static boolean hasTag(SnapshotItem item, String tag) {
        if (item.tags == null) {
            return false;
        }
        for (String t : item.tags.split(",")) {
            if (t.trim().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private List<SnapshotItem> query(String where, String... args) {
        List<SnapshotItem> items = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT " + COLUMNS + " FROM entry WHERE " + where, args)) {
            while (c.moveToNext()) {
                SnapshotItem item = new SnapshotItem();
                item.uid = c.getLong(0);
                item.version_id = c.getLong(1);
                item.tags = c.getString(2);
                item.language = c.getString(3);
                item.parcel = c.getString(4);
                items.add(item);
            }
        }
        return items;
    }
}
