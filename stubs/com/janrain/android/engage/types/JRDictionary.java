package com.janrain.android.engage.types;

import java.util.HashMap;

/**
 * Stand-in for Janrain Engage's dictionary (sign-in is not rebuilt).
 */
public class JRDictionary extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
