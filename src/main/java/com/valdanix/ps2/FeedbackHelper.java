/*
 * Static front for feedback actions. One shared FeedbackProvider is set up by init, then either
 * opens the feedback screen or opens the feedback page.
 */
package com.valdanix.ps2;

import android.app.Application;
import android.content.Context;

import com.valdanix.ps2.feedback.FeedbackProvider;
import com.valdanix.ps2.feedback.FeedbackProviderImpl;

public class FeedbackHelper {
  private static final FeedbackProvider provider = new FeedbackProviderImpl();

  public static void init(Application app, Context ctx) {
    provider.init(app);
  }

  public static void sendFeedback(Context context) {
    provider.openFeedback(context);
  }

  public static void reportBug(Context context) {
    provider.openFeedbackPage(context);
  }
}
