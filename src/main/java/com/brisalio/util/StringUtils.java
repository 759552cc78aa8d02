package com.brisalio.util;

public class StringUtils {
    /**
     * "a/track.mp3" gives ".mp3"; a name without an extension gives "".
     */
    public static String getExtensionString(String name) {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') ? name.substring(dot) : "";
    }
}
