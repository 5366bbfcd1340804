// Stand-in for React Native's WritableNativeArray (the host can't run here): a plain list; toString gives its JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Keeps pushed values in a plain ArrayList, unlike React Native's, which holds them in native
 * memory.
 */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushInt(int value) {
        add(value);
    }

    @Override
    public void pushBoolean(boolean value) {
        add(value);
    }

    @Override
    public void pushDouble(double value) {
        add(value);
    }

    @Override
    public void pushNull() {
        add(null);
    }

    @Override
    public void pushMap(WritableMap map) {
        add(map);
    }

    @Override
    public void pushArray(WritableArray array) {
        add(array);
    }

    @Override
    public String toString() {
        return new JSONArray(this).toString();
    }
}
