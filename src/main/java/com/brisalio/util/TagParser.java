package com.brisalio.util;

import java.util.regex.Pattern;

/**
 * Reads a tags string: entries separated by commas, each "key" or "key=value", spaces trimmed.
 */
public class TagParser {
    /**
     * @return null when key is absent, "" when it has no value, else its value.
     */
    private static String find(String tags, String key, String separator) {
        if (tags == null) {
            return null;
        }
        for (String entry : tags.split(Pattern.quote(separator == null ? "," : separator))) {
            String[] parts = entry.split("=", 2);
            if (parts[0].trim().equals(key)) {
                return parts.length > 1 ? parts[1].trim() : "";
            }
        }
        return null;
    }

    /**
     * A key with no value is true, "true" or "1" is true, anything else or an absent key false.
     */
    public boolean boolValueForTag(String tags, String key) {
        return boolValueForTag(tags, key, false, true);
    }

    public boolean boolValueForTag(String tags, String key, boolean ifAbsent, boolean ifNoValue) {
        String value = find(tags, key, null);
        if (value == null) {
            return ifAbsent;
        }
        if (value.isEmpty()) {
            return ifNoValue;
        }
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public String valueForTag(String tags, String key, String ifAbsent) {
        return valueForTag(tags, key, ifAbsent, "", null);
    }

    /**
     * A null separator means ",".
     */
    public String valueForTag(String tags, String key, String ifAbsent, String ifNoValue, String separator) {
        String value = find(tags, key, separator);
        if (value == null) {
            return ifAbsent;
        }
        return value.isEmpty() ? ifNoValue : value;
    }

    /**
     * @return The key's value as a number, or 0 when it is absent or not a number.
     */
    public int intValueForTag(String tags, String key) {
        try {
            return Integer.parseInt(valueForTag(tags, key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
