/*
 * Contract for a feedback service: init runs once with the Application, then the feedback screen
 * is opened from a Context.
 */
package com.valdanix.ps2.feedback;

import android.app.Application;
import android.content.Context;

public interface FeedbackProvider {
    void init(Application application);

    void openFeedback(Context context);

    void openFeedbackPage(Context context);
}
