/*
 * Stand-in for the media engine's XcastVariant (the native xcast library, which can't be had
 * here): an ordered container of named values.
 */
package com.tencent.avlab.sdk;

import java.util.ArrayList;
import java.util.List;

public class XcastVariant {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    /** Replaces the value of an existing key, else appends it. */
    public void set(String key, Object value) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            values.set(index, value);
        } else {
            keys.add(key);
            values.add(value);
        }
    }

    public Object get(String key) {
        int index = keys.indexOf(key);
        return index >= 0 ? values.get(index) : null;
    }

    public int size() {
        return values.size();
    }

    public String strAt(int index) {
        return String.valueOf(values.get(index));
    }
}
