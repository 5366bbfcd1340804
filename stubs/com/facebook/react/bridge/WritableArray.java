// Stand-in for React Native's WritableArray (the host can't run here): an array handed to JS.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);

    void pushInt(int value);

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushNull();

    void pushMap(WritableMap map);

    void pushArray(WritableArray array);
}
