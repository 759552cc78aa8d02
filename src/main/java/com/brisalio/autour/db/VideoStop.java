/*
 * A Stop subclass adding nothing, so it keeps Stop's language check.
 */
package com.brisalio.autour.db;

public class VideoStop extends Stop {
}
