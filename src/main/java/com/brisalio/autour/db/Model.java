package com.brisalio.autour.db;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public class Model {
    /** Reads models from the JSON stored in version.content, whatever else that JSON holds. */
    public static ObjectMapper objectmapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** @return The key's number, or 0 when it is absent. */
    public static long int64_for_key(JSONObject object, String key) {
        return object.optLong(key, 0);
    }

    /** @return The key's text, or "" when it is absent. */
    public static String string_for_key(JSONObject object, String key) {
        return object.optString(key, "");
    }
}
