// Stand-in for React Native's ReadableArray (the host can't run here): an array that JS hands in.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    String getString(int index);
}
