// Stand-in for React Native's NativeModule (the host can't run here): a module that JS finds by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
