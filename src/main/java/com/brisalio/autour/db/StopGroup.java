/*
 * A VersionedModel kind that adds no fields or methods of its own.
 */
package com.brisalio.autour.db;

public class StopGroup extends VersionedModel {
}
