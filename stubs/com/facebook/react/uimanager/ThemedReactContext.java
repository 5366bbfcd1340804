// Stand-in for React Native's ThemedReactContext (the host can't run here): a view's context (its activity's theme) that
// hands module, JS and activity look-ups to the app's React context.
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext mReactApplicationContext;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
        mReactApplicationContext = reactApplicationContext;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        return mReactApplicationContext.getNativeModule(type);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return mReactApplicationContext.getJSModule(type);
    }

    @Override
    public Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
