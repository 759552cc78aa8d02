/*
 * A model type that adds no fields or methods to VersionedModel.
 */
package com.brisalio.autour.db;

public class Annotation extends VersionedModel {
}
