// Stand-in for React Native's WritableNativeMap (the host can't run here): a plain map; toString gives its JSON.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Keeps entries in a plain LinkedHashMap, unlike React Native's, which holds them in native
 * memory.
 */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putNull(String key) {
        put(key, null);
    }

    @Override
    public void putMap(String key, WritableMap map) {
        put(key, map);
    }

    @Override
    public void putArray(String key, WritableArray array) {
        put(key, array);
    }

    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
