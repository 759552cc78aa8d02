/*
 * Extends Model with public id, version, type, name and tag fields, without logic.
 */
package com.brisalio.autour.db;

public class VersionedModel extends Model {
    public long id;
    public long version_id;
    public String type;
    public String name;
    /** Comma-separated, read with TagParser. */
    public String tags;
}
