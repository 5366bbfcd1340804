// Stand-in for React Native's ReactInstanceManager (the host can't run here): creates the React context with every
// package's native modules, view managers and a UIManagerModule; tracks the current activity; routes activity results.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mContext;
    private Activity mCurrentActivity;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    /** Creates the context and its modules once (no JS runs, so nothing else starts). */
    public void createReactContext() {
        if (mContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) context.addNativeModule(module);
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.addNativeModule(new UIManagerModule(context, viewManagers));
        context.onHostResume(mCurrentActivity);
        mContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return mContext;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mContext != null) mContext.onHostResume(activity);
    }

    /** A paused activity stays the current one: results handed to it may start activities from it. */
    public void onHostPause(Activity activity) {
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) onHostResume(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mContext != null) mContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}
