// Stand-in for React Native's ReactActivityDelegate (the host can't run here): loads the app into its activity; as no JS
// runs, the app's root view stays empty.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mMainComponentName != null) loadApp(mMainComponentName);
    }

    /**
     * Unlike React Native, which builds a ReactRootView and starts the JS app named appKey in it,
     * this stub ignores appKey and shows an empty FrameLayout.
     */
    protected void loadApp(String appKey) {
        getReactInstanceManager().createReactContext();
        mActivity.setContentView(new FrameLayout(mActivity));
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    protected void onPause() {
        getReactInstanceManager().onHostPause(mActivity);
    }

    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
    }
}
