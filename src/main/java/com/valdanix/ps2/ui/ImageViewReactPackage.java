/*
 * Adds two view managers, PageViewerManager and QuadSelectorManager, to the React Native host, and
 * no native modules; each call makes new manager instances.
 */
package com.valdanix.ps2.ui;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.valdanix.ps2.ui.pageviewer.PageViewerManager;
import com.valdanix.ps2.ui.quadselector.QuadSelectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the PageViewer and QuadSelector views.
 */
public class ImageViewReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // An empty immutable list, so this package contributes no modules.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new PageViewerManager(), new QuadSelectorManager());
    }
}
