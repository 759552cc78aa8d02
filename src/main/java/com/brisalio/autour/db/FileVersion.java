/*
 * Builds the storage path of a versioned file from its id, its version and the extension of its
 * name, so each version gets its own file.
 */
package com.brisalio.autour.db;

import com.brisalio.util.StringUtils;

public class FileVersion extends VersionedModel {
    public String get_path() {
        return get_path(name, id, version_id);
    }

    /**
     * File 12, version 3, named "a.mp3" gives "files/12_3.mp3".
     */
    public static String get_path(String name, long id, long version_id) {
        return "files/" + id + "_" + version_id + StringUtils.getExtensionString(name);
    }
}
