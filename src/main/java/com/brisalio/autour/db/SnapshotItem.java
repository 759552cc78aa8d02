package com.brisalio.autour.db;

/**
 * One entry of a bundle: a version of a model, with what the entry table keeps for it.
 */
public class SnapshotItem {
    public long uid;
    public long version_id;
    /** True when the version table holds this version. */
    public boolean cached;
    public String tags;
    public String language;
    public String parcel;
}
