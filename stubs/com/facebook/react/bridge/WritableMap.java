// Stand-in for React Native's WritableMap (the host can't run here): a map handed to JS.
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putNull(String key);

    void putMap(String key, WritableMap map);

    void putArray(String key, WritableArray array);
}
