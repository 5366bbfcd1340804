// Stand-in for React Native's ReactContext (the host can't run here): holds the native modules, the current activity,
// the ActivityEventListeners and the JS side's event emitter (no JS runs: by default it logs each event as JSON).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mModules = new ConcurrentHashMap<>();
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity mCurrentActivity;
    /** The JS side's emitter, which receives every event sent to JS; a host may set its own. */
    public volatile RCTEventEmitter jsEventEmitter = (tag, name, event) -> Log.i("ReactNativeJS", name + " " + tag + " " + event);

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return mModules.get(name);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        for (NativeModule module : mModules.values()) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        if (type != RCTEventEmitter.class) throw new IllegalArgumentException("no JS runs here: " + type.getName());
        return type.cast(jsEventEmitter);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
