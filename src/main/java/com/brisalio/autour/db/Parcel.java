package com.brisalio.autour.db;

/**
 * A model that adds a product tag, kept as text, to VersionedModel.
 */
public class Parcel extends VersionedModel {
    public String product_tag;
}
