/*
 * Gives the React Native host two native modules, "ps" and "psutil", and one view manager. Each
 * call makes new instances, and the modules hold the given context.
 */
package com.valdanix.ps2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valdanix.ps2.ui.multilinetext.MultiLineTextManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the "ps" and "psutil" modules and the MultiLineText view.
 */
public class CustomReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new PSModule(reactContext), new PSUtilModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable one-item list; the manager is made without the context.
        return Collections.<ViewManager>singletonList(new MultiLineTextManager());
    }
}
