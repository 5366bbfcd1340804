// Stand-in for Alibaba's feedback SDK (a remote feedback service, not reachable here): init keeps the app key and
// openFeedbackActivity logs that the feedback screen opens; no network.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

public class FeedbackAPI {
    private static String sAppKey;

    public static void init(Application application, String appKey, String appSecret) {
        sAppKey = appKey;
    }

    public static void openFeedbackActivity() {
        Log.i("FeedbackAPI", "feedback screen opens for app key " + sAppKey);
    }
}
