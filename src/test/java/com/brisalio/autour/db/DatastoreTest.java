/*
 * Robolectric tests for Datastore, the SQLite store of versioned JSON content. Content becomes
 * visible through bundles, also called snapshots. Each test writes versions with put_version,
 * loads bundle entries by id, and usually activates one bundle with set_active_snapshot. Reads
 * then return the version that bundle lists for an id, not the latest one stored. Datastore state
 * is static, so tearDown clears the language and stops the store after every test to keep one
 * test's data and settings out of the next.
 */
package com.brisalio.autour.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.util.Preferences;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {
    /**
     * The Robolectric application context; the database, the preferences and the files directory
     * all live under it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test method, so each test gets its own instance; it
     * is needed only for put_version, transactions, clean_non_active and finish.
     */
    private final Datastore ds = new Datastore();

    /**
     * Runs after every test. Finishing the instance comes first, then the static language is
     * cleared, then the store is stopped, so the next test's start builds its state afresh.
     */
    @After
    public void tearDown() {
        ds.finish();
        Datastore.set_language("");
        Datastore.stop();
    }

    /**
     * org.json accepts single-quoted strings, which keeps the JSON literals below readable; the
     * test fails at once if the store rejects a version.
     */
    private void put(String json) throws Exception {
        assertTrue(ds.put_version(new JSONObject(json)));
    }

    /**
     * Loads bundle entries from a JSON array for bundle id; each entry needs an id and a
     * version_id and may add tags, language or parcel.
     */
    private static void bundle(long id, String entries) {
        assertTrue(Datastore.load_snapshot_entries(id, entries.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Returns the first column of the first row, so it serves both COUNT(*) queries and
     * single-value reads such as the state version. The cursor is closed by try-with-resources; a
     * query with no rows would fail at getLong.
     */
    private static long count(String sql) {
        try (Cursor c = Datastore.sharedConnection().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Stops 1 (code 007, English) and 2 (French only), tour 10 over both; bundle 100 active. */
    private void seed() throws Exception {
        // Stop 1 is stored twice; the bundle below lists only its version 1, so reads through the
        // bundle return version 1 and its location. Version 2 stays reachable only by asking for
        // it explicitly.
        put("{'id':1,'version_id':1,'type':'stop','name':'stop-one','tags':'ordinal=2','code':'007','location':'Floor 2: 10,20','i18n':{'en':{}}}");
        put("{'id':1,'version_id':2,'type':'stop','name':'stop-one','tags':'ordinal=2','code':'007','i18n':{'en':{}}}");
        // Stop 2 has code '7' against stop 1's '007', and different ordinals. This lets lookup
        // tests check zero-stripping and language filtering, and lets sort tests check ordinal
        // order.
        put("{'id':2,'version_id':1,'type':'stop','name':'stop-two','tags':'ordinal=1','code':'7','i18n':{'fr':{}}}");
        put("{'id':10,'version_id':1,'type':'tour','name':'tour-ten','stops':[1,2]}");
        bundle(100, "[{'id':1,'version_id':1},{'id':2,'version_id':1},{'id':10,'version_id':1}]");
        // Makes bundle 100 the active one; every later read by id, name or type goes through its
        // entries.
        Datastore.set_active_snapshot(Datastore.get_snapshot(100));
    }

    @Test
    public void startCreatesTheSchemaAndStopStartReopens() {
        SQLiteDatabase db = Datastore.sharedConnection();
        // All twelve tables must exist after the first start, each counted separately so a failure
        // names the missing table.
        for (String table : new String[] {"application", "pack", "bundle", "bundle_entry", "device", "application_configuration", "snapshot", "store", "state", "version", "purchased_tags", "field_lookup"}) {
            assertEquals(table, 1, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + table + "'"));
        }
        // The schema version kept in the single state row must be 17.
        assertEquals(17, count("SELECT version FROM state"));
        assertEquals(1, count("SELECT COUNT(*) FROM state"));
        // A second start while already started must keep the same shared connection.
        Datastore.start();
        assertSame(db, Datastore.sharedConnection());

        Datastore.stop();
        // After stop, newConnection must throw a RuntimeException rather than open a database.
        try {
            Datastore.newConnection();
            fail();
        } catch (RuntimeException expected) {
        }
        Datastore.start();
        SQLiteDatabase other = Datastore.newConnection();
        // A fresh connection is a separate object but opens the same database file. A value
        // written through the shared connection must already be readable through it.
        assertNotSame(Datastore.sharedConnection(), other);
        assertTrue(Datastore.put_value("k", "v"));
        try (Cursor c = other.rawQuery("SELECT value FROM store", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("v", c.getString(0));
        }
        // The test opened this connection, so it closes it; tearDown only stops the shared one.
        other.close();
    }

    @Test
    public void patchPrefsRememberWhatWasApplied() {
        // The applied flag is kept per patch name in preferences. A second Prefs built over the
        // same context must see it, while another name stays unset.
        DatastorePatch.Prefs prefs = Preferences.create(DatastorePatch.Prefs.class, context);
        assertFalse(prefs.applied(false, "SomePatch"));
        prefs.setApplied(true, "SomePatch");
        assertTrue(Preferences.create(DatastorePatch.Prefs.class, context).applied(false, "SomePatch"));
        assertFalse(prefs.applied(false, "OtherPatch"));
    }

    @Test
    public void aDatabaseOfAnotherVersionIsRebuiltEmpty() {
        Datastore.put_value("k", "v");
        // Marks the database as schema version 5 to force the rebuild path on the next start.
        Datastore.sharedConnection().execSQL("UPDATE state SET version = 5");
        Datastore.stop();
        Datastore.start();
        // The rebuild drops all stored data, so the value written above is gone and the version is
        // back to 17.
        assertNull(Datastore.get_value("k"));
        assertEquals(17, count("SELECT version FROM state"));
    }

    @Test
    public void version16DatabaseIsMigrated() {
        // Entries for bundle 42 are loaded before the database file is deleted below. The migrated
        // store is still expected to hold them: two bundle_entry rows in the one bundle of pack
        // 42.
        bundle(42, "[{'id':1,'version_id':3},{'id':2,'version_id':4}]");
        Datastore.stop();
        // The version 16 database is built by hand from an empty file, with only the tables and
        // columns the migration reads.
        context.deleteDatabase("autourDB");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("autourDB"), null);
        old.execSQL("CREATE TABLE state (site_id INTEGER, snapshot_id INTEGER, version INTEGER)");
        // State row: site 0, active snapshot 42, schema version 16.
        old.execSQL("INSERT INTO state VALUES (0, 42, 16)");
        old.execSQL("CREATE TABLE snapshot (bundle_id INTEGER, configuration_id INTEGER, configuration_version_id INTEGER, language TEXT, state INTEGER, num_items INTEGER, PRIMARY KEY (bundle_id))");
        old.execSQL("INSERT INTO snapshot VALUES (42, 7, 1, 'en', 2, 2)");
        old.execSQL("CREATE TABLE application_configuration (id INTEGER, version_id INTEGER, tags TEXT, languages TEXT, home_link TEXT, home_link_tablet TEXT)");
        old.execSQL("INSERT INTO application_configuration VALUES (7, 1, '', 'en,fr', '', '')");
        old.execSQL("CREATE TABLE device (device_id, tags)");
        // Device tags in the old comma-separated form. A bare tag reads as true, key=value keeps
        // its text value, and the spaces after commas must be ignored.
        old.execSQL("INSERT INTO device VALUES ('d', 'backup, zoom=false, update_period_when_charging=30')");
        // Sets SQLite's own user_version as well as the version column in state.
        old.setVersion(16);
        old.close();

        Datastore.start();
        assertEquals(17, count("SELECT version FROM state"));
        // Snapshot 42 must become pack 42, marked active, with a single bundle.
        assertEquals(1, count("SELECT COUNT(*) FROM pack WHERE pack_id = 42 AND active = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM bundle WHERE pack_id = 42"));
        assertEquals(2, count("SELECT COUNT(*) FROM bundle_entry WHERE bundle_id = (SELECT bundle_id FROM bundle)"));
        assertEquals(42, Datastore.get_active_snapshot().uid);
        ObjectNode app = Application.getCurrent().json;
        // backup and zoom come from the device tags. links, rental and
        // update_period_when_not_charging are absent from them, so the expected true, false and
        // "60" are the defaults the migration fills in.
        assertTrue(app.get("backup").booleanValue());
        assertFalse(app.get("zoom").booleanValue());
        assertTrue(app.get("links").booleanValue());
        assertFalse(app.get("rental").booleanValue());
        assertEquals("30", app.get("update_period_when_charging").textValue());
        assertEquals("60", app.get("update_period_when_not_charging").textValue());
        // The comma-separated languages 'en,fr' of configuration 7 must become a JSON array in the
        // first pack.
        assertEquals("[\"en\",\"fr\"]", app.get("packs").get(0).get("languages").toString());
    }

    @Test
    public void versionsAreReadThroughTheActiveBundle() throws Exception {
        seed();
        // Two versions of stop 1 are stored, but the active bundle lists version 1, so that is
        // what a plain read returns.
        assertEquals(1, new JSONObject(Datastore.get_version(1)).getLong("version_id"));
        assertEquals(2, new JSONObject(Datastore.get_version(1, 2)).getLong("version_id"));
        // A version that was never stored reads as null, not as the bundle's version.
        assertNull(Datastore.get_version(1, 9));
        assertEquals(2, new JSONObject(Datastore.get_version_by_name("stop-two")).getLong("id"));
        assertEquals("stop-one", Datastore.getVersionById(1, Stop.class).name);
        assertEquals("tour-ten", Datastore.getVersionByName("tour-ten", Tour.class).name);
        assertTrue(Datastore.getVersionById(10) instanceof Tour);

        // wrong type, missing data
        assertNull(Datastore.getVersionById(1, Tour.class));
        assertNull(Datastore.getVersionByName("stop-one", Tour.class));
        // Stop 3 is stored but not listed in the active bundle, so every read of it must return
        // null.
        put("{'id':3,'version_id':1,'type':'stop','name':'stop-three'}");
        assertNull(Datastore.get_version(3));
        assertNull(Datastore.getVersionById(3, Stop.class));
        assertNull(Datastore.getVersionById(99, Stop.class));
    }

    @Test
    public void versionsAreListedPagedAndSorted() throws Exception {
        seed();
        // Stop 3 is stored outside the bundle, so the listings below still see only stops 1 and 2.
        put("{'id':3,'version_id':1,'type':'stop','name':'stop-three','tags':'ordinal=0'}");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Datastore.get_versions_by_type(out, "stop", 0, 10);
        assertEquals(2, new org.json.JSONArray(out.toString()).length());
        out.reset();
        // Offset 1 with limit 10 skips one of the two stops.
        Datastore.get_versions_by_type(out, "stop", 1, 10);
        assertEquals(1, new org.json.JSONArray(out.toString()).length());

        List<String> page = new ArrayList<>();
        // Offset 1, limit 1: the call returns 2 while the page holds one item, stop 2.
        assertEquals(2, Datastore.get_versions_by_tag(page, "stop", "ordinal", 1, 1));
        assertEquals(2, new JSONObject(page.get(0)).getLong("id"));

        assertEquals(2, Lists.newArrayList(Datastore.iterate(new TypeReference<Stop>() {})).size());
        assertEquals(1, Lists.newArrayList(Datastore.iterateByTag(new TypeReference<Tour>() {}, "")).size());
        // The comparator orders by the ordinal tag, so stop 2 (ordinal=1) comes before stop 1
        // (ordinal=2).
        List<Stop> sorted = Datastore.sortedVersions(new TypeReference<Stop>() {}, new Datastore.TaggedOrdinalComparator<Stop>());
        assertEquals(2, sorted.get(0).id);
        assertEquals(1, sorted.get(1).id);
        // The lazy list keeps the positions of the requested ids; id 3 is not in the bundle, so
        // its slot reads as null.
        assertEquals("stop-two", Datastore.lazyVersionList(Arrays.asList(2L, 3L), Stop.class).get(0).name);
        assertNull(Datastore.lazyVersionList(Arrays.asList(2L, 3L), Stop.class).get(1));
        assertEquals(Arrays.asList(10L), Datastore.getTourIds());
        assertEquals(Arrays.asList(1L, 2L), Datastore.getStopIds());

        // The cursor holds stop ids 1 then 2. Moving back from the first row must fail and leave
        // the cursor before the first row, as the Cursor contract requires.
        try (Cursor c = Datastore.cursor(new TypeReference<Stop>() {})) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToLast());
            assertEquals(2, c.getLong(0));
            assertTrue(c.moveToPrevious());
            assertEquals(1, c.getLong(0));
            assertTrue(c.isFirst());
            assertFalse(c.moveToPrevious());
            assertTrue(c.isBeforeFirst());
        }
    }

    @Test
    public void bundlesHoldEntriesAndHideUnpurchasedParcels() throws Exception {
        // Parcel p is only PURCHASED, which is not enough to expose entries tagged with it.
        Datastore.set_tag_state("p", Datastore.TagState.PURCHASED);
        put("{'id':1,'version_id':1,'type':'stop','name':'a'}");
        put("{'id':5,'version_id':1,'type':'stop','name':'b'}");
        bundle(7, "[{'id':1,'version_id':1,'tags':'thumb, audio','language':'en'},{'id':2,'version_id':1,'tags':'audio','language':'fr'},{'id':5,'version_id':1,'parcel':'p'}]");
        // No bundle is active until one is chosen explicitly.
        assertNull(Datastore.get_active_snapshot());
        Datastore.set_active_snapshot(Datastore.get_snapshot(7));
        // item_count counts all three entries, the entry hidden by parcel p included.
        assertEquals(3, Datastore.get_active_snapshot().item_count);

        List<SnapshotItem> items = Datastore.get_snapshot_items(7, 0, 10);
        assertEquals(3, items.size());
        // An entry is cached when its version is stored: stop 1 version 1 was put above, entry 2
        // never was.
        assertTrue(items.get(0).cached);
        assertFalse(items.get(1).cached);
        assertEquals(1, Datastore.get_snapshot_items(7, 1, 1).size());

        Datastore.set_language("en");
        // With language en, the true flag returns only the English audio entry; false returns both
        // audio entries, the fr one included.
        assertEquals(1, Datastore.get_tagged_snapshot_items(7, "audio", true).size());
        List<SnapshotItem> tagged = Datastore.get_tagged_snapshot_items(7, "audio", false);
        assertEquals(2, tagged.size());
        assertTrue(tagged.get(0).cached);

        assertTrue(Datastore.snapshotItemExists(1, 1));
        // Stop 1 is listed at version 1 only, so version 2 does not exist in the bundle.
        assertFalse(Datastore.snapshotItemExists(1, 2));
        // Entry 5 is hidden while parcel p is only purchased.
        assertFalse(Datastore.snapshotItemExists(5, 1));
        List<Long> uids = new ArrayList<>(Arrays.asList(1L, 5L, 9L));
        // The list is filtered in place: 5 is hidden by its parcel, 9 is in no bundle, so only 1
        // stays.
        Datastore.filter_available_uids(uids);
        assertEquals(Arrays.asList(1L), uids);

        // Once parcel p reaches FULLY_DOWNLOADED, entry 5 becomes visible.
        Datastore.set_tag_state("p", Datastore.TagState.FULLY_DOWNLOADED);
        assertTrue(Datastore.snapshotItemExists(5, 1));

        SnapshotItem item = new SnapshotItem();
        item.uid = 4;
        item.version_id = 2;
        // Entries can also be loaded from SnapshotItem objects; version 2 of uid 4 is listed
        // though nothing for it was stored.
        assertTrue(Datastore.load_snapshot_entries(8, Arrays.asList(item)));
        assertEquals(1, Datastore.get_snapshot(8).item_count);

        // unknown bundle, bad input
        assertNull(Datastore.get_snapshot(99));
        assertTrue(Datastore.get_snapshot_items(99, 0, 10).isEmpty());
        // A negative third argument must give false rather than an error.
        assertFalse(Datastore.snapshotItemExists(1, 1, -1));
        // Unparsable entries make the load report false.
        assertFalse(Datastore.load_snapshot_entries(9, "not json".getBytes(StandardCharsets.UTF_8)));
        // Passing null must leave the current active bundle in place rather than clear it.
        Datastore.set_active_snapshot(null);
        assertEquals(7, Datastore.get_active_snapshot().uid);
    }

    @Test
    public void cleanNonActiveKeepsOnlyTheActiveBundle() throws Exception {
        Datastore.set_language("en");
        put("{'id':1,'version_id':1,'type':'stop','name':'a','code':'1'}");
        // Version 0 of stop 1 is stored but listed in no bundle, so the clean must remove it.
        put("{'id':1,'version_id':0,'type':'stop','name':'a','code':'1'}");
        put("{'id':2,'version_id':1,'type':'stop','name':'b','code':'2'}");
        // Both files are listed in the active bundle. Only the one whose content_language matches
        // the current language, en, is expected to survive the clean.
        put("{'id':3,'version_id':1,'type':'file','name':'fr.mp3','content_language':'fr'}");
        put("{'id':4,'version_id':1,'type':'file','name':'en.mp3','content_language':'en'}");
        put("{'id':5,'version_id':1,'type':'stop','name':'c','code':'5'}");
        // Entry 5 sits in a parcel that was never bought, yet it must survive, since it belongs to
        // the active bundle.
        bundle(1, "[{'id':1,'version_id':1},{'id':3,'version_id':1},{'id':4,'version_id':1},{'id':5,'version_id':1,'parcel':'unbought'}]");
        bundle(2, "[{'id':2,'version_id':1}]");
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));
        File fr = Datastore.getFile(3L);
        File en = Datastore.getFile(4L);
        // The files directory may not exist yet, and createNewFile needs its parent.
        fr.getParentFile().mkdirs();
        assertTrue(fr.createNewFile());
        assertTrue(en.createNewFile());

        // The clean keeps only the active bundle. Bundle 2, its stop 2, the unlisted version 0,
        // and their field_lookup rows must all go.
        assertTrue(ds.clean_non_active(false));
        assertTrue(Datastore.exists_model(1, 1));
        assertTrue(Datastore.exists_model(5, 1));
        assertFalse(Datastore.exists_model(1, 0));
        assertFalse(Datastore.exists_model(2, 1));
        assertNull(Datastore.get_snapshot(2));
        assertEquals(0, count("SELECT COUNT(*) FROM field_lookup WHERE id = 2 OR version_id = 0"));
        // The file is removed from disk along with its fr content; the en file stays.
        assertFalse(fr.exists());
        assertTrue(en.exists());
    }

    @Test
    public void purchasesFollowTagStatesAndAutopurchase() throws Exception {
        // An unknown tag reads as DISABLED.
        assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state("a"));
        assertTrue(Datastore.set_tag_state("a", Datastore.TagState.PURCHASED));
        assertEquals(Datastore.TagState.PURCHASED, Datastore.get_tag_state("a"));
        // PURCHASED alone does not put a tag in the purchased set; FULLY_DOWNLOADED does.
        assertTrue(Datastore.get_purchased_tags().isEmpty());
        Datastore.set_tag_state("a", Datastore.TagState.FULLY_DOWNLOADED);
        assertEquals(Arrays.asList("a"), new ArrayList<>(Datastore.get_purchased_tags()));

        // The app's versionName is 1.0.
        put("{'id':1,'version_id':1,'type':'parcel','name':'p1','tags':'autopurchase_android=0.9.5','product_tag':'old'}");
        // The autopurchase tag's value is compared with the app's versionName, 1.0. 0.9.5 and 1.0
        // are not above it, so old and same are bought. 1.10 is above it, so it must compare as a
        // number, not as text. A tag without a value buys nothing.
        put("{'id':2,'version_id':1,'type':'parcel','name':'p2','tags':'autopurchase_android=1.0','product_tag':'same'}");
        put("{'id':3,'version_id':1,'type':'parcel','name':'p3','tags':'autopurchase_android=1.10','product_tag':'newer'}");
        put("{'id':4,'version_id':1,'type':'parcel','name':'p4','tags':'autopurchase_android','product_tag':'none'}");
        bundle(1, "[{'id':1,'version_id':1},{'id':2,'version_id':1},{'id':3,'version_id':1},{'id':4,'version_id':1}]");
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));
        // Bought tags go straight to FULLY_DOWNLOADED; the others stay DISABLED.
        Datastore.autopurchase();
        assertEquals(Datastore.TagState.FULLY_DOWNLOADED, Datastore.get_tag_state("old"));
        assertEquals(Datastore.TagState.FULLY_DOWNLOADED, Datastore.get_tag_state("same"));
        assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state("newer"));
        assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state("none"));
    }

    @Test
    public void filesAreFoundByIdNameAndVersion() throws Exception {
        put("{'id':12,'version_id':3,'type':'file','name':'track.mp3'}");
        put("{'id':12,'version_id':4,'type':'file','name':'track.mp3'}");
        put("{'id':13,'version_id':1,'type':'file','name':'track-small.mp3','original_file_id':12}");
        put("{'id':14,'version_id':1,'type':'file','name':'track-big.mp3','original_file_id':12}");
        bundle(1, "[{'id':12,'version_id':3},{'id':13,'version_id':1,'tags':'small'},{'id':14,'version_id':1,'tags':'big'}]");
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));

        // The bundle lists version 3 of file 12, so that is what a plain read returns, though
        // version 4 was stored later.
        assertEquals(3, Datastore.get_file(12).version_id);
        assertEquals(4, Datastore.get_file(12, 4).version_id);
        assertEquals(12, Datastore.get_file("track.mp3").id);
        // Paths take the form files/<id>_<version> plus the extension of the file name. For a
        // version not listed, the path is the empty string.
        assertEquals("files/12_3.mp3", Datastore.get_file_path(12, 3));
        assertEquals("", Datastore.get_file_path(12, 9));
        assertEquals("files/12_3.mp3", Datastore.get_file_name("track.mp3"));
        assertEquals(new File(context.getFilesDir(), "files/12_3.mp3"), Datastore.getFile(12L));
        assertEquals(new File(context.getFilesDir(), "files/12_3.mp3"), Datastore.getFile("track.mp3"));
        assertEquals(new File(context.getFilesDir(), "files/12_3.mp3"), Datastore.getFileSupplier(12).get());

        // Files 13 and 14 name 12 as their original; the bundle tag small picks 13.
        assertEquals(13, Datastore.associatedFileID(12, 0, SnapshotEntryTable.TagMatch.ALL, "small"));
        assertEquals(new File(context.getFilesDir(), "files/14_1.mp3"), Datastore.getAssociatedFile(12, "big"));
        // No associated file carries the tag huge. getAssociatedFile returns null, but getFile
        // with the same tag falls back to file 12 itself.
        assertNull(Datastore.getAssociatedFile(12, "huge"));
        assertEquals(new File(context.getFilesDir(), "files/12_3.mp3"), Datastore.getFile(12, "huge"));
    }

    @Test
    public void mapsAndAnnotationsArePaged() throws Exception {
        put("{'id':20,'version_id':1,'type':'map','name':'plan.pdf'}");
        StringBuilder entries = new StringBuilder("[{'id':20,'version_id':1}");
        for (int id = 21; id <= 24; id++) {
            // Annotations 21 to 24 all point at map 20 by its id as text.
            put("{'id':" + id + ",'version_id':1,'type':'annotation','name':'n" + id + "','map':'20'}");
            entries.append(",{'id':").append(id).append(",'version_id':1}");
        }
        bundle(1, entries.append("]").toString());
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));

        assertEquals(20, Datastore.get_map(20).id);
        assertEquals(20, Datastore.get_map("plan.pdf").id);
        assertEquals("n21", Datastore.get_annotation(21).name);
        List<Annotation> annotations = new ArrayList<>();
        // The list is reused across calls and holds only the latest result each time, so its size
        // drops from 4 to 2 to 1.
        Datastore.get_annotations_by_map(annotations, 20);
        assertEquals(4, annotations.size());
        // Offset 1, count 2 gives the second and third annotations, 22 and 23.
        Datastore.get_annotations_by_map(annotations, 20, (short) 1, (short) 2);
        assertEquals(2, annotations.size());
        assertEquals(22, annotations.get(0).id);
        assertEquals(23, annotations.get(1).id);
        // Offset 3 leaves one annotation, and a count of 0 still returns it.
        Datastore.get_annotations_by_map(annotations, 20, (short) 3, (short) 0);
        assertEquals(1, annotations.size());
    }

    @Test
    public void stopsAndToursAreLookedUp() throws Exception {
        seed();
        Datastore.set_language("en");
        // Under en, code '7' finds stop 1 whose code is '007', so leading zeros are ignored. Stop
        // 2, also code 7, carries only fr text and is left out.
        assertEquals(1, Datastore.lookupStopByCode("7").id);
        assertEquals(1, Datastore.lookupStopsByCode("007").size());
        assertNull(Datastore.lookupStopByCode("8"));
        Datastore.set_language("fr");
        // Under fr only stop 2 qualifies, and '0007' matches it after its zeros are dropped.
        assertEquals(2, Datastore.lookupStopByCode("0007").id);
        assertEquals(10, Datastore.tourFromStopId(2).id);
        assertEquals(1, Datastore.toursFromStopId(1).size());
        // Stop 3 was never stored, so it belongs to no tour.
        assertNull(Datastore.tourFromStopId(3));

        Datastore.registerStopMapLookup();
        // The location is split at the colon and trimmed, so ' Floor 2 ' becomes the map name
        // 'Floor 2'. Stop 1's first version names the same map but was stored before the lookup
        // was registered, and only 4 is expected.
        put("{'id':4,'version_id':1,'type':'stop','name':'stop-four','location':' Floor 2 : 1,2'}");
        assertEquals(Arrays.asList(4L), LookupHandler.lookup_field("stop", Datastore.K_LOOKUP_STOP_MAP, "Floor 2"));
        // A location with nothing before the colon has no map name.
        assertNull(Datastore.mapNameFromStopLocation(":"));
    }

    @Test
    public void stopCodesAreIndexedAgainWhenTheExtractorChanges() throws Exception {
        seed();
        Datastore.set_language("en");
        // As an index written by an earlier extractor version, which kept the zeros.
        Datastore.sharedConnection().execSQL("UPDATE field_lookup SET value = '007' WHERE id = 1 AND field = 'code'");
        Datastore.sharedConnection().execSQL("UPDATE field_lookup_version SET version = 2 WHERE type = 'stop' AND field = 'code'");
        assertNull(Datastore.lookupStopByCode("7"));
        Datastore.stop();
        // At start the recorded extractor version no longer matches the current one, so the codes
        // are indexed again and '7' finds stop 1.
        Datastore.start();
        assertEquals(1, Datastore.lookupStopByCode("7").id);
    }

    @Test
    public void textSearchRanksIdsByWordsHit() throws Exception {
        seed();
        File index = new File(context.getFilesDir(), "index.txt");
        // Each index line is a word followed by the ids that contain it.
        Files.write(index.toPath(), "red 1\nbird 1 2\nrobin 2\neleve 2\n".getBytes(StandardCharsets.UTF_8));
        FullTextSearch search = new FullTextSearch(index);
        List<Long> ids = new ArrayList<>();
        Datastore.getIdsByQuery(ids, "bird red", search, false);
        // Stop 1 hits both bird and red while stop 2 hits only bird, so 1 ranks first.
        assertEquals(Arrays.asList(1L, 2L), ids);
        Datastore.getIdsByQuery(ids, "robin red", search, false);
        // Each id hits one word here; the expected order puts 2 before 1.
        assertEquals(Arrays.asList(2L, 1L), ids);
        Datastore.getIdsByQuery(ids, "bird red", search, true);
        // With the true flag only ids that hit every word are kept. The doubled space below makes
        // that query return nothing.
        assertEquals(Arrays.asList(1L), ids);
        Datastore.getIdsByQuery(ids, "bird  red", search, true);
        assertTrue(ids.isEmpty());
        // Case and accents are folded, so Élève matches eleve. Only stop 2 hits both words.
        assertEquals(Arrays.asList(2L), Datastore.lazyTextQuery("Élève BIRD", search));
        assertEquals("stop-two", Datastore.eagerTextQuery("robin", search, Stop.class).get(0).name);
    }

    @Test
    public void applicationConfigurationAndValuesAreStored() {
        ApplicationConfiguration config = new ApplicationConfiguration();
        config.languages = new ArrayList<>(Arrays.asList("en", "fr"));
        config.tags = "t";
        assertTrue(Datastore.put_application_configuration(config));
        // A null configuration is refused with false.
        assertFalse(Datastore.put_application_configuration(null));
        // The stored configuration reads back under id 0 and version 0; version 1 does not exist.
        assertEquals(Arrays.asList("en", "fr"), Datastore.get_application_configuration(0, 0).languages);
        assertNull(Datastore.get_application_configuration(0, 1));
        // With no active bundle there is no active configuration; activating even an empty bundle
        // exposes the stored one.
        assertNull(Datastore.get_active_application_configuration());
        bundle(1, "[]");
        Datastore.set_active_snapshot(Datastore.get_snapshot(1));
        assertEquals("t", Datastore.get_active_application_configuration().tags);

        assertTrue(Datastore.put_value("k", "v1"));
        // A second put overwrites the value under the same key.
        Datastore.put_value("k", "v2");
        assertEquals("v2", Datastore.get_value("k"));
        Datastore.delete_value("k");
        assertNull(Datastore.get_value("k"));
        // A null key reads as null rather than failing.
        assertNull(Datastore.get_value(null));
        assertNotNull(Datastore.get_active_device());
    }

    @Test
    public void rollbackUndoesAndCommitKeepsPutVersion() throws Exception {
        ds.beginTransaction();
        // The put inside the rolled-back transaction must leave no trace, while the same put under
        // commit must persist.
        put("{'id':1,'version_id':1,'type':'stop'}");
        ds.rollbackTransaction();
        assertFalse(Datastore.exists_model(1, 1));
        ds.beginTransaction();
        put("{'id':1,'version_id':1,'type':'stop'}");
        ds.commitTransaction();
        assertTrue(Datastore.exists_model(1, 1));
    }
}
