package com.brisalio.autour.db;

/**
 * A plain data holder for a bundle's id, configuration reference, item count, state and language.
 */
public class Snapshot {
    public long uid;
    public long configuration_id;
    public long configuration_version_id;
    public int item_count;
    public int state;
    public String language;
}
