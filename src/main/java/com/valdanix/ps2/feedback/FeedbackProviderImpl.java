/*
 * Implements FeedbackProvider on FeedbackAPI. init registers the Application with the key and
 * secret strings, and both open methods show the same feedback activity.
 */
package com.valdanix.ps2.feedback;

import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

public class FeedbackProviderImpl implements FeedbackProvider {

    @Override
    public void init(Application application) {
        FeedbackAPI.init(application, "YOUR_APP_KEY", "YOUR_APP_SECRET");
    }

    @Override
    public void openFeedback(Context context) {
        FeedbackAPI.openFeedbackActivity();
    }

    @Override
    public void openFeedbackPage(Context context) {
        FeedbackAPI.openFeedbackActivity();
    }
}
