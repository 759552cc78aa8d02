package com.brisalio.autour.db;

import java.util.Map;

public class Stop extends VersionedModel {
    public Map<String, Object> i18n;

    /**
     * @return true when the stop has a translation for Datastore.get_language().
     */
    public boolean hasLanguage() {
        return i18n != null && i18n.containsKey(Datastore.get_language());
    }
}
