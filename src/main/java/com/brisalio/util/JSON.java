/*
 * Wraps JSONObject.toString, giving the compact JSON text of an object.
 */
package com.brisalio.util;

import org.json.JSONObject;

public class JSON {
    public static String toJSON(JSONObject object) {
        return object.toString();
    }
}
