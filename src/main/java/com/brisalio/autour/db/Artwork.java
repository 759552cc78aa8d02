package com.brisalio.autour.db;

/**
 * A model type that adds no fields or methods to VersionedModel.
 */
public class Artwork extends VersionedModel {
}
