/*
 * Another VersionedModel kind, declaring no members beyond those it inherits.
 */
package com.brisalio.autour.db;

public class Tour extends VersionedModel {
}
